/*
 * Sends the latest state of one changed user to a remote SCIM provider as a timer-run task.
 * synchronize first loads this user's pending remote operations for the realm and provider into a
 * field. It then asks getUserUpdateHandler for an updater chosen by the configured update strategy
 * and lets it send the request. A missing external id turns the update into a user creation, and
 * an ignorable update yields a result that asks for no retry. doOnTimerStop later deletes the
 * pending operations that synchronize loaded, so it has an effect only after synchronize has set
 * that field.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.resources.User;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.UserSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.AbstractScimSynchroTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ResourceUpdater;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.MissingExternalIdException;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.timer.TimerProvider;

/**
 * Updates a user at a remote SCIM-provider by using the update-strategy configured at the resource-type mappings
 */
@Slf4j
public class ScimUpdateUserTask extends AbstractScimSynchroTask implements ScimClientTask
{

  /**
   * the user that was updated and will be synchronized
   */
  private final SynchronizerUserWrapper updatedUserWrapper;

  /**
   * in a patch-request there will be multiple remote-operations that will be all handled at the same time
   */
  private List<ScimRemoteOperationEntity> remoteOperations;

  /**
   * Builds the task name from the user name, the user id and the provider id, so user 'alice' with
   * id 'u1' on provider 'p1' gives 'update-user-alice(u1)[p1]'; the realm id is taken from the
   * wrapper itself.
   */
  public ScimUpdateUserTask(SynchronizerUserWrapper updatedUserWrapper,
                            TimerProvider timerProvider,
                            ScimClientProviderConfig scimClientConfig,
                            ResourceTypeWithCustomMappings resourceTypePair,
                            Consumer<KeycloakSession> onTimerStop)
  {
    super(updatedUserWrapper.getRealmId(),
          timerProvider,
          scimClientConfig,
          resourceTypePair,
          String.format("update-user-%s(%s)[%s]",
                        updatedUserWrapper.getName(),
                        updatedUserWrapper.getId(),
                        scimClientConfig.getId()),
          onTimerStop);
    this.updatedUserWrapper = updatedUserWrapper;
  }

  @Override
  public ScimSynchroResult synchronize(KeycloakSession keycloakSession)
  {
    // The operations are collected before the updater is built, because getUserUpdateHandler hands
    // this field to both patch updaters and doOnTimerStop deletes by the resource ids it holds.
    this.remoteOperations = getRemoteOperations(keycloakSession, getRealmId(), scimClientConfig.getId(),
                                                updatedUserWrapper.getId()).toList();
    log.info("Starting update of user '{}' at remote SCIM provider '{}'", updatedUserWrapper.getName(),
             scimClientConfig.getBaseUrl());

    // The strategy and the naming rule come from the resource-type mappings and are passed
    // unchanged to getUserUpdateHandler.
    final ScimClientUpdateStrategy updateStrategy = resourceTypeWithMappings.getUpdateStrategy();
    final AttributeNameMappingStrategyType attributeNamingStrategy = resourceTypeWithMappings.getAttributeNamingStrategy();
    final ResourceUpdater resourceUpdater;
    final ServerResponse<User> response;
    try
    {
      // generate the user update-handler used for updating
      resourceUpdater = getUserUpdateHandler(keycloakSession, updateStrategy, attributeNamingStrategy);
      // The result is cast to a User response, so every updater built by getUserUpdateHandler has
      // to return one for user resources.
      response = (ServerResponse<User>)resourceUpdater.synchronizeResource(scimClientConfig, resourceTypeWithMappings);
    }
    catch (MissingExternalIdException e)
    {
      // Without a stored external id the remote user cannot be addressed, so the task creates it
      // instead and returns that result directly, skipping the status evaluation below.
      log.debug("Missing externalId for user '{}' trying to create user", updatedUserWrapper.getName());
      // delegate update to user-creation-request
      UserSynchronizer userSynchronizer = new UserSynchronizer(keycloakSession, scimClientConfig, resourceTypeWithMappings);
      // The realm is looked up by the base-class realm id so that the current user model can be
      // loaded for the creation request.
      RealmModel realm = keycloakSession.realms().getRealm(realmId);
      UserModel userModel = getUserById(keycloakSession, scimClientConfig, realm, updatedUserWrapper.getId());
      return userSynchronizer.synchronizeUser(realm, userModel);
    }
    catch (IgnorableUpdateOperationException e)
    {
      log.debug("Ignoring user-update-request for no SCIM-applicable update-operation was found.", e);
      // No SCIM-relevant change was found: the result is neither a success nor a retry and carries
      // no external id, so nothing is sent again.
      return new ScimSynchroResult(false, false, null, ResourceAssignment.USERS);
    }

    final boolean isSuccess = response.isSuccess();
    final boolean shouldRetry;
    if (isSuccess)
    {
      log.info("Successfully updated user '{}' at remote SCIM provider '{}{}'. Response status: {}",
               updatedUserWrapper.getName(), scimClientConfig.getBaseUrl(),
               resourceTypeWithMappings.getResourceType().getEndpoint(), response.getHttpStatus());
      shouldRetry = false;
    }
    else
    {
      ErrorResponse errorResponse = response.getErrorResponse();
      // The parsed SCIM error is logged pretty-printed when there is one; otherwise the raw
      // response body is logged.
      final String responseBody = errorResponse == null ? response.getResponseBody() : errorResponse.toPrettyString();
      log.info("Failed to update user '{}' at remote SCIM provider '{}{}':\nstatus:{}\nresponse body: {}",
               updatedUserWrapper.getName(), scimClientConfig.getBaseUrl(),
               resourceTypeWithMappings.getResourceType().getEndpoint(), response.getHttpStatus(), responseBody);
      // Only 500, 401 and 403 request a retry; a 404 or 400, for example, gives shouldRetry false,
      // and a successful response never retries.
      shouldRetry = response.getHttpStatus() == 500
                    || response.getHttpStatus() == 401
                    || response.getHttpStatus() == 403;
    }
    // The external id in the result comes from the updater, which was built with the id that
    // getUserUpdateHandler looked up.
    return new ScimSynchroResult(isSuccess, shouldRetry, resourceUpdater.getExternalId(), ResourceAssignment.USERS);
  }

  /**
   * This method will determine how to generate the {@link ResourceUpdater}-instance used for updating a user
   *
   * @param keycloakSession the session
   * @param updateStrategy the strategy that determines what kind of resource-updater to generate
   * @param attributeNamingStrategy the mapping-strategy of attribute-names that determines if certain attributes with
   *          keycloak-specific names should be mapped to SCIM-specific attribute-names
   * @return the resource-updater that will be used for update-operations
   */
  protected ResourceUpdater getUserUpdateHandler(KeycloakSession keycloakSession,
                                                 ScimClientUpdateStrategy updateStrategy,
                                                 AttributeNameMappingStrategyType attributeNamingStrategy) throws MissingExternalIdException
  {
    log.debug("Updating user with '{}' update-strategy and using '{}' attribute-naming-strategy", updateStrategy,
              attributeNamingStrategy);
    // The id the remote provider assigned to this user is looked up by provider, realm and user
    // id; an empty result becomes null and ends in the exception that synchronize turns into a
    // creation.
    String externalId = getExternalUserId(keycloakSession, scimClientConfig.getId(), updatedUserWrapper.getRealmId(),
                                          updatedUserWrapper.getId()).orElse(null);
    if (externalId == null)
    {
      throw new MissingExternalIdException("Resource is missing an 'externalId' attribute");
    }
    final ResourceUpdater resourceUpdater;
    // FULL_UPDATE and PATCH_RESOURCE are matched explicitly, and any other value, null included,
    // falls through to the path-operations patch; the full update is the only updater that gets
    // neither the remote operations nor the naming strategy.
    if (ScimClientUpdateStrategy.FULL_UPDATE.equals(updateStrategy))
    {
      // full-update
      resourceUpdater = new FullUserUpdate(keycloakSession,
                                           scimClientConfig,
                                           updatedUserWrapper,
                                           externalId);
    }
    else if (ScimClientUpdateStrategy.PATCH_RESOURCE.equals(updateStrategy))
    {
      // send a patch-request with the complete resource inserted as replace-value operation
      resourceUpdater = new PatchUserAsResourceUpdate(keycloakSession,
                                                      scimClientConfig,
                                                      updatedUserWrapper,
                                                      externalId,
                                                      remoteOperations,
                                                      attributeNamingStrategy);
    }
    else
    {
      // send a patch-request with attributes that are wrapped into separate individual update-operations
      resourceUpdater = new PatchUserPathOpsUpdate(keycloakSession,
                                                   scimClientConfig,
                                                   updatedUserWrapper,
                                                   externalId,
                                                   remoteOperations,
                                                   attributeNamingStrategy);
    }
    return resourceUpdater;
  }

  /**
   * deletes the remote operations that were handled by this task from the database
   */
  @Override
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    // Returns early when synchronize never ran and the field is still null, or when it found no
    // pending operations, so no delete query with an empty id list is run.
    if (remoteOperations == null || remoteOperations.isEmpty())
    {
      return;
    }
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // Only the resource ids are kept, because the delete below matches rows by resource id and not
    // by operation.
    List<String> resourceIds = remoteOperations.stream().map(ScimRemoteOperationEntity::getResourceId).toList();

    // The entity name is taken from the simple class name, so the query follows a rename of the
    // entity class. Every stored operation for those resource ids in this realm and provider is
    // removed.
    String jpql = """
                  delete from %s SRO
                   where SRO.realmId = :realmId
                     and SRO.scimRemoteProviderId = :remoteProviderId
                     and SRO.resourceId in (:resourceIdList)
                  """.formatted(ScimRemoteOperationEntity.class.getSimpleName());
    // executeUpdate runs a JPA bulk delete straight in the database, so it does not go through
    // entities already loaded in the persistence context.
    entityManager.createQuery(jpql)
                 .setParameter("realmId", getRealmId())
                 .setParameter("remoteProviderId", scimClientConfig.getId())
                 .setParameter("resourceIdList", resourceIds)
                 .executeUpdate();

  }

}
