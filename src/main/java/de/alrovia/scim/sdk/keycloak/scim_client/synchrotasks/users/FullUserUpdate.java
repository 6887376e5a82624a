package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.User;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.List;

import org.keycloak.models.KeycloakSession;

/**
 * class for creating full user-update-requests by using PUT
 */
public class FullUserUpdate extends PatchAbstractUserUpdate
{


  /**
   * A full PUT needs no remote operations or naming strategy, so both are passed as null.
   */
  public FullUserUpdate(KeycloakSession keycloakSession,
                        ScimClientProviderConfig scimClientConfig,
                        SynchronizerUserWrapper updatedUserWrapper,
                        String externalId)
  {
    super(keycloakSession, scimClientConfig, updatedUserWrapper, externalId, null, null);
  }

  /**
   * @return the full user representation as scim-node and not a patch-request
   */
  @Override
  protected ObjectNode buildRequestNode(ResourceTypeWithCustomMappings resourceTypeWithCustomMappings,
                                        List<ScimRemoteOperationEntity> remoteOperations)
  {
    ResourceNode resourceNode = getCurrentResourceNode(resourceTypeWithCustomMappings);

    // the local id is sent as externalId of the resource. Depending on the configuration the id is either removed or
    // replaced by the external id of the resource
    String localId = resourceNode.getId().get();
    if (!getScimClientConfig().isSendLocalIdInRequest())
    {
      // if no local id shall be sent we must remove it from the resource-node
      resourceNode.setId(null);
    }
    // This check runs after the removal, so with both options enabled the id ends up as the remote
    // external id.
    if (getScimClientConfig().isSendExternalIdAsIdInRequest())
    {
      // If the external id is null, the id stays empty even when the local id was meant to be
      // kept.
      resourceNode.setId(getExternalId());
    }
    resourceNode.setExternalId(localId);
    return resourceNode;
  }

  /**
   * executes a full update-request (put)
   */
  @Override
  protected ServerResponse<? extends ResourceNode> sendUpdateRequest(ScimRequestBuilder scimRequestBuilder,
                                                                     ResourceType resourceType,
                                                                     ObjectNode requestNode,
                                                                     String externalId)
  {
    // The request is addressed by the remote external id, not by the local id.
    return scimRequestBuilder.update(User.class, resourceType.getEndpoint(), externalId)
                             .setResource(requestNode)
                             .sendRequest();
  }

}
