/*
 * Runs, as a timer task, the removal of one group at a remote SCIM provider. synchronize() looks
 * up the realm and passes the wrapper itself, not a session-bound model, to
 * GroupSynchronizer.deleteGroup. doOnTimerStop() deletes the stored remote-operation rows matching
 * realm, provider and group id.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.GroupSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.AbstractScimSynchroTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;

import jakarta.persistence.EntityManager;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.timer.TimerProvider;

/**
 * this task will delete a group on the remote SCIM provider
 */
@Slf4j
public class ScimDeleteGroupTask extends AbstractScimSynchroTask implements ScimClientTask
{

  /**
   * Holds the group's id, name and realm id. It is passed as it is to deleteGroup and is never
   * merged into a session.
   */
  private final SynchronizerGroupWrapper groupWrapper;

  /**
   * The task name follows the pattern "delete-group-name(id)[providerId]".
   */
  public ScimDeleteGroupTask(SynchronizerGroupWrapper groupWrapper,
                             TimerProvider timerProvider,
                             ScimClientProviderConfig scimClientConfig,
                             ResourceTypeWithCustomMappings resourceType)
  {
    super(groupWrapper.getRealmId(),
          timerProvider,
          scimClientConfig,
          resourceType,
          String.format("delete-group-%s(%s)[%s]", groupWrapper.getName(), groupWrapper.getId(),
                        scimClientConfig.getId()),
          null);
    this.groupWrapper = groupWrapper;
  }

  /**
   * deletes the group on the remote SCIM provider
   *
   * @param keycloakSession the database session
   * @return the result of the synchronization
   */
  @Override
  public ScimSynchroResult synchronize(KeycloakSession keycloakSession)
  {
    // A synchronizer is created for each run because it is bound to the session passed in.
    GroupSynchronizer groupSynchronizer = new GroupSynchronizer(keycloakSession, scimClientConfig);
    RealmModel realm = keycloakSession.realms().getRealm(this.realmId);
    // The result, including whether to retry, comes entirely from GroupSynchronizer.deleteGroup.
    return groupSynchronizer.deleteGroup(realm, groupWrapper);
  }

  /**
   * called when the timer stops this task. Removes the stored remote operation of this group
   *
   * @param keycloakSession a fresh database session
   */
  @Override
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    // Uses the fresh session's entity manager, and the JPA bulk delete needs an active transaction
    // there.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    String deleteQuery = "delete from ScimRemoteOperationEntity SRO\n"
                         + " where SRO.realmId = :realmId\n"
                         + "   and SRO.scimRemoteProviderId = :remoteProviderId\n"
                         + "   and SRO.resourceId =  :resourceId\n";
    // Every row for this realm, provider and group id is removed; if none match, nothing is
    // deleted.
    entityManager.createQuery(deleteQuery)
                 .setParameter("realmId", getRealmId())
                 .setParameter("remoteProviderId", scimClientConfig.getId())
                 .setParameter("resourceId", groupWrapper.getId())
                 .executeUpdate();
  }

}
