/*
 * Group updater that GroupUpdateHelper picks for the PATCH_RESOURCE strategy. It holds no state of
 * its own and only decides how the request body is built. The inherited base loads the group and
 * sets the session realm before calling buildRequestNode. Afterwards it sends the result as a
 * patch request to the group endpoint under the external id.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;

import java.util.List;

import org.keycloak.models.KeycloakSession;

import lombok.extern.slf4j.Slf4j;

/**
 * class that is responsible for creating group patch requests that contain the resource as a whole
 */
@Slf4j
public class PatchGroupAsResourceUpdate extends PatchAbstractGroupUpdate
{

  public PatchGroupAsResourceUpdate(KeycloakSession keycloakSession,
                                    ScimClientProviderConfig scimClientConfig,
                                    SynchronizerGroupUpdateWrapper groupWrapper,
                                    String externalId,
                                    List<ScimRemoteOperationEntity> remoteOperations,
                                    AttributeNameMappingStrategyType attributeNamingStrategy)
  {
    super(keycloakSession, scimClientConfig, groupWrapper, externalId, remoteOperations, attributeNamingStrategy);
  }

  /** {@inheritDoc} */
  @Override
  protected ObjectNode buildRequestNode(ResourceTypeWithCustomMappings resourceType,
                                        List<ScimRemoteOperationEntity> remoteOperations)
    throws IgnorableUpdateOperationException
  {
    // Passes the resource type and the recorded remote operations to the shared resource-style
    // patch builder. The node it returns must be a PatchOpRequest, since the inherited sender
    // casts it to one.
    return buildPatchResourceRequestNode(resourceType, remoteOperations);
  }
}
