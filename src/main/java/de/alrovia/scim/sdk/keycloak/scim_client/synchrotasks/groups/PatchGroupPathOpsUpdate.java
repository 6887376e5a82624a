/*
 * Group updater that GroupUpdateHelper falls back to for every update strategy other than
 * FULL_UPDATE and PATCH_RESOURCE. It differs from the resource-style variant only in delegating
 * the body to the path-operations patch builder. Loading the group, setting the realm and sending
 * the patch are all inherited.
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

/**
 * class that is responsible for creating partial group patch requests
 */
public class PatchGroupPathOpsUpdate extends PatchAbstractGroupUpdate
{

  public PatchGroupPathOpsUpdate(KeycloakSession keycloakSession,
                                 ScimClientProviderConfig scimClientConfig,
                                 SynchronizerGroupUpdateWrapper groupWrapper,
                                 String externalId,
                                 List<ScimRemoteOperationEntity> remoteOperations,
                                 AttributeNameMappingStrategyType attributeNamingStrategy)
  {
    super(keycloakSession, scimClientConfig, groupWrapper, externalId, remoteOperations, attributeNamingStrategy);
  }

  @Override
  protected ObjectNode buildRequestNode(ResourceTypeWithCustomMappings resourceTypePair,
                                        List<ScimRemoteOperationEntity> remoteOperations)
    throws IgnorableUpdateOperationException
  {
    // The remote operations are passed on exactly as received by the constructor. The result is
    // later cast to PatchOpRequest by the inherited sender.
    return buildPatchPathOpsNode(resourceTypePair, remoteOperations);
  }

}
