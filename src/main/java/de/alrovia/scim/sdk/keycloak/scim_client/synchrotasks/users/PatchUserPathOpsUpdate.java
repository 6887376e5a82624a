/*
 * Builds user updates whose PATCH body is a list of path operations. The parent's getRequestNode
 * loads the session user model once, then calls buildRequestNode here. That method passes the
 * stored remote operations to the inherited path-operation builder. The parent's sendUpdateRequest
 * sends the resulting node as a PATCH to the user endpoint for the external id.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;

import java.util.List;

import org.keycloak.models.KeycloakSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class builds the patch-request as a path-op-node
 */
public class PatchUserPathOpsUpdate extends PatchAbstractUserUpdate
{

  /**
   * the slf4j logger
   */
  private static final Logger log = LoggerFactory.getLogger(PatchUserPathOpsUpdate.class);

  /**
   * The remote operations and naming strategy are kept here, unlike FullUserUpdate, which passes
   * null for both; buildRequestNode depends on that operation list.
   */
  public PatchUserPathOpsUpdate(KeycloakSession keycloakSession,
                                ScimClientProviderConfig scimClientConfig,
                                SynchronizerUserWrapper updatedUserWrapper,
                                String externalId,
                                List<ScimRemoteOperationEntity> remoteOperations,
                                AttributeNameMappingStrategyType attributeNamingStrategy)
  {
    super(keycloakSession, scimClientConfig, updatedUserWrapper, externalId, remoteOperations, attributeNamingStrategy);
  }

  /**
   * computes a patch-request with path-operations
   *
   * @return the computed patch-request
   */
  @Override
  protected ObjectNode buildRequestNode(ResourceTypeWithCustomMappings resourceTypeWithCustomMappings,
                                        List<ScimRemoteOperationEntity> remoteOperations)
    throws IgnorableUpdateOperationException
  {
    // The parent's sendUpdateRequest casts this node to PatchOpRequest, so the builder's result
    // must have that type. An IgnorableUpdateOperationException propagates unchanged.
    return buildPatchPathOpsNode(resourceTypeWithCustomMappings, remoteOperations);

  }
}
