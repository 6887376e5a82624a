package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupConverterDatabaseToScim;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ResourceUpdater;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * abstract class that is responsible for all the patch-updates on groups
 */
@Slf4j
public abstract class PatchAbstractGroupUpdate extends ResourceUpdater
{

  /**
   * Holds the group that changed together with its realm id; the model is loaded from it on
   * demand.
   */
  @Getter
  private final SynchronizerGroupUpdateWrapper groupWrapper;

  private final List<ScimRemoteOperationEntity> remoteOperations;

  @Getter
  private final String externalId;

  /**
   * Set again from the wrapper each time the request is built or the current group is read, so it
   * follows the current session.
   */
  private GroupModel groupModel;

  public PatchAbstractGroupUpdate(KeycloakSession keycloakSession,
                                  ScimClientProviderConfig scimClientConfig,
                                  SynchronizerGroupUpdateWrapper groupWrapper,
                                  String externalId,
                                  List<ScimRemoteOperationEntity> remoteOperations,
                                  AttributeNameMappingStrategyType attributeNamingStrategy)
  {
    super(keycloakSession, scimClientConfig, attributeNamingStrategy);
    this.groupWrapper = groupWrapper;
    this.remoteOperations = remoteOperations;
    this.externalId = externalId;
  }

  /** {@inheritDoc} */
  @Override
  protected ResourceNode createEmptyResourceNode()
  {
    return new Group();
  }

  /**
   * Final so that every subclass uses the realm stored in the group wrapper.
   */
  @Override
  protected final String getRealmId()
  {
    return groupWrapper.getRealmId();
  }

  /**
   * loads the current group and sets the realm of the group into the session context before building the request
   */
  @Override
  protected final ObjectNode getRequestNode(ResourceTypeWithCustomMappings resourceType)
    throws IgnorableUpdateOperationException
  {
    KeycloakSession keycloakSession = getKeycloakSession();
    // The group is merged into the current session before the request is built, so it holds the
    // state as this session sees it.
    groupModel = groupWrapper.getSessionMergedObjectModel(keycloakSession);
    RealmModel realmModel = keycloakSession.realms().getRealm(groupWrapper.getRealmId());
    // The realm is set into the session context before the subclass builds the request, since that
    // work runs against the realm of the group.
    keycloakSession.getContext().setRealm(realmModel);
    return buildRequestNode(resourceType, remoteOperations);
  }

  /**
   * will build the request node that shall be send to the remote system
   */
  protected abstract ObjectNode buildRequestNode(ResourceTypeWithCustomMappings resourceType,
                                                 List<ScimRemoteOperationEntity> remoteOperations)
    throws IgnorableUpdateOperationException;

  /**
   * this method will send the request to the remote system
   * 
   * @param scimRequestBuilder the http-client that is used to send the request to the remote system
   * @param resourceType the resourceType-definition of the update-event
   * @param requestNode the request that should be send to the remote system
   * @param externalId the externalId of the resource that needs to be updated
   */
  @Override
  protected ServerResponse<? extends ResourceNode> sendUpdateRequest(ScimRequestBuilder scimRequestBuilder,
                                                                     ResourceType resourceType,
                                                                     ObjectNode requestNode, String externalId)
  {
    // The guard keeps the node from being pretty-printed when trace logging is off.
    if (log.isTraceEnabled())
    {
      log.trace("Sending patch-request to remote system: {}", requestNode.toPrettyString());
    }
    // The request node is cast to PatchOpRequest, so the subclasses used with this method must
    // return a patch request from buildRequestNode.
    return scimRequestBuilder.patch(Group.class, resourceType.getEndpoint(), externalId)
                             .setPatchResource((PatchOpRequest)requestNode)
                             .sendRequest();
  }

  /**
   * will retrieve the group model as resource node
   */
  @Override
  protected ResourceNode getCurrentResourceNode(ResourceTypeWithCustomMappings customAttributeRegister)
  {
    KeycloakSession keycloakSession = getKeycloakSession();
    groupModel = groupWrapper.getSessionMergedObjectModel(keycloakSession);
    final GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(customAttributeRegister,
                                                                                    Collections.emptyList(),
                                                                                    Collections.emptyList(),
                                                                                    null);
    final ResourceNode resourceNode = converter.toScimModel(groupModel);
    // The meta attribute is removed so that the node holds only the group attributes that are
    // compared or sent.
    resourceNode.remove("meta");
    return resourceNode;
  }

  /** {@inheritDoc} */
  @Override
  protected Optional<PatchRequestOperation> handleOperationExplicitly(ScimRemoteOperationEntity remoteOperation,
                                                                      SchemaAttribute schemaAttribute)
  {
    // Only the members attribute is handled here; an empty result leaves all other attributes to
    // the default handling.
    if (!StringUtils.equals("members", schemaAttribute.getName()))
    {
      return Optional.empty();
    }
    // A remove operation carries no value; the other operations parse the stored value as a
    // Member.
    JsonNode value = PatchOp.REMOVE.equals(remoteOperation.getOperation()) ? null
      : JsonHelper.readJsonDocument(remoteOperation.getValue(), Member.class);
    String effectivePath = getEffectivePath(schemaAttribute, remoteOperation.getPath());
    // The value is reduced to the sub-attributes wanted for the remote system before it goes into
    // the operation.
    value = this.removeUnwantedSubAttributes(schemaAttribute, value);
    final PatchRequestOperation patchRequestOperation = PatchRequestOperation.builder()
                                                                             .op(remoteOperation.getOperation())
                                                                             .path(effectivePath)
                                                                             .valueNode(value)
                                                                             .build();
    return Optional.of(patchRequestOperation);
  }

  /**
   * will prepare the path attribute by checking if there is the configuration to use a full path definition. For
   * example: urn:scim:schema:core:2.0:User:userName. Otherwise a simple attribute name is sufficient userName
   */
  private String getEffectivePath(SchemaAttribute schemaAttribute, String path)
  {
    // Paths are matched by prefix: with FULL_NAME a path "members" becomes the full resource name
    // of the attribute, otherwise a path that starts with that full name is cut back to the plain
    // name.
    final String effectivePath;
    // check if the full-name (<urn>:<resource-type-name>:<attribute-name>) is configured
    if (AttributeNameMappingStrategyType.FULL_NAME.equals(getAttributeNamingStrategy()))
    {
      // check if the path is already a full-name or if we need to convert it
      if (path.startsWith(schemaAttribute.getFullResourceName())) // this means we already have a full-name
      {
        effectivePath = path;
      }
      else
      {
        // The "^" anchor means only a leading attribute name is replaced, so a sub-path after it
        // is kept.
        effectivePath = path.replaceFirst("^" + schemaAttribute.getName(), schemaAttribute.getFullResourceName());
      }
    }
    else if (path.startsWith(schemaAttribute.getName()))
    {
      effectivePath = path;
    }
    else
    {
      // The "^" anchor means only a leading full name is replaced; a path that starts with neither
      // form comes back unchanged.
      effectivePath = path.replaceFirst("^" + schemaAttribute.getFullResourceName(), schemaAttribute.getName());
    }
    return effectivePath;
  }
}
