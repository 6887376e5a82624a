/*
 * Replays one queued remote operation for a user against a remote SCIM endpoint, with the task
 * tied to an organization. synchronize reads the operation type of the stored queue entry. CREATE
 * leads to creating or updating the remote user from freshly loaded local data. Any other type,
 * null included, deletes the remote user through a ScimDeleteUserTask used inline. The queue entry
 * comes in at construction and is removed in doOnTimerStop, while the caller's onTimerStop
 * callback is handed to the base task.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.UserSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.AbstractScimSynchroTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;

import jakarta.persistence.EntityManager;

import java.util.function.Consumer;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.timer.TimerProvider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ScimUpdateUserByOrganizationTask extends AbstractScimSynchroTask implements ScimClientTask
{

  /**
   * the wrapper for the db-user that has been entered into our queue table
   */
  private final SynchronizerUserWrapper updatedUserWrapper;

  /**
   * the original db-queue-entry
   */
  private final ScimRemoteOperationEntity remoteOperation;

  public ScimUpdateUserByOrganizationTask(SynchronizerUserWrapper updatedUserWrapper,
                                          String organizationId,
                                          TimerProvider timerProvider,
                                          ScimClientProviderConfig scimClientConfig,
                                          ResourceTypeWithCustomMappings resourceTypePair,
                                          ScimRemoteOperationEntity remoteOperation,
                                          Consumer<KeycloakSession> onTimerStop)
  {
    // The organization id appears only in the task name. For example, user u1, id 7, config c3 and
    // organization o9 give update-user-u1(7)[c3][o9].
    super(updatedUserWrapper.getRealmId(),
          timerProvider,
          scimClientConfig,
          resourceTypePair,
          String.format("update-user-%s(%s)[%s][%s]",
                        updatedUserWrapper.getName(),
                        updatedUserWrapper.getId(),
                        scimClientConfig.getId(),
                        organizationId),
          onTimerStop);
    this.updatedUserWrapper = updatedUserWrapper;
    this.remoteOperation = remoteOperation;
  }

  @Override
  public ScimSynchroResult synchronize(KeycloakSession keycloakSession)
  {
    // The constant comes first, so a null operation type yields false and goes to the delete
    // branch instead of throwing.
    if ( OperationType.CREATE.equals(remoteOperation.getOperationType()) )
    {
      return createUserOrUpdateUser(keycloakSession);
    }
    else
    {
      return deleteUser(keycloakSession);
    }
  }

  protected ScimSynchroResult deleteUser(KeycloakSession keycloakSession)
  {
    log.info("Starting deletion of user '{}' at remote SCIM provider '{}'",
             updatedUserWrapper.getName(),
             scimClientConfig.getBaseUrl());
    ScimDeleteUserTask deleteUserTask = new ScimDeleteUserTask(updatedUserWrapper,
                                                               timerProvider,
                                                               scimClientConfig,
                                                               resourceTypeWithMappings);
    // Only synchronize is called on the inner task and it is never scheduled. Its own
    // doOnTimerStop bulk delete therefore does not run, and queue cleanup stays with this task.
    return deleteUserTask.synchronize(keycloakSession);
  }

  protected ScimSynchroResult createUserOrUpdateUser(KeycloakSession keycloakSession)
  {
    log.info("Starting creation or update of user '{}' at remote SCIM provider '{}'",
             updatedUserWrapper.getName(),
             scimClientConfig.getBaseUrl());
    UserSynchronizer userSynchronizer = new UserSynchronizer(keycloakSession, scimClientConfig, resourceTypeWithMappings);
    RealmModel realmModel = keycloakSession.realms().getRealm(realmId);

    // A realm already set on the session context is kept. Otherwise this task's realm is set, so
    // code that reads the realm from the context during the lookup and sync finds one.
    if ( keycloakSession.getContext().getRealm() == null )
    {
      keycloakSession.getContext().setRealm(realmModel);
    }

    // This overload takes a flag instead of the config. The flag is true only when the table list
    // strategy is USER_ENTITY and false for any other strategy.
    UserModel userModel = getUserById(keycloakSession,
                                      scimClientConfig.getTableListStrategy()
                                                      .equals(TableListStrategy.USER_ENTITY),
                                      realmModel,
                                      updatedUserWrapper.getId());
    return userSynchronizer.synchronizeUser(realmModel, userModel);
  }

  @Override
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // merge returns a managed copy of the possibly detached queue entry, which remove requires.
    // Only this one row is deleted, unlike the bulk delete in the create and delete tasks.
    entityManager.remove(entityManager.merge(remoteOperation));
  }

}
