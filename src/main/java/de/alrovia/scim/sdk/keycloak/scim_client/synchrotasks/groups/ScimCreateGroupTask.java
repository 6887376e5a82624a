/*
 * Runs, as a timer task, the creation of one local group at a remote SCIM provider. synchronize()
 * re-binds the wrapped group to the current session and hands it to GroupSynchronizer.
 * doOnTimerStop() deletes the stored remote-operation rows for this realm, provider and group. The
 * private helpers share one pattern: convert the local group to a SCIM Group, drop "meta", resolve
 * members, and send it as a single create, a bulk create plus parent update, or a create followed
 * by a parent update. On success they store the remote id as an attribute, flush and refresh the
 * cache; on failure they log and decide whether to retry.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.builder.BulkBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.HttpStatus;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.response.BulkResponse;
import de.alrovia.scim.sdk.common.response.BulkResponseOperation;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication.ScimRequestBuilderCreator;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.helper.InfinispanCacheHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupConverterDatabaseToScim;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.GroupSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.AbstractScimSynchroTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;

import jakarta.persistence.EntityManager;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.timer.TimerProvider;

/**
 * This task will create a group on the remote SCIM provider and will send all its data accordingly
 */
@Slf4j
public class ScimCreateGroupTask extends AbstractScimSynchroTask implements AttributeHelper, InfinispanCacheHelper
{

  /**
   * the group that must be created
   */
  private final SynchronizerGroupUpdateWrapper groupWrapper;

  /**
   * The task name is built from the group name, group id and provider config id, so a group
   * "admins" with id 42 on config 7 gives "create-group-admins(42)[7]".
   */
  public ScimCreateGroupTask(SynchronizerGroupUpdateWrapper groupWrapper,
                             TimerProvider timerProvider,
                             ScimClientProviderConfig scimClientConfig,
                             ResourceTypeWithCustomMappings groupResourceType)
  {
    // The realm id is taken from the wrapper so the realm can be looked up again in whatever
    // session later runs the task.
    super(groupWrapper.getRealmId(),
          timerProvider,
          scimClientConfig,
          groupResourceType,
          String.format("create-group-%s(%s)[%s]",
                        groupWrapper.getName(),
                        groupWrapper.getId(),
                        scimClientConfig.getId()),
          null);
    // Only the wrapper is kept, not a session-bound model, because every method gets a fresh
    // session and re-binds the group to it.
    this.groupWrapper = groupWrapper;
  }

  /**
   * synchronizes the group with the remote SCIM provider
   *
   * @param keycloakSession the database session
   * @return the result of the synchronization
   */
  @Override
  public ScimSynchroResult synchronize(KeycloakSession keycloakSession)
  {
    // A new synchronizer is created on each call because it is bound to the session passed in.
    GroupSynchronizer groupSynchronizer = new GroupSynchronizer(keycloakSession, scimClientConfig);
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    // The group is fetched through the wrapper as a model bound to this session, instead of
    // reusing an object from the session that created the task.
    GroupModel groupModel = groupWrapper.getSessionMergedObjectModel(keycloakSession);
    return groupSynchronizer.synchronizeGroup(realmModel, groupModel);
  }

  /**
   * called when the timer stops this task. Removes the stored remote operation of this group
   *
   * @param keycloakSession a fresh database session
   */
  @Override
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    // Uses a fresh session's entity manager; executeUpdate is a JPA bulk statement and needs an
    // active transaction in that session.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // The match is on the triple realm, remote provider and resource id. Every matching row is
    // removed, and no match simply deletes nothing.
    String deleteQuery = "delete from ScimRemoteOperationEntity SRO\n"
                         + " where SRO.realmId = :realmId\n"
                         + "   and SRO.scimRemoteProviderId = :remoteProviderId\n"
                         + "   and SRO.resourceId =  :resourceId\n";
    // The resource id is the local group id from the wrapper, the same id the remote-operation
    // rows were stored under.
    entityManager.createQuery(deleteQuery)
                 .setParameter("realmId", getRealmId())
                 .setParameter("remoteProviderId", scimClientConfig.getId())
                 .setParameter("resourceId", groupWrapper.getId())
                 .executeUpdate();
  }

  /**
   * this will create a single Group resource without defining any assignment to any other group as
   * child element
   */
  private ScimSynchroResult createGroupSimple(KeycloakSession keycloakSession)
  {
    // Creates only the group itself with a single POST, then leaves the response handling to
    // handleScimGroupResponse.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(resourceTypeWithMappings,
                                                                              Collections.emptyList(),
                                                                              Collections.emptyList(),
                                                                              null);
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    GroupModel groupModel = groupWrapper.getSessionMergedObjectModel(keycloakSession);
    // The local group is converted with the resource type's custom mappings.
    Group groupToCreate = converter.toScimModel(groupModel);
    // "meta" is removed because in SCIM it is read-only and assigned by the service provider, not
    // sent by the client.
    groupToCreate.remove("meta");
    // Members are resolved to remote ids according to the configured strategy before sending.
    addGroupMembers(keycloakSession, groupToCreate); // adds all group members to this group
    // create the client from the remote provider information
    ScimRemoteProviderEntity remoteProvider = scimClientConfig.getRemoteProvider();
    // The configured provider entity is merged to get a managed instance to build the client from.
    // It is then detached, so later changes to it are not written back.
    ScimRemoteProviderEntity remoteProviderProxy = entityManager.merge(remoteProvider);
    ScimRequestBuilder scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(remoteProviderProxy);
    entityManager.detach(remoteProviderProxy);
    // create the group on the remote SCIM provider
    groupToCreate.setExternalId(groupModel.getId()); // set the external id always to the local id
    // send the local id only if configured
    if ( !remoteProvider.isSendLocalIdInRequest() )
    {
      // The local id is dropped unless the provider is configured to receive it.
      groupToCreate.setId(null);
    }
    // This runs after the local-id check and so overrides it. The external id was just set to the
    // local group id, so with this flag on the id sent is always the local id, whatever
    // isSendLocalIdInRequest says.
    if ( remoteProvider.isSendExternalIdAsIdInRequest() )
    {
      groupToCreate.setId(groupToCreate.getExternalId().orElse(null));
    }
    // POST to the resource type's endpoint. The created resource in the response carries the
    // remote id.
    ServerResponse<Group> response = scimRequestBuilder.create(Group.class,
                                                               resourceTypeWithMappings.getResourceType().getEndpoint())
                                                       .setResource(groupToCreate)
                                                       .sendRequest();
    // Success, stored external id, cache update and retry decision are all handled in one place.
    return handleScimGroupResponse(keycloakSession, response, realmModel, groupModel);
  }

  /**
   * creates the group and adds this group as member to an existing group at the remote SCIM
   * provider
   */
  private ScimSynchroResult createGroupAndUpdateParentWithBulk(KeycloakSession keycloakSession)
  {
    // Sends one SCIM bulk request holding two operations: the POST of the new group and an update
    // of its parent that adds the new group as a member.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(resourceTypeWithMappings,
                                                                              Collections.emptyList(),
                                                                              Collections.emptyList(),
                                                                              null);
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    GroupModel groupModel = groupWrapper.getSessionMergedObjectModel(keycloakSession);
    Group groupToCreate = converter.toScimModel(groupModel);
    groupToCreate.remove("meta");
    addGroupMembers(keycloakSession, groupToCreate); // adds all group members to this group
    // create the client from the remote provider information
    ScimRemoteProviderEntity remoteProviderProxy = entityManager.merge(scimClientConfig.getRemoteProvider());
    ScimRequestBuilder scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(remoteProviderProxy);
    entityManager.detach(remoteProviderProxy);
    // The bulk id ties both operations together. The parent update refers to the new group as
    // "bulkId:1", and the response is searched by it, so it must equal the literal passed to
    // bulkId() below.
    String createBulkId = "1";
    // The local id is removed unless configured to be sent; no external-id substitution is applied
    // in this path.
    if ( !scimClientConfig.isSendLocalIdInRequest() )
    {
      groupToCreate.setId(null);
    }
    // failOnErrors(0) is passed to the server, and the POST carries bulkId "1". next() closes this
    // operation so the parent update can be appended as a second one.
    BulkBuilder bulkBuilder = scimRequestBuilder.bulk()
                                                .failOnErrors(0)
                                                .bulkRequestOperation(resourceTypeWithMappings.getResourceType()
                                                                                              .getEndpoint())
                                                .bulkId("1")
                                                .method(HttpMethod.POST)
                                                .data(groupToCreate)
                                                .next();
    // now lets create the bulk-update-operation that must update the parent group with this group
    // ID
    GroupEntity parentGroup = entityManager.find(GroupEntity.class, groupWrapper.getParentId());
    // The parent's remote id is read from the parent's stored external-id attribute for this
    // provider. It is needed because the parent operation is addressed by that id.
    String parentExternalId = getExternalGroupId(keycloakSession,
                                                 scimClientConfig.getId(),
                                                 parentGroup.getRealm(),
                                                 parentGroup.getId()).orElse(null);
    // Without a remote id for the parent, the update could not be addressed, so the task fails by
    // exception instead of sending a bulk request that only half works.
    if ( parentExternalId == null )
    {
      throw new IllegalStateException("Cannot synchronize for missing parent-externalId");
    }
    // A PATCH adds just the one member; without PATCH support, the parent is sent in full with PUT
    // and its complete member list.
    if ( scimClientConfig.isPatchSupported() )
    {
      addBulkUpdateParentByPatch(bulkBuilder, createBulkId, groupModel, parentExternalId);
    }
    else
    {
      addBulkUpdateParentByResourceUpdate(keycloakSession, bulkBuilder, createBulkId, groupModel, parentExternalId);
    }
    // Success here is the HTTP response's success flag for the whole bulk request.
    ServerResponse<BulkResponse> response = bulkBuilder.sendRequest();
    boolean synchronizationSuccessful = response.isSuccess();
    boolean shouldRetry;
    if ( synchronizationSuccessful )
    {
      log.info("Successfully created group '{}' at remote SCIM provider '{}{}'",
               groupModel.getName(),
               scimClientConfig.getBaseUrl(),
               resourceTypeWithMappings.getResourceType().getEndpoint());
      BulkResponse bulkResponse = response.getResource();
      // The create result is found by its bulk id. If the server does not echo bulk ids, any POST
      // operation is taken instead, and get() throws NoSuchElementException when no POST result is
      // present.
      BulkResponseOperation createResponse = bulkResponse.getByBulkId(createBulkId)
                                                         .orElseGet(() -> bulkResponse.getBulkResponseOperations()
                                                                                      .stream()
                                                                                      .filter(op -> HttpMethod.POST.equals(op.getMethod()))
                                                                                      .findAny()
                                                                                      .get());
      // The remote id of the new group comes from the create operation's result and throws if the
      // server left it out.
      String externalId = createResponse.getResourceId().get();
      // The remote id is stored as an attribute of the local group for this provider, so later
      // updates and child groups can address it.
      addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, groupModel, externalId);
      // The flush writes the attribute to the database before the cache is updated from the group.
      entityManager.flush();
      shouldRetry = false;
      updateInfinispanCache(keycloakSession, realmModel, groupModel);
    }
    else
    {
      shouldRetry = handleErrorResponse(response);
    }
    // The third value of the result here is the parent's external id, not the new group's.
    return new ScimSynchroResult(synchronizationSuccessful, shouldRetry, parentExternalId, ResourceAssignment.GROUPS);
  }

  /**
   * The member value "bulkId:1" is a SCIM bulk reference that the server replaces with the id of
   * the group created earlier in the same request. The display name is the local group name.
   */
  private void addBulkUpdateParentByPatch(BulkBuilder bulkBuilder,
                                          String createBulkId,
                                          GroupModel groupToCreate,
                                          String parentExternalId)
  {
    PatchRequestOperation patchOperation = PatchRequestOperation.builder()
                                                                .op(PatchOp.ADD)
                                                                .path("members")
                                                                .valueNode(Member.builder()
                                                                                 .value(String.format("%s:%s",
                                                                                                      "bulkId",
                                                                                                      createBulkId))
                                                                                 .display(groupToCreate.getName())
                                                                                 .type("Group")
                                                                                 .build())
                                                                .build();
    PatchOpRequest patchOpRequest = PatchOpRequest.builder().operations(List.of(patchOperation)).build();
    // The PATCH targets the parent at endpoint/parentExternalId and is appended after the create,
    // so the bulk reference points to an operation that comes earlier.
    bulkBuilder.bulkRequestOperation(resourceTypeWithMappings.getResourceType().getEndpoint(), parentExternalId)
               .method(HttpMethod.PATCH)
               .data(patchOpRequest)
               .next();
  }

  /**
   * PUT replaces the whole parent resource, so its full member list is rebuilt from local data
   * before the new group's bulk reference is appended.
   */
  private void addBulkUpdateParentByResourceUpdate(KeycloakSession keycloakSession,
                                                   BulkBuilder bulkBuilder,
                                                   String createBulkId,
                                                   GroupModel groupModel,
                                                   String parentExternalId)
  {
    GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(resourceTypeWithMappings,
                                                                              Collections.emptyList(),
                                                                              Collections.emptyList(),
                                                                              null);
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    // The parent is loaded through the session's group provider by the child's parent id, in the
    // realm of this task.
    GroupModel parentGroup = keycloakSession.groups().getGroupById(realmModel, groupModel.getParentId());
    Group scimParentGroup = converter.toScimModel(parentGroup);
    // "meta" is dropped, as for the created group, since it is server-assigned.
    scimParentGroup.remove("meta");
    // The parent's existing members must be resolved here; otherwise the PUT would replace them
    // with only the new child.
    addGroupMembers(keycloakSession, scimParentGroup); // adds all group members to this group
    List<Member> members = scimParentGroup.getMembers();
    // Appends the new group as a member via the bulk reference "bulkId:1", e.g. with createBulkId
    // "1" the value is "bulkId:1".
    members.add(Member.builder()
                      .value(String.format("%s:%s", "bulkId", createBulkId))
                      .display(groupModel.getName())
                      .type("Group")
                      .build());
    scimParentGroup.setMembers(members);
    // The parent's local id is dropped unless the provider is configured to receive it.
    if ( !scimClientConfig.isSendLocalIdInRequest() )
    {
      scimParentGroup.setId(null);
    }
    // With this flag on, the id sent is the parent's remote id, overriding the removal above.
    if ( scimClientConfig.isSendExternalIdAsIdInRequest() )
    {
      scimParentGroup.setId(parentExternalId);
    }
    // The PUT is addressed by the parent's remote id and appended after the create operation.
    bulkBuilder.bulkRequestOperation(resourceTypeWithMappings.getResourceType().getEndpoint(), parentExternalId)
               .method(HttpMethod.PUT)
               .data(scimParentGroup)
               .next();
  }

  /**
   * creates the group and adds this group as member to an existing group at the remote SCIM
   * provider
   */
  private ScimSynchroResult createGroupAndUpdateParentSimple(KeycloakSession keycloakSession)
  {
    // Sends two separate requests in order: first the create of the group, then, only if it
    // succeeded, an update of the parent that adds the new group.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(resourceTypeWithMappings,
                                                                              Collections.emptyList(),
                                                                              Collections.emptyList(),
                                                                              null);
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    GroupModel groupModel = groupWrapper.getSessionMergedObjectModel(keycloakSession);
    Group groupToCreate = converter.toScimModel(groupModel);
    groupToCreate.remove("meta");
    addGroupMembers(keycloakSession, groupToCreate); // adds all group members to this group
    // create the client from the remote provider information
    ScimRemoteProviderEntity remoteProviderProxy = entityManager.merge(scimClientConfig.getRemoteProvider());
    ScimRequestBuilder scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(remoteProviderProxy);
    entityManager.detach(remoteProviderProxy);
    // create the group on the remote SCIM provider
    ServerResponse<Group> response = scimRequestBuilder.create(Group.class,
                                                               resourceTypeWithMappings.getResourceType().getEndpoint())
                                                       .setResource(groupToCreate)
                                                       .sendRequest();
    String parentExternalId;
    // The parent is only updated when the create succeeded, because it needs the id the server
    // assigned.
    if ( response.isSuccess() )
    {
      Group createdGroup = response.getResource();
      // The remote id is stored at once. If the parent update fails afterwards, the local group
      // still records that it exists remotely; get() throws if the response has no id.
      addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, groupModel, createdGroup.getId().get());
      GroupModel parentGroup = keycloakSession.groups().getGroupById(realmModel, groupModel.getParentId());
      // The parent's remote id is looked up for this provider and is null when the parent has none
      // stored.
      parentExternalId = getExternalGroupId(keycloakSession, scimClientConfig.getId(), parentGroup).orElse(null);
      // Now update the parent group to add the created group
      if ( scimClientConfig.isPatchSupported() )
      {
        // Adds the created group as a member of the parent by its server-assigned id. The display
        // name is taken from the response, and get() throws if it is missing.
        PatchRequestOperation patchOperation = PatchRequestOperation.builder()
                                                                    .op(PatchOp.ADD)
                                                                    .path("members")
                                                                    .valueNode(Member.builder()
                                                                                     .value(createdGroup.getId().get())
                                                                                     .display(createdGroup.getDisplayName()
                                                                                                          .get())
                                                                                     .type("Group")
                                                                                     .build())
                                                                    .build();
        PatchOpRequest patchOpRequest = PatchOpRequest.builder().operations(List.of(patchOperation)).build();
        // The response is replaced, so the final success flag and error handling below refer to
        // the parent update, not to the create.
        response = scimRequestBuilder.patch(Group.class,
                                            resourceTypeWithMappings.getResourceType().getEndpoint(),
                                            parentExternalId)
                                     .setPatchResource(patchOpRequest)
                                     .sendRequest();
      }
      else
      {
        // The parent is sent with PUT and whatever member list addGroupMembers resolves from local
        // data; nothing here appends the new group itself.
        Group scimParentGroup = converter.toScimModel(parentGroup);
        addGroupMembers(keycloakSession, scimParentGroup); // adds all group members to this group
        response = scimRequestBuilder.update(Group.class,
                                             resourceTypeWithMappings.getResourceType().getEndpoint(),
                                             parentExternalId)
                                     .setResource(scimParentGroup)
                                     .sendRequest();
      }
    }
    else
    {
      // If the create failed, no parent was looked at, so no parent id is reported.
      parentExternalId = null;
    }
    // Success is judged by the last request sent. For example, create 201 and then patch 404 gives
    // a failed result, with no retry since 404 is not a retry status, although the remote id is
    // already stored.
    boolean synchronizationSuccessful = response.isSuccess();
    boolean shouldRetry;
    if ( synchronizationSuccessful )
    {
      log.info("Successfully created group '{}' at remote SCIM provider '{}{}'",
               groupModel.getName(),
               scimClientConfig.getBaseUrl(),
               resourceTypeWithMappings.getResourceType().getEndpoint());
      // The flush writes the stored external-id attribute before the cache refresh.
      entityManager.flush();
      shouldRetry = false;
      updateInfinispanCache(keycloakSession, realmModel, groupModel);
    }
    else
    {
      shouldRetry = handleErrorResponse(response);
    }
    return new ScimSynchroResult(synchronizationSuccessful, shouldRetry, parentExternalId, ResourceAssignment.GROUPS);
  }

  /**
   * extract the external-id and adds the fetched external-id and persists the group
   */
  private ScimSynchroResult handleScimGroupResponse(KeycloakSession keycloakSession,
                                                    ServerResponse<Group> response,
                                                    RealmModel realmModel,
                                                    GroupModel groupModel)
  {
    // Turns a single create response into the task result and, on success, records the remote id
    // locally.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    boolean synchronizationSuccessful = response.isSuccess();
    String externalId;
    boolean shouldRetry;
    if ( synchronizationSuccessful )
    {
      log.info("Successfully created group '{}' at remote SCIM provider '{}{}'",
               groupModel.getName(),
               scimClientConfig.getBaseUrl(),
               resourceTypeWithMappings.getResourceType().getEndpoint());
      Group createdGroup = response.getResource();
      // The remote id is the id the server assigned in the created resource. get() throws if the
      // response carries none.
      externalId = createdGroup.getId().get();
      // The remote id is stored on the local group for this provider, so later update and delete
      // tasks can address the remote resource.
      addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, groupModel, externalId);
      // The flush persists the attribute before the cache is refreshed from the group.
      entityManager.flush();
      shouldRetry = false;
      updateInfinispanCache(keycloakSession, realmModel, groupModel);
    }
    else
    {
      externalId = null;
      shouldRetry = handleErrorResponse(response);
    }
    // The third value is the new group's remote id on success and null on failure.
    return new ScimSynchroResult(synchronizationSuccessful, shouldRetry, externalId, ResourceAssignment.GROUPS);

  }

  /**
   * logs any information about failed requests
   */
  private boolean handleErrorResponse(ServerResponse response)
  {
    // A parsed SCIM error is preferred for the log message; if there is none, the raw response
    // body is logged.
    ErrorResponse errorResponse = response.getErrorResponse();
    String errorMessage;
    if ( errorResponse == null )
    {
      errorMessage = response.getResponseBody();
    }
    else
    {
      errorMessage = errorResponse.toPrettyString();
    }
    // The failure is logged at info level, naming the group and the full endpoint URL.
    log.info("Failed to create group '{}' at remote SCIM provider '{}{}': {}",
             groupWrapper.getName(),
             scimClientConfig.getBaseUrl(),
             resourceTypeWithMappings.getResourceType().getEndpoint(),
             errorMessage);
    // Only these three statuses lead to a retry: 500, unauthorized and forbidden. For example, 409
    // or 503 returns false, because only the exact status 500 counts as a server error here.
    boolean shouldRetry = response.getHttpStatus() == 500 || response.getHttpStatus() == HttpStatus.UNAUTHORIZED
                          || response.getHttpStatus() == HttpStatus.FORBIDDEN;
    return shouldRetry;
  }

  /**
   * will add all group members to this group
   */
  private void addGroupMembers(KeycloakSession keycloakSession, Group groupToCreate)
  {
    // Fills the members of the given SCIM group in place, using one of three strategies chosen
    // from the client config.
    GroupConverterDatabaseToScim converter = new GroupConverterDatabaseToScim(resourceTypeWithMappings,
                                                                              Collections.emptyList(),
                                                                              Collections.emptyList(),
                                                                              null);
    // With a user storage provider in use, member ids are translated through the stored
    // external-id attributes rather than through filtering.
    if ( scimClientConfig.isUserStorageProviderInUse() )
    {
      // The realm comes from the session context, not from the task's realm id, so the context
      // realm must be set when this runs.
      RealmModel realmModel = keycloakSession.getContext().getRealm();
      // Maps a local user id to its remote id for this provider, or to null if none is stored.
      Function<String, String> idResolverUser = id -> getExternalUserId(keycloakSession,
                                                                        scimClientConfig.getId(),
                                                                        realmModel.getId(),
                                                                        id).orElse(null);
      // Maps a local group id to its remote id for this provider, or to null if none is stored.
      Function<String, String> idResolverGroup = id -> getExternalGroupId(keycloakSession,
                                                                          scimClientConfig.getId(),
                                                                          realmModel.getId(),
                                                                          id).orElse(null);
      converter.addMembersToGroups(keycloakSession, List.of(groupToCreate), idResolverUser, idResolverGroup);
    }
    else if ( TableListStrategy.USER_ENTITY.equals(scimClientConfig.getTableListStrategy()) )
    {
      // With the USER_ENTITY table strategy, members are chosen by ScimClientGroupMemberFiltering
      // with the resource type's remote filtering.
      RemoteResourceFiltering groupFiltering = resourceTypeWithMappings.getRemoteResourceFiltering();
      converter.addMembersToGroups(new ScimClientGroupMemberFiltering(keycloakSession, groupFiltering),
                                   Collections.singletonList(groupToCreate));
    }
    else
    {
      // Any other strategy uses ScimClientFederatedGroupFiltering with the same remote filtering.
      RemoteResourceFiltering groupFiltering = resourceTypeWithMappings.getRemoteResourceFiltering();
      converter.addMembersToGroups(new ScimClientFederatedGroupFiltering(keycloakSession, groupFiltering),
                                   Collections.singletonList(groupToCreate));
    }
  }

}
