/*
 * Pushes local Keycloak groups to one remote SCIM service provider by creating, updating and
 * deleting them there, and records which remote id belongs to each local group. synchronizeGroup
 * turns a group into a SCIM Group and fills in its members. If no remote id is stored yet, it
 * creates the group; otherwise it looks the group up remotely by displayName and updates it
 * through GroupUpdater. Top-level groups are created with a single POST. Child groups are created
 * through the bulk or the simple handler, and both of these also add the new group to its parent's
 * members. The inner classes share the outer session, config, group mapping and request builder,
 * and every path reports a ScimSynchroResult with a success flag, a retry flag and an id.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchronizer;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.builder.BulkBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.User;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.response.BulkResponse;
import de.alrovia.scim.sdk.common.response.BulkResponseOperation;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.common.response.ListResponse;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication.ScimRequestBuilderCreator;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimGroupModelDelegate;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimUserModelDelegate;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupWrapper;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.helper.InfinispanCacheHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupConverterDatabaseToScim;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ResourceUpdater;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.MissingExternalIdException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.RemoteOperationStopException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.GroupUpdateHelper;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.ScimClientFederatedGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.ScimClientGroupMemberFiltering;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.GroupAdapter;
import org.keycloak.models.jpa.entities.GroupEntity;

/**
 * Each instance serves one provider config, and the request builder made in the constructor is
 * reused for most requests. The inner handler classes are non-static, so they read this instance's
 * session, config and mapping directly rather than receiving them as arguments.
 */
@Slf4j
public class GroupSynchronizer implements ScimClientTask,
                               AttributeHelper,
                               InfinispanCacheHelper,
                               GroupUpdateHelper
{

  /**
   * the keycloak session
   */
  private final KeycloakSession keycloakSession;

  /**
   * the scim client configuration
   */
  private final ScimClientProviderConfig scimClientConfig;

  /**
   * the resource type containing the attribute mappings
   */
  private final ResourceTypeWithCustomMappings groupResourceTypeWithMappings;

  /**
   * the scimRequestBuilder that should be used to send requests with the scimClient library
   */
  private final ScimRequestBuilder scimRequestBuilder;

  public GroupSynchronizer(KeycloakSession keycloakSession, ScimClientProviderConfig scimClientConfig)
  {
    this.keycloakSession = keycloakSession;
    this.scimClientConfig = scimClientConfig;
    // Construction fails with NoSuchElementException when the config has no group mapping, so
    // every later method can assume groupResourceTypeWithMappings is non-null.
    this.groupResourceTypeWithMappings = scimClientConfig.getResourceTypeMapping(ResourceAssignment.GROUPS)
      .orElseThrow();

    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    ScimRemoteProviderEntity remoteProvider = scimClientConfig.getRemoteProvider();
    // The provider entity is merged so the request builder is created from a managed instance of
    // it. It is then detached at once, so the session no longer tracks the entity the builder was
    // made from.
    ScimRemoteProviderEntity remoteProviderProxy = entityManager.merge(remoteProvider);
    this.scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(remoteProviderProxy);
    entityManager.detach(remoteProviderProxy);
  }


  /**
   * updates the membership of the changed user
   *
   * @param groupMember the model representation of the user with the changed group membership
   */
  public void updateUserGroups(ScimUserModelDelegate groupMember)
  {
    // Only the groups the user is in right now are visited, and each membership is handed to the
    // delegate together with RemoteOperationStopException.class. Groups the user has left are not
    // touched here.
    groupMember.getGroupsStream()
      .forEach(
        groupModel -> groupMember.handleGroupMembershipScimSynchronization(groupModel,
          RemoteOperationStopException.class));
  }

  /**
   * creates the group on the remote system or updates it if it has already an externalId
   *
   * @param realmModel the realm of the group
   * @param groupModel the group that should be synchronized
   * @return the synchronization result
   */
  public ScimSynchroResult synchronizeGroup(RealmModel realmModel, GroupModel groupModel)
  {
    GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(groupResourceTypeWithMappings,
      Collections.emptyList(),
      Collections.emptyList(),
      null);

    final ScimGroupModelDelegate groupModelDelegate;
    // An existing delegate is reused as it is; any other GroupModel is wrapped so the converter
    // and the remote-id lookup below get the type they need.
    if (groupModel instanceof ScimGroupModelDelegate)
    {
      groupModelDelegate = (ScimGroupModelDelegate)groupModel;
    }
    else
    {
      groupModelDelegate = new ScimGroupModelDelegate(realmModel, groupModel, keycloakSession);
    }
    final Group groupToCreate = converter.toScimModel(groupModelDelegate);
    // The meta block comes from local data, so it is stripped before the body is sent to the
    // remote provider.
    groupToCreate.remove("meta");
    // addGroupMembers reads the realm from the session context in its user-storage branch, so the
    // realm must be set before it runs.
    if (keycloakSession.getContext().getRealm() == null)
    {
      // is important when using UserStorage-Providers or LDAP!
      keycloakSession.getContext().setRealm(realmModel);
    }
    addGroupMembers(groupToCreate);

    // The remote resource's externalId always carries the local group id, whatever the id flags
    // below decide.
    groupToCreate.setExternalId(groupModelDelegate.getId());

    // The order matters because the second flag wins. With both flags set, the id is first cleared
    // and then refilled from externalId, so the local group id is sent. With neither flag set, no
    // id is sent at all.
    if (!scimClientConfig.isSendLocalIdInRequest())
    {
      groupToCreate.setId(null);
    }
    if (scimClientConfig.isSendExternalIdAsIdInRequest())
    {
      groupToCreate.setId(groupToCreate.getExternalId().orElse(null));
    }

    if (log.isTraceEnabled())
    {
      log.trace("Sending group to remote provider:\n{}", groupToCreate.toPrettyString());
    }
    // This is the stored remote id of the group for this provider. When it is null, the group has
    // never been created remotely, so it is created now.
    String externalId = getExternalGroupId(keycloakSession,
      scimClientConfig.getId(),
      groupModelDelegate).orElse(null);

    if (externalId == null)
    {
      return createGroup(realmModel, groupModelDelegate, groupToCreate);
    }

    // Even when a remote id is already stored, the remote group is looked up again by displayName.
    // A hit is written back as the stored mapping and used as the id of the PUT/PATCH body.
    Optional<String> optionalExternalId = getExternalIdOfExistingGroup(realmModel, groupModelDelegate);
    if (optionalExternalId.isPresent())
    { // the group exists on the remote system so it is updated with the found id
      groupToCreate.setId(optionalExternalId.get());
      // The updater keeps the original groupModel; its remote operations take resourceId and
      // realmId from these fields, not from the updateGroup parameters.
      GroupUpdater groupUpdater = new GroupUpdater(realmModel, groupModel);
      return groupUpdater.updateGroup(realmModel, optionalExternalId.get(), groupModelDelegate, groupToCreate);
    }

    // nothing to do. no real problem and will be acknowledged. No retry of this operation required
    log.info("Group '{}' was not synchronized. Has already an externalId", groupModelDelegate.getName());
    // A failed lookup is reported as not successful with no retry, so the task is not queued
    // again.
    return new ScimSynchroResult(false, false, null, ResourceAssignment.GROUPS);
  }

  private ScimSynchroResult createGroup(RealmModel realmModel, GroupModel groupModel, final Group groupToCreate)
  {
    // A blank parent id means a top-level group: only the group itself is created and no parent
    // membership has to be written.
    if (StringUtils.isBlank(groupModel.getParentId()))
    {
      SimpleUpdateHandler simpleUpdateHandler = new SimpleUpdateHandler();
      return simpleUpdateHandler.createGroupSimple(realmModel, groupModel, groupToCreate);
    }

    // Child groups must also be added to their parent. With bulk support, the create and the
    // parent update go out in one bulk request; without it, they are sent one after the other.
    if (scimClientConfig.isBulkSupported())
    {
      BulkUpdateHandler bulkUpdateHandler = new BulkUpdateHandler();
      return bulkUpdateHandler.createGroupAndUpdateParentWithBulk(realmModel, groupModel, groupToCreate);
    }
    SimpleUpdateHandler simpleUpdateHandler = new SimpleUpdateHandler();
    return simpleUpdateHandler.createGroupAndUpdateParentSimple(realmModel, groupModel, groupToCreate);
  }

  private void addGroupMembers(Group groupToCreate)
  {
    // Members are written into the given Group in place. Callers use this both for the group being
    // sent and for a parent group that is rebuilt for a PUT.
    GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(groupResourceTypeWithMappings,
      Collections.emptyList(),
      Collections.emptyList(),
      null);
    // With a user storage provider, member ids are mapped to remote ids through the stored id
    // mappings for this provider and realm. A member without a mapping resolves to null.
    if (scimClientConfig.isUserStorageProviderInUse())
    {
      RealmModel realmModel = keycloakSession.getContext().getRealm();
      // The resolver captures the realm read at the moment this method runs, which is why
      // synchronizeGroup fills the context realm first.
      Function<String, String> idResolverUser = id -> getExternalUserId(keycloakSession,
        scimClientConfig.getId(),
        realmModel.getId(),
        id).orElse(null);
      Function<String, String> idResolverGroup = id -> getExternalGroupId(keycloakSession,
        scimClientConfig.getId(),
        realmModel.getId(),
        id).orElse(null);
      converter.addMembersToGroups(keycloakSession, List.of(groupToCreate), idResolverUser, idResolverGroup);
    }
    else if (TableListStrategy.USER_ENTITY.equals(scimClientConfig.getTableListStrategy()))
    {
      RemoteResourceFiltering groupFiltering = groupResourceTypeWithMappings.getRemoteResourceFiltering();
      converter.addMembersToGroups(new ScimClientGroupMemberFiltering(keycloakSession, groupFiltering),
        Collections.singletonList(groupToCreate));
    }
    else
    {
      RemoteResourceFiltering groupFiltering = groupResourceTypeWithMappings.getRemoteResourceFiltering();
      converter.addMembersToGroups(new ScimClientFederatedGroupFiltering(keycloakSession, groupFiltering),
        Collections.singletonList(groupToCreate));
    }
  }

  /**
   * tries to fetch the externalId of an existing resource that can be used to update the resource with the remote
   * system
   *
   * @param realmModel the realm
   * @param groupModel the group that was not created because it has already an externalId
   * @return the externalId or empty if it was not possible to fetch the externalId
   */
  private Optional<String> getExternalIdOfExistingGroup(RealmModel realmModel, GroupModel groupModel)
  {
    log.info("Group '{}' does already exist on remote system. Trying to fetch externalId and updating resource",
      groupModel.getName());
    // The mapping is read again from the config instead of using the field, and a missing mapping
    // ends the lookup with an empty result.
    ResourceType resourceType = scimClientConfig.getResourceTypeMapping(ResourceAssignment.GROUPS)
      .map(ResourceTypeWithCustomMappings::getResourceType)
      .orElse(null);

    if (resourceType == null)
    {
      log.info("Cannot update group for remote system for missing user-assignment on remote resource-type");
      return Optional.empty();
    }

    // Sends a list request with the filter displayName eq <name>. It finds only a remote group
    // whose displayName matches the local name exactly.
    ServerResponse<ListResponse<Group>> response = scimRequestBuilder.list(Group.class, resourceType.getEndpoint())
      .filter("displayName", Comparator.EQ, groupModel.getName())
      .build()
      .get()
      .sendRequest();
    if (!response.isSuccess())
    {
      // This string is built only for the log message; the request above uses the builder's own
      // filter.
      String filterExpression = String.format("%s %s \"%s\"",
        "displayName",
        Comparator.EQ,
        groupModel.getName());
      log.info("Was not able to retrieve group '{}' from remote system with list GET-filter '{}'",
        groupModel.getName(),
        filterExpression);
      return Optional.empty();
    }
    ListResponse<Group> listResponse = response.getResource();
    if (log.isDebugEnabled())
    {
      log.debug("Retrieved listResponse with groups from remote system to fetch externalId of group '{}':\n{}",
        groupModel.getName(),
        listResponse.toPrettyString());
    }
    List<Group> listedUsers = listResponse.getListedResources();
    // Anything other than exactly one hit is rejected. Zero results yields empty just like two or
    // more, because neither gives a single id to use.
    if (listedUsers.size() != 1)
    {
      log.info(
        "Cannot fetch externalId for group '{}' for remote system returned too many groups. Returned '{}' instead of '1'",
        groupModel.getName(),
        listedUsers.size());
      return Optional.empty();
    }
    Group remoteGroup = listedUsers.get(0);
    String externalId = remoteGroup.getId().orElse(null);
    if (externalId == null)
    {
      log.info(
        "Failed to fetch externalId for group '{}' because the remote system did not return the id-attribute",
        groupModel.getName());
      if (log.isDebugEnabled())
      {
        log.debug("remoteGroup representation:\n{}", remoteGroup.toPrettyString());
      }
      return Optional.empty();
    }
    // The found remote id is stored as the group's mapping before it is returned. Later calls then
    // find it through getExternalGroupId and go straight to the update path.
    addExternalIdAttribute(keycloakSession,
      scimClientConfig,
      realmModel.getId(),
      ResourceAssignment.GROUPS,
      groupModel.getId(),
      externalId);
    return Optional.of(externalId);
  }

  public ScimSynchroResult deleteGroup(RealmModel realmModel, SynchronizerGroupWrapper groupToDelete)
  {
    // Without a stored remote id, there is nothing to address on the remote side. No request is
    // sent and the result is neither successful nor retried.
    String externalId = getExternalGroupId(keycloakSession,
      scimClientConfig.getId(),
      realmModel.getId(),
      groupToDelete.getId()).orElse(null);
    if (externalId == null)
    {
      log.info("Failed to delete group '{}' at remote SCIM provider '{}{}'. Reason: missing externalId",
        groupToDelete.getName(),
        scimClientConfig.getBaseUrl(),
        groupResourceTypeWithMappings.getResourceType().getEndpoint());
      return new ScimSynchroResult(false, false, null, ResourceAssignment.USERS);
    }
    ServerResponse<User> response = scimRequestBuilder.delete(User.class,
      groupResourceTypeWithMappings.getResourceType().getEndpoint(),
      externalId).sendRequest();
    boolean synchronizationSuccessful = response.isSuccess();
    boolean shouldRetry;
    if (synchronizationSuccessful)
    {
      log.info("Successfully deleted group '{}' at remote SCIM provider '{}{}'",
        groupToDelete.getName(),
        scimClientConfig.getBaseUrl(),
        groupResourceTypeWithMappings.getResourceType().getEndpoint());
      shouldRetry = false;
      // we must delete all attribute-mapping for the selected group
      deleteExternalId(keycloakSession,
        scimClientConfig,
        realmModel.getId(),
        ResourceAssignment.GROUPS,
        groupToDelete.getId());
    }
    else
    {
      ErrorResponse errorResponse = response.getErrorResponse();
      log.info("Failed to delete group '{}' at remote SCIM provider '{}{}': {}",
        groupToDelete.getName(),
        scimClientConfig.getBaseUrl(),
        groupResourceTypeWithMappings.getResourceType().getEndpoint(),
        errorResponse == null ? response.getResponseBody() : errorResponse.toPrettyString());
      // Only 500, 401 and 403 ask for a retry. A 404 or 400, for example, ends with shouldRetry
      // false.
      shouldRetry = response.getHttpStatus() == 500 || response.getHttpStatus() == 401 || response.getHttpStatus() == 403;
    }
    return new ScimSynchroResult(synchronizationSuccessful,
      shouldRetry,
      externalId,
      ResourceAssignment.GROUPS);
  }

  /**
   * Logs the provider's error document when one was parsed, and falls back to the raw response
   * body otherwise. Returns the same retry rule as deleteGroup: true only for 500, 401 and 403.
   */
  private boolean handleErrorResponse(ServerResponse response, GroupModel groupModel)
  {
    ErrorResponse errorResponse = response.getErrorResponse();
    final String errorMessage;
    if (errorResponse == null)
    {
      errorMessage = response.getResponseBody();
    }
    else
    {
      errorMessage = errorResponse.toPrettyString();
    }
    log.info("Failed to create group '{}' at remote SCIM provider '{}{}': {}",
      groupModel.getName(),
      scimClientConfig.getBaseUrl(),
      groupResourceTypeWithMappings.getResourceType().getEndpoint(),
      errorMessage);
    boolean shouldRetry = response.getHttpStatus() == 500 || response.getHttpStatus() == 401 || response.getHttpStatus() == 403;
    return shouldRetry;
  }

  @Override
  public ScimClientProviderConfig getScimClientConfig()
  {
    return scimClientConfig;
  }

  /**
   * An update helper bound to one realm and group. The remote operations it builds read these two
   * fields, while updateGroup receives its own realm and group arguments.
   */
  @RequiredArgsConstructor
  public class GroupUpdater
  {

    /**
     * the realm to update
     */
    private final RealmModel realmModel;

    /**
     * the group model to update
     */
    private final GroupModel groupModel;

    private ScimSynchroResult updateGroup(RealmModel realmModel,
                                          String groupExternalId,
                                          GroupModel groupModel,
                                          Group groupToUpdate)
    {
      // The group is loaded fresh as a JPA entity so the wrapper works on persistent state. The
      // returned result's id comes from the updater, not from groupExternalId.
      EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
      GroupEntity groupEntity = entityManager.find(GroupEntity.class, groupModel.getId());
      SynchronizerGroupUpdateWrapper groupWrapper = new SynchronizerGroupUpdateWrapper(groupEntity);
      final List<ScimRemoteOperationEntity> remoteOperations = createRemoteOperations(groupExternalId, groupToUpdate);
      final ResourceUpdater resourceUpdater;
      final ServerResponse<Group> response;
      try
      {
        // getGroupUpdateHandler picks the update strategy from the config and the prepared
        // operations. Its checked exceptions are rethrown unchecked, so they reach the caller of
        // synchronizeGroup instead of becoming a failed result.
        resourceUpdater = getGroupUpdateHandler(keycloakSession,
          realmModel.getId(),
          groupWrapper,
          scimClientConfig,
          groupResourceTypeWithMappings,
          remoteOperations);
        response = (ServerResponse<Group>)resourceUpdater.synchronizeResource(scimClientConfig,
          groupResourceTypeWithMappings);
      }
      catch (MissingExternalIdException e)
      {
        throw new RuntimeException(e);
      }
      catch (IgnorableUpdateOperationException e)
      {
        throw new RuntimeException(e);
      }

      // On this path the result never asks for a retry, whatever status the provider returned.
      // Only the log line differs between a parsed error document and a raw body.
      final boolean isSuccess = response.isSuccess();
      if (isSuccess)
      {
        log.info("Successfully updated group '{}' at remote SCIM provider '{}{}'",
          groupWrapper.getName(),
          scimClientConfig.getBaseUrl(),
          groupResourceTypeWithMappings.getResourceType().getEndpoint());
      }
      else
      {
        ErrorResponse errorResponse = response.getErrorResponse();
        if (errorResponse == null)
        {
          log.info("Failed to update group '{}' at remote SCIM provider '{}{}': {}",
            groupWrapper.getName(),
            scimClientConfig.getBaseUrl(),
            groupResourceTypeWithMappings.getResourceType().getEndpoint(),
            response.getResponseBody());
        }
        else
        {
          log.info("Failed to update group '{}' at remote SCIM provider '{}{}': {}",
            groupWrapper.getName(),
            scimClientConfig.getBaseUrl(),
            groupResourceTypeWithMappings.getResourceType().getEndpoint(),
            errorResponse.toPrettyString());
        }
      }
      return new ScimSynchroResult(isSuccess,
        false,
        resourceUpdater.getExternalId(),
        ResourceAssignment.GROUPS);
    }

    /**
     * creates a list of remote operations for the group
     */
    private List<ScimRemoteOperationEntity> createRemoteOperations(String externalId, Group group)
    {
      // Each top-level field of the SCIM group becomes one or more ADD operations whose path is
      // the field name. For example, displayName "Admins" gives one operation with value Admins,
      // and a members array of two objects gives two operations, each holding one member's JSON
      // text.
      final List<ScimRemoteOperationEntity> remoteOperations = new ArrayList<>();
      group.fields().forEachRemaining(field -> {
        // Fields without a schema attribute in the mapping, such as id or schemas when they are
        // unmapped, produce no operation at all.
        groupResourceTypeWithMappings.getSchemaAttribute(field.getKey()).ifPresent(schemaAttribute -> {
          if (schemaAttribute.isReadOnly())
          {
            // we must only create operations for operations that are allowed to be changed
            return;
          }
          // The builder fixes everything except the value, so the recursive walk below only has to
          // supply one string per leaf or object.
          Function<String, ScimRemoteOperationEntity> operationBuilder = value -> ScimRemoteOperationEntity.builder()
            .resourceId(groupModel.getId())
            .realmId(realmModel.getId())
            .operation(PatchOp.ADD)
            .path(field.getKey())
            .value(value)
            .externalId(externalId)
            .scimRemoteProviderId(scimClientConfig.getId())
            .resourceAssignment(ResourceAssignment.GROUPS)
            .build(scimClientConfig, OperationType.UPDATE);
          addRemoteOperation(remoteOperations, field.getValue(), operationBuilder);
        });
      });
      return remoteOperations;
    }

    /**
     * creates the remote operation from the given jsonNode. If we have a complex jsonNode we will recursively call this
     * method to create the remoteOperations of the complex nodes
     *
     * @param remoteOperations the list where to add the remoteOperations
     * @param jsonNode the complex or simple jsonNode that should be extracted to correctly create the remoteOperations
     * @param operationBuilder a builder function that is already filled with all previous information calculated inside
     *          the parent method
     */
    private void addRemoteOperation(List<ScimRemoteOperationEntity> remoteOperations,
                                    JsonNode jsonNode,
                                    Function<String, ScimRemoteOperationEntity> operationBuilder)
    {
      // Arrays are flattened one level per call, so nested arrays end up as separate operations;
      // an empty array adds nothing.
      if (jsonNode.isArray())
      { // if we have an array we must create an operation for each element in the array
        for ( JsonNode arrayElement : jsonNode )
        {
          // we must call recursive because the arrayElement can also be an object or complex representation
          addRemoteOperation(remoteOperations, arrayElement, operationBuilder);
        }
      }
      else if (jsonNode.isObject())
      { // if we have an object we must create an operation for this object
        // An object is kept whole as its compact JSON text instead of being split into
        // sub-attribute paths.
        ScimRemoteOperationEntity operation = operationBuilder.apply(jsonNode.toString());
        remoteOperations.add(operation);
      }
      else
      {// an operation for single value retrieved
        // Jackson's textValue returns the string only for text nodes. A number, boolean or null
        // node yields a null value here.
        ScimRemoteOperationEntity operation = operationBuilder.apply(jsonNode.textValue());
        remoteOperations.add(operation);
      }
    }

  }

  @RequiredArgsConstructor
  public class BulkUpdateHandler
  {

    /**
     * creates a new group for the given model and adds this group to its parent-group
     *
     * @param realmModel the realm of the group
     * @param groupModel the group model that should be created
     * @param groupToCreate the group data object that should be sent to the service provider
     * @return the synchronization result containing the externalId of the parent group
     */
    private ScimSynchroResult createGroupAndUpdateParentWithBulk(RealmModel realmModel,
                                                                 GroupModel groupModel,
                                                                 Group groupToCreate)
    {
      EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
      // The bulk id lets the parent's update name the new group as "bulkId:1" before the provider
      // has assigned it a remote id. Under SCIM bulk rules, the provider replaces that reference
      // with the created id.
      final String createGroupBulkId = "1";
      BulkBuilder bulkBuilder = scimRequestBuilder.bulk()
        .failOnErrors(0)
        .bulkRequestOperation(groupResourceTypeWithMappings.getResourceType().getEndpoint())
        .bulkId(createGroupBulkId)
        .method(HttpMethod.POST)
        .data(groupToCreate)
        .next();

      // The parent is read by id from JPA and wrapped, so the exclusion filter can be checked
      // against the same kind of delegate used elsewhere.
      GroupEntity parentGroup = entityManager.find(GroupEntity.class, groupModel.getParentId());
      ScimGroupModelDelegate parentGroupModel = new ScimGroupModelDelegate(realmModel,
        new GroupAdapter(keycloakSession, realmModel, entityManager, parentGroup),
        keycloakSession);
      // An excluded parent is not synchronized. Only the create operation is sent and the result
      // carries a null parent id.
      boolean mustParentBeExcluded = scimClientConfig.mustResourceBeExcluded(keycloakSession, parentGroupModel);
      final String parentExternalId;
      if (mustParentBeExcluded)
      {
        parentExternalId = null;
      }
      else
      {
        parentExternalId = getExternalGroupId(keycloakSession,
          scimClientConfig.getId(),
          parentGroup.getRealm(),
          parentGroup.getId()).orElse(null);
        // When an included parent has no remote id, the method throws before any request is sent,
        // so nothing is created remotely.
        if (parentExternalId == null)
        {
          throw new IllegalStateException("Cannot synchronize for missing parent-externalId");
        }

        // The parent update is a PATCH that adds one member when the provider supports PATCH.
        // Otherwise it is a PUT of the whole parent that includes the new member.
        if (scimClientConfig.isPatchSupported())
        {
          addBulkUpdateParentByPatch(bulkBuilder, createGroupBulkId, groupModel, parentExternalId);
        }
        else
        {
          addBulkUpdateParentByResourceUpdate(realmModel,
            bulkBuilder,
            createGroupBulkId,
            groupModel,
            parentExternalId);
        }
      }
      ServerResponse<BulkResponse> response = bulkBuilder.sendRequest();
      boolean synchronizationSuccessful = response.isSuccess();
      final boolean shouldRetry;
      if (synchronizationSuccessful)
      {
        log.info("Successfully created group '{}' at remote SCIM provider '{}{}'",
          groupModel.getName(),
          scimClientConfig.getBaseUrl(),
          groupResourceTypeWithMappings.getResourceType().getEndpoint());
        BulkResponse bulkResponse = response.getResource();
        // The create result is found by its bulk id. If the response does not echo bulk ids, any
        // POST operation is used instead; get() throws when neither is present.
        BulkResponseOperation createResponse = bulkResponse.getByBulkId(createGroupBulkId)
          .orElseGet(() -> bulkResponse.getBulkResponseOperations()
            .stream()
            .filter(op -> HttpMethod.POST.equals(op.getMethod()))
            .findAny()
            .get());
        // get() throws when the create operation returned no resource id. In that case no mapping
        // is stored even though the HTTP call succeeded.
        String externalId = createResponse.getResourceId().get();
        addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, groupModel, externalId);
        // The flush writes the new mapping to the database before the Infinispan cache for the
        // group is refreshed.
        entityManager.flush();
        shouldRetry = false;
        updateInfinispanCache(keycloakSession, realmModel, groupModel);
      }
      else
      {
        shouldRetry = handleErrorResponse(response, groupModel);
      }
      // The id in the result is the parent's remote id, or null when the parent was excluded.
      return new ScimSynchroResult(synchronizationSuccessful,
        shouldRetry,
        parentExternalId,
        ResourceAssignment.GROUPS);
    }

    /**
     * adds the resource update operation for the parent-group to the bulkBuilder
     *
     * @param realmModel the realm of the group
     * @param bulkBuilder the builder to which the resource update operation should be added
     * @param createGroupBulkId the bulk-id reference to the create-group operation
     * @param groupModel the group model of the group to create
     * @param parentExternalId the external id of the parent-group
     */
    private void addBulkUpdateParentByResourceUpdate(RealmModel realmModel,
                                                     BulkBuilder bulkBuilder,
                                                     String createGroupBulkId,
                                                     GroupModel groupModel,
                                                     String parentExternalId)
    {
      GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(groupResourceTypeWithMappings,
        Collections.emptyList(),
        Collections.emptyList(),
        null);
      // The parent is loaded from the group provider and fully converted, so the PUT carries all
      // of its attributes, not just its members.
      GroupModel parentGroup = keycloakSession.groups().getGroupById(realmModel, groupModel.getParentId());

      final Group scimParentGroup = converter.toScimModel(parentGroup);
      // Meta is stripped and the members are rebuilt, so the PUT replaces the parent's member list
      // with its current local members plus the new group.
      scimParentGroup.remove("meta");
      addGroupMembers(scimParentGroup);
      List<Member> members = scimParentGroup.getMembers();
      // The new group is referenced by bulk id because it has no remote id yet while the bulk
      // request is being built.
      members.add(Member.builder()
        .value(String.format("%s:%s", "bulkId", createGroupBulkId))
        .display(groupModel.getName())
        .type("Group")
        .build());
      scimParentGroup.setMembers(members);
      if (!scimClientConfig.isSendLocalIdInRequest())
      {
        scimParentGroup.setId(null);
      }
      if (scimClientConfig.isSendExternalIdAsIdInRequest())
      {
        // Unlike synchronizeGroup, the id placed in the body here is the parent's remote id, which
        // matches the id in the request path.
        scimParentGroup.setId(parentExternalId);
      }

      bulkBuilder.bulkRequestOperation(groupResourceTypeWithMappings.getResourceType().getEndpoint(),
        parentExternalId)
        .method(HttpMethod.PUT)
        .data(scimParentGroup)
        .next();
    }

    /**
     * adds the patch operation for the parent-group to the bulkBuilder
     *
     * @param bulkBuilder the builder to which the resource update operation should be added
     * @param createGroupBulkId the bulk-id reference to the create-group operation
     * @param groupToCreate the group model of the group to create
     * @param parentExternalId the external id of the parent-group
     */
    private void addBulkUpdateParentByPatch(BulkBuilder bulkBuilder,
                                            String createGroupBulkId,
                                            GroupModel groupToCreate,
                                            String parentExternalId)
    {
      // One ADD operation on members carries only the bulk-id reference, so the parent's other
      // members are left as they are.
      PatchRequestOperation patchOperation = PatchRequestOperation.builder()
        .op(PatchOp.ADD)
        .path("members")
        .valueNode(Member.builder()
          .value(String.format("%s:%s", "bulkId", createGroupBulkId))
          .display(groupToCreate.getName())
          .type("Group")
          .build())
        .build();
      PatchOpRequest patchOpRequest = PatchOpRequest.builder().operations(List.of(patchOperation)).build();

      bulkBuilder.bulkRequestOperation(groupResourceTypeWithMappings.getResourceType().getEndpoint(),
        parentExternalId)
        .method(HttpMethod.PATCH)
        .data(patchOpRequest)
        .next();
    }

  }

  @RequiredArgsConstructor
  public class SimpleUpdateHandler
  {

    /**
     * sends a create-group operation to the remote service provider
     *
     * @param realmModel the realm of the group
     * @param groupModel the group instance that should be created
     * @param groupToCreate the representation that should be sent to the remote service provider
     * @return the synchronization result containing the externalId of the created group
     */
    private ScimSynchroResult createGroupSimple(RealmModel realmModel, GroupModel groupModel, final Group groupToCreate)
    {
      // A separate request builder is built here from a freshly merged provider entity, using the
      // same merge-then-detach steps as the constructor. This local builder is used only for the
      // create below, while the 409 path updates through the shared field.
      EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();

      ScimRemoteProviderEntity remoteProvider = scimClientConfig.getRemoteProvider();
      ScimRemoteProviderEntity remoteProviderProxy = entityManager.merge(remoteProvider);
      ScimRequestBuilder scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(remoteProviderProxy);
      entityManager.detach(remoteProviderProxy);

      ServerResponse<Group> response = scimRequestBuilder.create(Group.class,
        groupResourceTypeWithMappings.getResourceType().getEndpoint())
        .setResource(groupToCreate)
        .sendRequest();
      boolean synchronizationSuccessful = response.isSuccess();
      final String externalId;
      final boolean shouldRetry;
      // On success, the remote id returned by the provider is stored as the mapping, flushed and
      // pushed to the cache. get() throws when the response has no id.
      if (synchronizationSuccessful)
      {
        log.info("Successfully created group '{}' at remote SCIM provider '{}{}'",
          groupModel.getName(),
          scimClientConfig.getBaseUrl(),
          groupResourceTypeWithMappings.getResourceType().getEndpoint());
        Group createdGroup = response.getResource();
        externalId = createdGroup.getId().get();
        addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, groupModel, externalId);
        entityManager.flush();
        shouldRetry = false;
        updateInfinispanCache(keycloakSession, realmModel, groupModel);
      }
      else if (409 == response.getHttpStatus())
      {
        externalId = getExternalIdOfExistingGroup(realmModel, groupModel).orElse(null);
        if (externalId != null)
        {
          return updateGroup(groupModel, groupToCreate, externalId);
        }
        // With no matching remote group, a 409 still ends as not successful and not retried.
        log.info("Cannot update group '{}' for it could not be created and neither be extracted from the remote system",
          groupModel.getName());
        shouldRetry = false;
      }
      else
      {
        externalId = null;
        shouldRetry = handleErrorResponse(response, groupModel);
      }
      return new ScimSynchroResult(synchronizationSuccessful, shouldRetry, externalId, ResourceAssignment.GROUPS);
    }

    /**
     * creates a new group for the given model and adds this group to its parent-group
     *
     * @param realmModel the realm of the group
     * @param groupModel the group model that should be created
     * @param groupToCreate the group data object that should be sent to the service provider
     * @return the synchronization result containing the externalId of the parent group
     */
    private ScimSynchroResult createGroupAndUpdateParentSimple(RealmModel realmModel,
                                                               GroupModel groupModel,
                                                               final Group groupToCreate)
    {
      EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();

      // The child is created with the shared builder. Its response is reused below as the overall
      // result unless the parent update replaces it.
      ServerResponse<Group> response = scimRequestBuilder.create(Group.class,
        groupResourceTypeWithMappings.getResourceType().getEndpoint())
        .setResource(groupToCreate)
        .sendRequest();
      final String parentExternalId;
      if (response.isSuccess())
      {
        Group createdGroup = response.getResource();
        // The mapping for the new child is stored before the parent is looked at. A missing parent
        // remote id then throws after the child already exists remotely.
        addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, groupModel, createdGroup.getId().get());
        ScimGroupModelDelegate parentGroup = getGroupById(keycloakSession, realmModel, groupModel.getParentId());
        parentExternalId = getExternalGroupId(keycloakSession, scimClientConfig.getId(), parentGroup).orElse(null);
        boolean mustParentBeExcluded = scimClientConfig.mustResourceBeExcluded(keycloakSession, parentGroup);
        if (!mustParentBeExcluded)
        {
          if (parentExternalId == null)
          {
            throw new IllegalStateException("Cannot synchronize for missing parent-externalId");
          }
          // The response now belongs to the parent update. The overall success and retry flags
          // therefore depend on whether the new group was added to its parent.
          response = updateParentGroup(createdGroup, scimRequestBuilder, parentExternalId, parentGroup);
        }
        else
        {
          log.info("Parent-group '{}' of group '{}' is not synchronized because it is not included by the filter-rule",
            parentGroup.getName(),
            groupModel.getName());
        }
      }
      else if (409 == response.getHttpStatus())
      {
        final String externalId = getExternalIdOfExistingGroup(realmModel, groupModel).orElse(null);
        if (externalId == null)
        {
          parentExternalId = null;
        }
        else
        {
          GroupModel parentGroup = keycloakSession.groups().getGroupById(realmModel, groupModel.getParentId());
          parentExternalId = getExternalGroupId(keycloakSession,
            scimClientConfig.getId(),
            parentGroup).orElse(null);
        }
      }
      else
      {
        parentExternalId = null;
      }
      boolean synchronizationSuccessful = response.isSuccess();
      final boolean shouldRetry;
      if (synchronizationSuccessful)
      {
        log.info("Successfully created group '{}' at remote SCIM provider '{}{}'",
          groupModel.getName(),
          scimClientConfig.getBaseUrl(),
          groupResourceTypeWithMappings.getResourceType().getEndpoint());
        // Flushing and the cache update happen only when the final response (create, or parent
        // update) succeeded.
        entityManager.flush();
        shouldRetry = false;
        updateInfinispanCache(keycloakSession, realmModel, groupModel);
      }
      else
      {
        shouldRetry = handleErrorResponse(response, groupModel);
      }
      return new ScimSynchroResult(synchronizationSuccessful,
        shouldRetry,
        parentExternalId,
        ResourceAssignment.GROUPS);
    }

    /**
     * updates the parent-group either by patch or resource update depending on the patch supported configuration
     *
     * @param groupToCreate the newly created group that should be added to the members of the parent group
     * @param scimRequestBuilder the scimRequestBuilder used to send the requests to the remote service provider
     * @param parentExternalId the external parent-id
     * @param parentGroup the parent-group
     * @return the response of the update request
     */
    private ServerResponse<Group> updateParentGroup(final Group groupToCreate,
                                                    ScimRequestBuilder scimRequestBuilder,
                                                    String parentExternalId,
                                                    GroupModel parentGroup)
    {
      final ServerResponse<Group> response;
      if (scimClientConfig.isPatchSupported())
      {
        // The member value is the created group's remote id from the create response. Both get()
        // calls throw when the provider left out id or displayName.
        PatchRequestOperation patchOperation = PatchRequestOperation.builder()
          .op(PatchOp.ADD)
          .path("members")
          .valueNode(Member.builder()
            .value(groupToCreate.getId().get())
            .display(groupToCreate.getDisplayName().get())
            .type("Group")
            .build())
          .build();
        PatchOpRequest patchOpRequest = PatchOpRequest.builder().operations(List.of(patchOperation)).build();

        response = scimRequestBuilder.patch(Group.class,
          groupResourceTypeWithMappings.getResourceType().getEndpoint(),
          parentExternalId).setPatchResource(patchOpRequest).sendRequest();
      }
      else
      {
        GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(groupResourceTypeWithMappings,
          Collections.emptyList(),
          Collections.emptyList(),
          null);
        // Without PATCH, the whole parent is rebuilt from local data with its current members and
        // sent as a PUT to the parent's remote id.
        final Group scimParentGroup = converter.toScimModel(parentGroup);
        addGroupMembers(scimParentGroup);
        response = scimRequestBuilder.update(Group.class,
          groupResourceTypeWithMappings.getResourceType().getEndpoint(),
          parentExternalId).setResource(scimParentGroup).sendRequest();
      }
      return response;
    }

    /**
     * updates the given group and returns the result of the update operation
     */
    private ScimSynchroResult updateGroup(GroupModel groupModel, final Group groupToUpdate, String externalId)
    {
      log.info(
        "Fetching the externalId of group '{}' was successful. Trying to update the remote resource with id '{}'",
        groupModel.getName(),
        externalId);
      // Sends the full group body as a PUT to the remote id found by the displayName lookup.
      ServerResponse<Group> response = scimRequestBuilder.update(Group.class,
        groupResourceTypeWithMappings.getResourceType().getEndpoint(),
        externalId).setResource(groupToUpdate).sendRequest();
      // A failed update is logged with the raw body and never retried; both outcomes carry the
      // remote id that was used.
      if (!response.isSuccess())
      {
        log.info("Failed to update group '{}' on remote system:\n{}",
          groupModel.getName(),
          response.getResponseBody());
        return new ScimSynchroResult(false, false, externalId, ResourceAssignment.USERS);
      }
      log.info("Successfully updated group '{}' on remote system.", groupModel.getName());
      return new ScimSynchroResult(true, false, externalId, ResourceAssignment.USERS);
    }

  }

}
