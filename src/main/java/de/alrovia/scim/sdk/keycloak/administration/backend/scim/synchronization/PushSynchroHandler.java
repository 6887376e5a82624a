package de.alrovia.scim.sdk.keycloak.administration.backend.scim.synchronization;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.SynchroOperationType;
import de.alrovia.scim.sdk.keycloak.custom.resources.ScimKeycloakUser;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteSynchroResource;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteSynchroResource.ResourceCounts;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.push.AbstractPushRealmSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.push.GroupPushSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.push.UserPushSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.server.schemas.ResourceType;
import de.alrovia.scim.sdk.server.utils.RequestUtils;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.RealmAdapter;
import org.keycloak.models.jpa.entities.RealmEntity;

/**
 * This handler contains the logic for push synchronizations.<br>
 * <br>
 * This handler expects a {@link KeycloakSession} and an {@link EntityManager}
 */
@Slf4j
@RequiredArgsConstructor
public class PushSynchroHandler
{

  /**
   * the fixed maximum amount for resources that can be synchronized during one synchronization request
   */
  public static final int MAX_RESOURCE_COUNT_PER_ROUND = 500;

  /**
   * the current keycloak session
   */
  private final KeycloakSession keycloakSession;

  /**
   * used to load the remote provider entity and its realm
   */
  private final EntityManager entityManager;

  /**
   * contains all information on the remote SCIM endpoint to which all resources should be transferred
   */
  private final ScimClientProviderConfig scimClientConfig;

  /**
   * this method contains the logic for the push-synchronization. It receives a semi-filled {@link RemoteSynchroResource}
   * object from the administration GUI, identifies the {@link ResourceType} that is selected, and executes the
   * synchronization logic based on which is the case.
   * 
   * @param remoteSynchroResource the {@link RemoteSynchroResource} containing the required information for the
   *          synchronization
   * @return the {@link RemoteSynchroResource} now filled with the final status of the synchronization
   */
  public RemoteSynchroResource synchronize(RemoteSynchroResource remoteSynchroResource)
  {
    // the id is read without a check, so a request without an id fails here with an exception from
    // the empty Optional
    final String remoteProviderId = remoteSynchroResource.getId().get();
    final ScimRemoteProviderEntity remoteProviderEntity = entityManager.find(ScimRemoteProviderEntity.class,
                                                                            remoteProviderId);
    // an unknown provider id is rejected before any realm or session state is touched
    if (remoteProviderEntity == null)
    {
      throw new BadRequestException(String.format("Unknown remoteProviderId '%s'", remoteProviderId));
    }

    // the realm mapping is merged so that the realm entity is managed by this entity manager
    // before the adapter wraps it
    final RealmEntity managedRealm = entityManager.merge(remoteProviderEntity.getRealmMapping());
    final RealmModel realmModel = new RealmAdapter(keycloakSession, entityManager, managedRealm);
    // the realm is set on the session context before any synchronizer is built, so everything
    // created afterwards works against the provider's realm
    keycloakSession.getContext().setRealm(realmModel);

    // any resource type other than users, including a missing one, is handled as a group
    // synchronization
    if (ResourceAssignment.USERS.equals(remoteSynchroResource.getResourceType()))
    {
      return handleUserSynchronization(remoteProviderEntity, remoteSynchroResource);
    }
    else
    {
      return handleGroupSynchronization(remoteProviderEntity, remoteSynchroResource);
    }
  }

  /**
   * the logic method for the user push-synchronization
   *
   * @param remoteProviderEntity the entity that contains the required information on the remote SCIM provider to which
   *          the synchronization will be made
   * @param remoteSynchroResource the request object from the administration GUI containing required information for the
   *          synchronization
   * @return the {@link RemoteSynchroResource} now filled with the final status of the synchronization
   */
  private RemoteSynchroResource handleUserSynchronization(ScimRemoteProviderEntity remoteProviderEntity,
                                                          RemoteSynchroResource remoteSynchroResource)
  {
    // the pretty string is only built when trace logging is active, because building it costs work
    // on every request
    if (log.isTraceEnabled())
    {
      log.trace("Got incoming synchronization request:\n{}", remoteSynchroResource.toPrettyString());
    }
    // this part is required to fill the start-index, count, resource type and so on. If one of these attributes have
    // not been provided by the administration GUI it must be provided here
    UserPushSynchronizer userPushSynchronizer = getUserPushSynchronizer(remoteSynchroResource.getMaxParallelRequests());
    // a local count already sent by the GUI is reused so that the local resources are not counted
    // again on every round; the synchronizer counts them only when none was given
    long localUserCount = remoteSynchroResource.getResourceCounts()
                                               .flatMap(ResourceCounts::getLocalResourceCount)
                                               .orElseGet(userPushSynchronizer::getLocalResourceCount);

    // a request without resource counts is never a count-only request
    final boolean isCountOnly = remoteSynchroResource.getResourceCounts()
                                                     .map(ResourceCounts::isGetCountsOnly)
                                                     .orElse(false);
    // count-only requests return before any start index or batch is computed and before any
    // resource is sent
    if (isCountOnly)
    {
      return getCountOnly(remoteProviderEntity,
                          remoteSynchroResource,
                          userPushSynchronizer,
                          ResourceAssignment.USERS,
                          AttributeNames.RFC7643.USER_NAME,
                          localUserCount);
    }

    // corrects the given start index to its effective value
    int startIndex = (int)RequestUtils.getEffectiveStartIndex(remoteSynchroResource.getStartIndex());
    // the batch size is capped at 500 per request; with no count given the cap is used, e.g. count
    // 2000 becomes 500 and count 20 stays 20
    int count = Math.min(remoteSynchroResource.getCount().orElse(Integer.MAX_VALUE), MAX_RESOURCE_COUNT_PER_ROUND);
    // userName is the default key for matching users on the remote side when the GUI names none
    String identifierAttributeName = remoteSynchroResource.getIdentifierAttribute().orElse(AttributeNames.RFC7643.USER_NAME);
    ResourceType resourceType = userPushSynchronizer.getResourceTypeWithCustomMappings().getResourceType();
    // get() throws if the named identifier attribute is not part of the resource type, so an
    // unknown attribute name stops the request here
    SchemaAttribute identifierAttribute = resourceType.getSchemaAttribute(identifierAttributeName).get();
    // users are always sorted by userName so that consecutive rounds page through the same stable
    // order
    SchemaAttribute sortingAttribute = resourceType.getSchemaAttribute(AttributeNames.RFC7643.USER_NAME).get();

    // just as statistic
    logSynchronizationParams(remoteSynchroResource, startIndex, count, resourceType, identifierAttributeName);

    // without a remote count from the GUI, 0 is reported here; unlike the count-only path, the
    // remote endpoint is not queried
    long remoteResourceCount = remoteSynchroResource.getResourceCounts()
                                                    .flatMap(ResourceCounts::getRemoteResourceCount)
                                                    .orElse(0L);

    ResourceCounts resourceCounts = ResourceCounts.builder()
                                                  .localResourceCount(localUserCount)
                                                  .remoteResourceCount(remoteResourceCount)
                                                  .build();

    // the response is a new object that is handed to the synchronizer, which fills in the results
    // of this round
    RemoteSynchroResource responseResource = RemoteSynchroResource.builder()
                                                                  .id(remoteProviderEntity.getId())
                                                                  .synchroStrategy(remoteSynchroResource.getSynchroStrategy())
                                                                  .operationTypes(remoteSynchroResource.getOperationTypes())
                                                                  .resourceCounts(resourceCounts)
                                                                  .count(count)
                                                                  .resourceType(remoteSynchroResource.getResourceType())

                                                                  .identifierAttribute(identifierAttributeName)
                                                                  .maxParallelRequests(remoteSynchroResource.getMaxParallelRequests())
                                                                  .meta(Meta.builder()
                                                                            .created(Instant.now())
                                                                            .lastModified(Instant.now())
                                                                            .build())
                                                                  .build();

    // only if not all users have been transmitted the logic continues
    if ((startIndex - 1) < localUserCount)
    {
      // the operation types are passed to both the selection of local users and the transfer
      // itself
      List<SynchroOperationType> operationTypes = remoteSynchroResource.getOperationTypes();
      // the start index is 1-based, so index 1 selects the first user in userName order
      List<ScimKeycloakUser> nextUsers = userPushSynchronizer.getNextLocalResources(operationTypes,
                                                                                    startIndex,
                                                                                    count,
                                                                                    sortingAttribute);

      userPushSynchronizer.synchronizeResources(operationTypes,
                                                nextUsers,
                                                remoteSynchroResource.getSynchroStrategy(),
                                                identifierAttribute,
                                                sortingAttribute,
                                                responseResource);

      // the start index moves on by the number of users actually selected, so the next request
      // resumes after this batch; e.g. start 1 with 500 users returns 501
      startIndex += nextUsers.size();
    }

    // once all users are done the start index is echoed back unchanged, which lets the GUI detect
    // the end
    responseResource.setStartIndex(startIndex);

    return responseResource;
  }

  /**
   * the logic method for the group push-synchronization
   *
   * @param remoteProviderEntity the entity that contains the required information on the remote SCIM provider to which
   *          the synchronization will be made
   * @param remoteSynchroResource the request object from the administration GUI containing required information for the
   *          synchronization
   * @return the {@link RemoteSynchroResource} now filled with the final status of the synchronization
   */
  private RemoteSynchroResource handleGroupSynchronization(ScimRemoteProviderEntity remoteProviderEntity,
                                                           RemoteSynchroResource remoteSynchroResource)
  {
    // as with users, the pretty string is only built when trace logging is active
    if (log.isTraceEnabled())
    {
      log.trace("Got incoming synchronization request:\n{}", remoteSynchroResource.toPrettyString());
    }
    // unlike the user synchronizer, the group synchronizer also receives the operation types when
    // it is created
    GroupPushSynchronizer groupPushSynchronizer = getGroupPushSynchronizer(remoteSynchroResource.getOperationTypes(),
                                                                           remoteSynchroResource.getMaxParallelRequests());
    // a local group count sent by the GUI is reused; groups are only counted when none was given
    long localGroupCount = remoteSynchroResource.getResourceCounts()
                                                .flatMap(ResourceCounts::getLocalResourceCount)
                                                .orElseGet(groupPushSynchronizer::getLocalResourceCount);

    final boolean isCountOnly = remoteSynchroResource.getResourceCounts()
                                                     .map(ResourceCounts::isGetCountsOnly)
                                                     .orElse(false);
    if (isCountOnly)
    {
      // displayName is the default identifier for groups in the count-only answer
      return getCountOnly(remoteProviderEntity,
                          remoteSynchroResource,
                          groupPushSynchronizer,
                          ResourceAssignment.GROUPS,
                          AttributeNames.RFC7643.DISPLAY_NAME,
                          localGroupCount);
    }

    // corrects the given start index to its effective value
    int startIndex = (int)RequestUtils.getEffectiveStartIndex(remoteSynchroResource.getStartIndex());
    // the same cap of 500 resources per request applies to groups
    int count = Math.min(remoteSynchroResource.getCount().orElse(Integer.MAX_VALUE), MAX_RESOURCE_COUNT_PER_ROUND);
    // displayName is the default key for matching groups on the remote side when the GUI names
    // none
    String identifierAttributeName = remoteSynchroResource.getIdentifierAttribute().orElse(AttributeNames.RFC7643.DISPLAY_NAME);
    ResourceType resourceType = groupPushSynchronizer.getResourceTypeWithCustomMappings().getResourceType();
    // get() throws when the identifier attribute is not defined for the group resource type
    SchemaAttribute identifierAttribute = resourceType.getSchemaAttribute(identifierAttributeName).get();
    // groups are always sorted by displayName so that paging stays stable across rounds
    SchemaAttribute sortingAttribute = resourceType.getSchemaAttribute(AttributeNames.RFC7643.DISPLAY_NAME).get();

    // just as statistic
    logSynchronizationParams(remoteSynchroResource, startIndex, count, resourceType, identifierAttributeName);

    // the remote count is only passed through; 0 is used when the GUI sent none
    long remoteResourceCount = remoteSynchroResource.getResourceCounts()
                                                    .flatMap(ResourceCounts::getRemoteResourceCount)
                                                    .orElse(0L);

    ResourceCounts resourceCounts = ResourceCounts.builder()
                                                  .localResourceCount(localGroupCount)
                                                  .remoteResourceCount(remoteResourceCount)
                                                  .build();

    RemoteSynchroResource responseResource = RemoteSynchroResource.builder()
                                                                  .id(remoteProviderEntity.getId())
                                                                  .synchroStrategy(remoteSynchroResource.getSynchroStrategy())
                                                                  .operationTypes(remoteSynchroResource.getOperationTypes())
                                                                  .resourceCounts(resourceCounts)
                                                                  .count(count)
                                                                  .resourceType(remoteSynchroResource.getResourceType())
                                                                  .identifierAttribute(identifierAttributeName)
                                                                  .maxParallelRequests(remoteSynchroResource.getMaxParallelRequests())
                                                                  .meta(Meta.builder()
                                                                            .created(Instant.now())
                                                                            .lastModified(Instant.now())
                                                                            .build())
                                                                  .build();

    // only if not all groups have been transmitted the logic continues
    if ((startIndex - 1) < localGroupCount)
    {
      List<SynchroOperationType> operationTypes = remoteSynchroResource.getOperationTypes();
      List<Group> nextGroups = groupPushSynchronizer.getNextLocalResources(operationTypes,
                                                                           startIndex,
                                                                           count,
                                                                           sortingAttribute);

      groupPushSynchronizer.synchronizeResources(operationTypes,
                                                 nextGroups,
                                                 remoteSynchroResource.getSynchroStrategy(),
                                                 identifierAttribute,
                                                 sortingAttribute,
                                                 responseResource);

      // the next round starts right after the groups selected in this batch
      startIndex += nextGroups.size();
    }

    // after the last batch the unchanged start index tells the GUI that nothing is left
    responseResource.setStartIndex(startIndex);

    return responseResource;
  }

  /**
   * this method should retrieve the available counts as fast as possible
   */
  private RemoteSynchroResource getCountOnly(ScimRemoteProviderEntity remoteProviderEntity,
                                             RemoteSynchroResource remoteSynchroResource,
                                             AbstractPushRealmSynchronizer userPushSynchronizer,
                                             ResourceAssignment resourceAssignment,
                                             String defaultIdentifierAttribute,
                                             long localUserCount)
  {
    // the remote endpoint is only queried when the GUI did not already send a remote count
    long remoteResourceCount = remoteSynchroResource.getResourceCounts()
                                                    .flatMap(ResourceCounts::getRemoteResourceCount)
                                                    .orElseGet(userPushSynchronizer::getRemoteResourceCount);

    return RemoteSynchroResource.builder()
                                .id(remoteProviderEntity.getId())
                                .operationTypes(remoteSynchroResource.getOperationTypes())
                                .startIndex(remoteSynchroResource.getStartIndex())
                                .count(remoteSynchroResource.getCount().orElse(500))
                                .resourceType(resourceAssignment)
                                .identifierAttribute(remoteSynchroResource.getIdentifierAttribute()
                                                                          .orElse(defaultIdentifierAttribute))
                                .resourceCounts(ResourceCounts.builder()
                                                              .localResourceCount(localUserCount)
                                                              .remoteResourceCount(remoteResourceCount)
                                                              .build())
                                .maxParallelRequests(remoteSynchroResource.getMaxParallelRequests())
                                .meta(Meta.builder().created(Instant.now()).lastModified(Instant.now()).build())
                                .build();
  }

  /**
   * just a small helping method that prints out some information on the identified synchronization parameters
   *
   * @param remoteSynchroResource the source-object that was received from the administration GUI and contains all
   *          information for the requested synchronization
   * @param startIndex the first local resource that should be transmitted to the remote endpoint
   * @param count the maximum amount of resources that should be transmitted to the remote endpoint
   * @param resourceType the identified resource type that will be transmitted to the remote endpoint
   * @param identifierAttributeName the attribute that uniquely identifies the resource on the remote endpoint
   */
  private void logSynchronizationParams(RemoteSynchroResource remoteSynchroResource,
                                        int startIndex,
                                        int count,
                                        ResourceType resourceType,
                                        String identifierAttributeName)
  {
    // the parameters are only logged at debug level
    if (log.isDebugEnabled())
    {
      log.debug("Identified push-synchronization parameters:\n"
                + "startIndex: {}\n"
                + "count: {}\n"
                + "operationTypes: {}\n"
                + "resourceType: {}\n"
                + "identifierAttribute: {}",
                startIndex,
                count,
                remoteSynchroResource.getOperationTypes(),
                resourceType.getName(),
                identifierAttributeName);
    }
  }

  /**
   * returns the {@link UserPushSynchronizer} used for user synchronization
   */
  public UserPushSynchronizer getUserPushSynchronizer(Integer maxParallelRequests)
  {
    return new UserPushSynchronizer(keycloakSession, scimClientConfig, maxParallelRequests);
  }

  /**
   * returns the {@link GroupPushSynchronizer} used for group synchronization
   */
  public GroupPushSynchronizer getGroupPushSynchronizer(List<SynchroOperationType> operationTypes,
                                                        Integer maxParallelRequests)
  {
    return new GroupPushSynchronizer(keycloakSession, scimClientConfig, operationTypes, maxParallelRequests);
  }
}
