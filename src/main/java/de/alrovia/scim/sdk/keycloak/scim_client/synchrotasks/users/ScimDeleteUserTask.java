/*
 * Removes one user from a remote SCIM endpoint as a timer task. The constructor stores the wrapper
 * of the deleted user. synchronize hands that wrapper and its realm to a UserSynchronizer.
 * doOnTimerStop then drops every queued remote operation of that user for this realm and client
 * config and traces how many rows went.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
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
import org.keycloak.timer.TimerProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * a timer task that will delete a user from the remote scim client
 */
@Slf4j
public class ScimDeleteUserTask extends AbstractScimSynchroTask implements ScimClientTask
{

  /**
   * the wrapper of the user that has been deleted
   */
  private final SynchronizerUserWrapper userToDelete;

  public ScimDeleteUserTask(SynchronizerUserWrapper userToDeleteWrapper,
                            TimerProvider timerProvider,
                            ScimClientProviderConfig scimClientConfig,
                            ResourceTypeWithCustomMappings resourceTypeWithCustomMappings)
  {
    // For example, user u1 with id 7 and client config c3 gives the name delete-user-u1(7)[c3].
    // The null means no extra stop callback runs.
    super(userToDeleteWrapper.getRealmId(),
          timerProvider,
          scimClientConfig,
          resourceTypeWithCustomMappings,
          String.format("delete-user-%s(%s)[%s]",
                        userToDeleteWrapper.getName(),
                        userToDeleteWrapper.getId(),
                        scimClientConfig.getId()),
          null);
    this.userToDelete = userToDeleteWrapper;
  }

  @Override
  public ScimSynchroResult synchronize(KeycloakSession keycloakSession)
  {
    // A new UserSynchronizer is built for each run from the session passed in.
    UserSynchronizer userSynchronizer = new UserSynchronizer(keycloakSession, scimClientConfig, resourceTypeWithMappings);
    RealmModel realmModel = keycloakSession.realms().getRealm(realmId);
    // Unlike the create task, no UserModel is loaded; the synchronizer receives the wrapper
    // itself, with its id and name.
    return userSynchronizer.deleteUser(realmModel, userToDelete);
  }

  @Override
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // Same bulk delete as in the create task: all rows for this realm, client config and user id
    // are removed, whichever operation queued them.
    final String sql = "delete from ScimRemoteOperationEntity SRO\n"
                       + " where SRO.realmId = :realmId\n"
                       + "   and SRO.scimRemoteProviderId = :remoteProviderId\n"
                       + "   and SRO.resourceId =  :resourceId\n";
    Query query = entityManager.createQuery(sql);
    query.setParameter("realmId", getRealmId());
    query.setParameter("remoteProviderId", scimClientConfig.getId());
    query.setParameter("resourceId", userToDelete.getId());
    // executeUpdate returns the number of removed rows. It is 0 when nothing was queued, which is
    // not treated as an error and only shows in the trace log.
    int deletedEntries = query.executeUpdate();
    log.trace("Deleted '{}' entries for query \n'{}': realmId={}, remoteProviderId={}, resourceId={}",
              deletedEntries,
              sql,
              getRealmId(),
              scimClientConfig.getId(),
              userToDelete.getId());
  }
}
