/*
 * Pushes one local user to a remote SCIM endpoint as a timer task. The constructor keeps the
 * user's wrapper and names the task from the user name, user id and client config id. synchronize
 * then looks up the realm and the user by id and hands them to a UserSynchronizer. Afterwards
 * doOnTimerStop clears the queued remote operations of this user for this realm and client config.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.helper.InfinispanCacheHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.UserSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.AbstractScimSynchroTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.timer.TimerProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * a task to create a user at an SCIM 2.0 Client
 */
@Slf4j
public class ScimCreateUserTask extends AbstractScimSynchroTask implements ScimClientTask, InfinispanCacheHelper
{

  /**
   * the wrapper of the user that should be created
   */
  private final SynchronizerUserWrapper realmAwareUserWrapper;

  public ScimCreateUserTask(SynchronizerUserWrapper realmAwareUserWrapper,
                            TimerProvider timerProvider,
                            ScimClientProviderConfig scimClientConfig,
                            ResourceTypeWithCustomMappings resourceTypeWithMappings)
  {
    // The realm id comes from the wrapper. A user named u1 with id 7 and client config c3 gives
    // the task name create-user-u1(7)[c3]. The trailing null means no extra callback runs on timer
    // stop; the organization task passes one in this place.
    super(realmAwareUserWrapper.getRealmId(),
          timerProvider,
          scimClientConfig,
          resourceTypeWithMappings,
          String.format("create-user-%s(%s)[%s]",
                        realmAwareUserWrapper.getName(),
                        realmAwareUserWrapper.getId(),
                        scimClientConfig.getId()),
          null);
    this.realmAwareUserWrapper = realmAwareUserWrapper;
  }

  /**
   * This method should create the user from the local keycloak-database at the remote client.
   */
  @Override
  public ScimSynchroResult synchronize(KeycloakSession keycloakSession)
  {
    UserSynchronizer userSynchronizer = new UserSynchronizer(keycloakSession, scimClientConfig, resourceTypeWithMappings);
    RealmModel realmModel = keycloakSession.realms().getRealm(realmId);
    // Only the id is taken from the wrapper. The UserModel is looked up within the session that
    // runs the task, so the data sent is read at run time.
    UserModel userModel = getUserById(keycloakSession, scimClientConfig, realmModel, realmAwareUserWrapper.getId());
    return userSynchronizer.synchronizeUser(realmModel, userModel);
  }

  /**
   * deletes every remote operation entry of this user for this remote provider once the task was fired. No matter
   * if it was successful or not
   */
  @Override
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // A JPQL bulk delete on the entity name that matches realm, client config and resource id.
    // Every queued operation for this user and this client config is removed, not only the one
    // that produced this task.
    final String sql = "delete from ScimRemoteOperationEntity SRO\n"
                       + " where SRO.realmId = :realmId\n"
                       + "   and SRO.scimRemoteProviderId = :remoteProviderId\n"
                       + "   and SRO.resourceId =  :resourceId\n";
    Query query = entityManager.createQuery(sql);
    query.setParameter("realmId", getRealmId());
    query.setParameter("remoteProviderId", scimClientConfig.getId());
    query.setParameter("resourceId", realmAwareUserWrapper.getId());
    query.executeUpdate();
  }
}
