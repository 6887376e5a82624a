/*
 * Builds a complete SCIM representation of a Keycloak group and sends it to the remote system
 * through the builder's update call rather than as a patch. buildRequestNode first reads the group
 * through the inherited getCurrentResourceNode. It then attaches members, using the resource
 * type's remote filtering, and rewrites id and externalId according to the client configuration.
 * sendUpdateRequest addresses the resulting node to the group endpoint under the remote external
 * id.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.groups.AbstractGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupConverterDatabaseToScim;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.Collections;
import java.util.List;

import org.keycloak.models.KeycloakSession;

import lombok.extern.slf4j.Slf4j;

/**
 * This class allows the full update of Keycloak groups based on their external id
 */
@Slf4j
public class FullGroupUpdate extends PatchAbstractGroupUpdate
{

  /**
   * Only forwards to the shared group-update base. The externalId passed here is the remote
   * system's id of the group; it is used in the request address and, when configured, as the body
   * id.
   */
  public FullGroupUpdate(KeycloakSession keycloakSession,
                         ScimClientProviderConfig scimClientConfig,
                         SynchronizerGroupUpdateWrapper updatedGroupWrapper,
                         String externalId,
                         List<ScimRemoteOperationEntity> remoteOperations,
                         AttributeNameMappingStrategyType attributeNamingStrategy)
  {
    super(keycloakSession, scimClientConfig, updatedGroupWrapper, externalId, remoteOperations, attributeNamingStrategy);
  }

  /**
   * builds the update-request-node
   */
  @Override
  protected ObjectNode buildRequestNode(ResourceTypeWithCustomMappings groupResourceTypeWithCustomMappings,
                                        List<ScimRemoteOperationEntity> remoteOperations)
  {
    // read the group from the database
    final Group group = (Group)getCurrentResourceNode(groupResourceTypeWithCustomMappings);

    // add the members of the group that are eligible for the remote system
    final RemoteResourceFiltering groupFilteringExtension = groupResourceTypeWithCustomMappings.getRemoteResourceFiltering();
    // The remote filtering extension of the resource type is what decides which members count as
    // eligible for the remote system.
    final AbstractGroupFiltering groupFiltering = new ScimClientGroupMemberFiltering(getKeycloakSession(),
                                                                                     groupFilteringExtension);
    final GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(groupResourceTypeWithCustomMappings,
                                                                                    Collections.emptyList(),
                                                                                    Collections.emptyList(),
                                                                                    null);
    // Members are added to the same group instance that is returned at the end, so they travel in
    // the request body.
    converter.addMembersToGroups(groupFiltering, List.of(group));

    // The Keycloak id is captured before id is altered, because it always becomes the externalId
    // of the request. The get() throws if the converted group carries no id.
    String localId = group.getId().get();
    if (!getScimClientConfig().isSendLocalIdInRequest())
    {
      group.setId(null);
    }
    // Both checks run in order, so the second one wins. With local id abc, remote id x1,
    // sendLocalId false and sendExternalIdAsId true, the body has id x1 and externalId abc. With
    // both flags false it has no id and externalId abc. With sendLocalId true and the other false,
    // the id stays abc.
    if (getScimClientConfig().isSendExternalIdAsIdInRequest())
    {
      group.setId(getExternalId());
    }
    group.setExternalId(localId);

    return group;
  }

  /**
   * Overrides the inherited sender, which casts the node to PatchOpRequest. A full group node is
   * instead set as the resource of an update call addressed by the remote id.
   */
  @Override
  protected ServerResponse<? extends ResourceNode> sendUpdateRequest(ScimRequestBuilder scimRequestBuilder,
                                                                     ResourceType resourceType,
                                                                     ObjectNode requestNode, String externalId)
  {
    // The guard keeps the whole group from being pretty-printed when trace logging is off.
    if (log.isTraceEnabled())
    {
      log.trace("Sending full-update-request to remote system: {}", requestNode.toPrettyString());
    }
    return scimRequestBuilder.update(Group.class, resourceType.getEndpoint(), externalId)
                             .setResource(requestNode)
                             .sendRequest();
  }
}
