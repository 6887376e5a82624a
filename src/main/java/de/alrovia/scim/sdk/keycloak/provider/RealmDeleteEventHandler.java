package de.alrovia.scim.sdk.keycloak.provider;

import de.alrovia.scim.sdk.keycloak.administration.backend.scim.serviceprovider.ServiceProviderResourceHandler;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;

import jakarta.persistence.EntityManager;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * removes the SCIM data of a realm that was removed from keycloak
 */
@Slf4j
public final class RealmDeleteEventHandler
{

  /**
   * deletes the service provider configuration of the realm with its resource types, the remote operations and
   * external resource mappings of the realm, and unassigns the remote SCIM providers from the realm
   */
  public static void deleteRealmScimDetails(RealmModel realmModel, KeycloakSession keycloakSession)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    String realmId = realmModel.getId();
    // Service providers are loaded and deleted one at a time through the handler, unlike the bulk
    // statements below.
    entityManager.createQuery("select S from ScimServiceProviderEntity S where S.realmId = :realmId",
                              ScimServiceProviderEntity.class)
                 .setParameter("realmId", realmId)
                 .getResultList()
                 .forEach(serviceProvider -> ServiceProviderResourceHandler.deleteServiceProvider(serviceProvider,
                                                                                                  entityManager));
    // Remote providers are kept. Only their link to the deleted realm is cleared.
    entityManager.createQuery("update ScimRemoteProviderEntity R set R.realmMapping = null "
                              + "where R.realmMapping.id = :realmId")
                 .setParameter("realmId", realmId)
                 .executeUpdate();
    // Bulk JPQL statements bypass the persistence context, so entities of these types already
    // loaded in this entity manager are not changed.
    entityManager.createQuery("delete from ScimRemoteOperationEntity O where O.realmId = :realmId")
                 .setParameter("realmId", realmId)
                 .executeUpdate();
    entityManager.createQuery("delete from ScimExternalResourceMapping M where M.realmId = :realmId")
                 .setParameter("realmId", realmId)
                 .executeUpdate();
    // Also drops the realm's client configuration held by ScimClientConfigProvider, not only the
    // database rows.
    ScimClientConfigProvider.removeConfig(realmId);
    log.info("Deleted the SCIM configuration of realm '{}'", realmModel.getName());
  }

  /**
   * Holds only static methods and is never instantiated.
   */
  private RealmDeleteEventHandler()
  {

  }
}
