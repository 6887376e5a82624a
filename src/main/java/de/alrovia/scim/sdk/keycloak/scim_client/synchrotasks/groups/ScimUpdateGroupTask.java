package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.helper.InfinispanCacheHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.GroupSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.UserSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.AbstractScimSynchroTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ResourceUpdater;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.MissingExternalIdException;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.timer.TimerProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * timer task for updating groups. If any of the remote operations has no path, the group is synchronized by the
 * {@link GroupSynchronizer}, otherwise the update request is computed by the group-update-handler
 */
public class ScimUpdateGroupTask extends AbstractScimSynchroTask
  implements
    AttributeHelper,
    InfinispanCacheHelper,
    ScimClientTask,
    GroupUpdateHelper
{

  /**
   * the slf4j logger
   */
  private static final Logger log = LoggerFactory.getLogger(ScimUpdateGroupTask.class);

  /**
   * the updated group-wrapper
   */
  private final SynchronizerGroupUpdateWrapper groupWrapper;

  /**
   * holds all remote-update-operations that will be used to update the group
   */
  private List<ScimRemoteOperationEntity> remoteOperations;

  /**
   * The task name combines the group name, the group id and the client config id, so two providers
   * updating the same group get distinct tasks, for example "update-group-admins(abc)[p1]".
   */
  public ScimUpdateGroupTask(TimerProvider timerProvider,
                             ScimClientProviderConfig scimClientConfig,
                             ResourceTypeWithCustomMappings groupResourceTypePair,
                             SynchronizerGroupUpdateWrapper groupWrapper,
                             Consumer<KeycloakSession> onTimerStop)
  {
    super(groupWrapper.getRealmId(), timerProvider, scimClientConfig, groupResourceTypePair, String.format(
      "update-group-%s" + "(%s)[%s]",
      groupWrapper.getName(),
      groupWrapper.getId(),
      scimClientConfig.getId()
    ), onTimerStop);
    this.groupWrapper = groupWrapper;
  }

  @Override
  public ScimSynchroResult synchronize(KeycloakSession keycloakSession)
  {

    // all remote operations that have no path will be stored in this list
    List<ScimRemoteOperationEntity> operationsWithoutPath = new ArrayList<>();
    // search for the update operations that have to be executed
    Stream<ScimRemoteOperationEntity> remoteOperationsStream = this.getRemoteOperations(keycloakSession,
                                                                                        getRealmId(),
                                                                                        scimClientConfig.getId(),
                                                                                        groupWrapper.getId())
                                                                   .peek(remoteOperation -> {
                                                                     // This runs for every operation before the list is
                                                                     // materialized, so unresolved external id references
                                                                     // are replaced before any request is built, and
                                                                     // missing remote resources may be created first.
                                                                     handleMissingExternalId(keycloakSession,
                                                                                             remoteOperation);
                                                                     // A blank or null path means the operation cannot be
                                                                     // expressed as a path-based patch, so it is
                                                                     // collected to force a full synchronization below.
                                                                     if (StringUtils.isBlank(remoteOperation.getPath()))
                                                                     {
                                                                       operationsWithoutPath.add(remoteOperation);
                                                                     }
                                                                   });
    // The peek actions only run here, when the stream is consumed; operationsWithoutPath is empty
    // until this line has executed.
    this.remoteOperations = remoteOperationsStream.toList();

    // operations without path cannot be handled by a patch-request so the whole group is synchronized instead
    if (!operationsWithoutPath.isEmpty())
    {
      // The whole group is pushed instead of a patch, and remoteOperations is still set so
      // doOnTimerStop deletes them afterwards.
      return useGroupSynchronizer(keycloakSession);
    }

    log.info("Starting update of group '{}' at remote SCIM provider '{}' with '{}' update operations",
             groupWrapper.getName(),
             scimClientConfig.getBaseUrl(),
             remoteOperations.size());

    ServerResponse<Group> response;
    ResourceUpdater resourceUpdater;
    try
    {
      // gets the current synchronizer
      resourceUpdater = getGroupUpdateHandler(keycloakSession,
                                              realmId,
                                              groupWrapper,
                                              scimClientConfig,
                                              resourceTypeWithMappings,
                                              remoteOperations);
      // sends the computed update request to the remote provider
      response = (ServerResponse<Group>)resourceUpdater.synchronizeResource(scimClientConfig,
                                                                            resourceTypeWithMappings);
    }
    catch (MissingExternalIdException e) //NOSONAR
    {
      // Without a known external id no patch can be addressed, so the group is synchronized
      // completely, which may also create it remotely.
      return useGroupSynchronizer(keycloakSession);
    }
    catch (IgnorableUpdateOperationException e)
    {
      log.debug("Ignoring group-update-request for no SCIM-applicable update-operation was found.", e);
      // Nothing applicable was sent, so the result is neither a success nor a retry candidate and
      // carries no external id.
      return new ScimSynchroResult(false, false, null, ResourceAssignment.GROUPS);
    }
    // if the request is a success we do not need to retry
    boolean isSuccess = response.isSuccess();
    boolean shouldRetry;
    if (isSuccess)
    {
      log.info("Successfully updated group '{}' at remote SCIM provider '{}{}'",
               groupWrapper.getName(),
               scimClientConfig.getBaseUrl(),
               resourceTypeWithMappings.getResourceType().getEndpoint());
      // Update was successful, we do not need to retry
      shouldRetry = false;
    }
    else
    {
      ErrorResponse errorResponse = response.getErrorResponse();
      if (errorResponse == null)
      {
        log.info("Failed to update group '{}' at remote SCIM provider '{}{}': {}",
                 groupWrapper.getName(),
                 scimClientConfig.getBaseUrl(),
                 resourceTypeWithMappings.getResourceType().getEndpoint(),
                 response.getResponseBody());
      }
      else
      {
        log.info("Failed to update group '{}' at remote SCIM provider '{}{}': {}",
                 groupWrapper.getName(),
                 scimClientConfig.getBaseUrl(),
                 resourceTypeWithMappings.getResourceType().getEndpoint(),
                 errorResponse.toPrettyString());
      }
      // if a retry can solve this error
      shouldRetry = response.getHttpStatus() == 500 || response.getHttpStatus() == 401
                    || response.getHttpStatus() == 403;
    }
    // The external id comes from the updater, so it is the id the request was addressed to, also
    // on failure.
    return new ScimSynchroResult(isSuccess, shouldRetry, resourceUpdater.getExternalId(), ResourceAssignment.GROUPS);
  }

  /**
   * synchronizes the whole group with the {@link GroupSynchronizer}
   */
  private ScimSynchroResult useGroupSynchronizer(KeycloakSession keycloakSession)
  {
    // The group is reloaded from the session so the synchronizer sees the current state and not
    // the wrapper's snapshot.
    RealmModel realm = keycloakSession.realms().getRealm(realmId);
    GroupModel group = keycloakSession.groups().getGroupById(realm, groupWrapper.getId());
    GroupSynchronizer groupSynchronizer = new GroupSynchronizer(keycloakSession, scimClientConfig);
    return groupSynchronizer.synchronizeGroup(realm, group);
  }

  /**
   * if a remote operation has been added and the new value refers to a external id that has not been synchronized before
   * we will synchronize the missing resource first and then update this remote operation with the external id of the
   * synchronized object
   *
   * @param keycloakSession the current keycloak session
   * @param remoteOperation the remote operation that may hold an external id ref
   */
  private void handleMissingExternalId(KeycloakSession keycloakSession, ScimRemoteOperationEntity remoteOperation)
  {
    if (remoteOperation.getValue() == null)
    {
      return;
    }
    Matcher matcher = EXTERNAL_ID_REF_PATTERN.matcher(remoteOperation.getValue());
    // A value is only rewritten if the operation is flagged as holding a reference and the pattern
    // actually matches; the flag alone is not enough.
    final boolean isUnresolvedExternalId = remoteOperation.isWithExternalIdRef() && matcher.find();
    if (!isUnresolvedExternalId)
    {
      return;
    }

    // Group 1 must be the name of a ResourceAssignment constant, otherwise valueOf throws
    // IllegalArgumentException and the whole task fails.
    String resourceAssignmentString = matcher.group(1);
    String resourceId = matcher.group(2);
    ResourceAssignment resourceAssignment = ResourceAssignment.valueOf(resourceAssignmentString);
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    if (resourceAssignment.equals(ResourceAssignment.USERS))
    {
      ResourceTypeWithCustomMappings userResourceTypeMappings = scimClientConfig.getResourceTypeMapping(resourceAssignment)
                                                                                .orElse(null);
      // synchronize the user for which no external id has been found
      UserSynchronizer userSynchronizer = new UserSynchronizer(keycloakSession, scimClientConfig, userResourceTypeMappings);
      RealmModel realm = keycloakSession.realms().getRealm(realmId);
      UserModel userToSynchronize = getUserById(keycloakSession, scimClientConfig, realm, resourceId);
      userSynchronizer.synchronizeUser(realm, userToSynchronize);
      // after this synchronization was successful we should have an external id that can be used in this remote operation request
      String userExternalId = getExternalUserId(keycloakSession, scimClientConfig.getId(), userToSynchronize).orElse(
        null);
      // If the user sync did not produce an external id, the reference is replaced with a null
      // value, so the operation may still reference nothing usable.
      remoteOperation.setValue(userExternalId == null ? null : matcher.replaceFirst(userExternalId));
    }
    else
    {
      // a group has been added as member that was not present at the remote SCIM server.
      // we need to search for the missing group and create it at the SCIM server
      GroupEntity groupToSynchronize = entityManager.find(GroupEntity.class, resourceId);
      // This local variable shadows the field groupWrapper; the field still refers to the group
      // being updated.
      SynchronizerGroupUpdateWrapper groupWrapper = new SynchronizerGroupUpdateWrapper(groupToSynchronize);
      ScimCreateGroupTask createGroupTask = new ScimCreateGroupTask(groupWrapper,
                                                                    timerProvider,
                                                                    scimClientConfig,
                                                                    scimClientConfig.getResourceTypeMapping(
                                                                                      resourceAssignment)
                                                                                    .orElse(null));
      // after the creation an external id for this group must be present in the scim mapping table
      createGroupTask.synchronize(keycloakSession);
      String groupExternalId = getExternalGroupId(keycloakSession, scimClientConfig.getId(), realmId, resourceId).orElse(
        null);
      // replaceFirst only swaps the first reference; a value holding several references keeps the
      // others unresolved.
      remoteOperation.setValue(groupExternalId == null ? null : matcher.replaceFirst(groupExternalId));
    }
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   * when the timer stops all remote operations that could be retrieved are deleted regardless if the update operation
   * was successful or if an error has occurred
   */
  @Override
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    // Nothing was loaded if synchronize never ran or found no operations, so there is nothing to
    // delete.
    if (remoteOperations == null || remoteOperations.isEmpty())
    {
      return;
    }
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    final List<String> resourceIds = remoteOperations.stream()
                                                     .map(ScimRemoteOperationEntity::getResourceId)
                                                     .toList();
    // All operations of the affected resources for this realm and provider are deleted, including
    // ones stored after this task read its list.
    String jpql = """
                  delete from ScimRemoteOperationEntity SRO
                   where SRO.realmId = :realmId
                     and SRO.scimRemoteProviderId = :remoteProviderId
                     and SRO.resourceId in (:resourceIdList)
                  """;
    entityManager.createQuery(jpql)
                 .setParameter("realmId", getRealmId())
                 .setParameter("remoteProviderId", scimClientConfig.getId())
                 .setParameter("resourceIdList", resourceIds)
                 .executeUpdate();
  }

}
