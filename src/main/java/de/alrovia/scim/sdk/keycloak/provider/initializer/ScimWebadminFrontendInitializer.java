package de.alrovia.scim.sdk.keycloak.provider.initializer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.infinispan.Cache;
import org.keycloak.connections.infinispan.InfinispanConnectionProvider;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.cache.infinispan.entities.CachedClient;
import org.keycloak.models.cache.infinispan.entities.Revisioned;
import org.keycloak.models.jpa.ClientAdapter;
import org.keycloak.models.jpa.RealmAdapter;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.RequiredArgsConstructor;

/**
 * Adds the scim-frontend redirect-uri to 'security-admin-console' clients. The cache lookup and
 * the adapters use the session given to the constructor, while the entity manager comes from the
 * session passed to the method. StartupInitializer passes the same session to both.
 */
@RequiredArgsConstructor
public class ScimWebadminFrontendInitializer
{

  private static final Logger log = LoggerFactory.getLogger(ScimWebadminFrontendInitializer.class);

  /**
   * the keycloak session for querying all realm-security-console clients
   */
  private final KeycloakSession keycloakSession;

  /**
   * adds the redirect-uri pointing to the scim frontend to the security-console client of the master realm and to
   * the security-console clients of all other realms
   */
  public void modifySecurityAdminConsoleClient(KeycloakSession session)
  {
    RealmModel masterRealm = session.realms().getRealmByName("master");
    ClientModel securityAdminConsoleClient = masterRealm.getClientByClientId("security-admin-console");
    addScimLoginWebadminRedirectUri(securityAdminConsoleClient, masterRealm);
    addLoginRedirectUrisToRealmSecurityConsoleClients(session);
  }

  /**
   * adds the scim-frontend redirect-uri to the 'security-admin-console' clients of all realms that do not yet have
   * it. This redirect-uri is needed so that the login redirect to the scim-frontend endpoint will not be declined
   */
  private void addLoginRedirectUrisToRealmSecurityConsoleClients(KeycloakSession session)
  {
    StopWatch stopWatch = new StopWatch();
    log.info("Adding login-redirectUris to '{}'-clients of all realms", "security-admin-console");
    if (log.isDebugEnabled())
    {
      stopWatch.start();
    }
    EntityManager entityManager = session.getProvider(JpaConnectionProvider.class).getEntityManager();
    TypedQuery<Object[]> query = getClientsWithoutAuthenticationRedirectUriQuery(entityManager);
    executeSecurityAdminConsoleClientsWithoutRedirectUrisQuery(query, entityManager);
    if (log.isDebugEnabled())
    {
      log.debug("Adding redirectUris to clients took {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
      // StopWatch.stop() throws IllegalStateException on a watch that was never started. The debug
      // level may have changed since the start check.
      if (stopWatch.isStarted())
      {
        stopWatch.stop();
      }
    }
  }

  protected void executeSecurityAdminConsoleClientsWithoutRedirectUrisQuery(TypedQuery<Object[]> query,
                                                                            EntityManager entityManager)
  {
    // Cached clients are stored in the "realms" cache under the client id. The cache may be
    // absent, and then only the database is changed.
    Cache<String, Revisioned> realmCache = keycloakSession.getProvider(InfinispanConnectionProvider.class)
                                                          .getCache("realms");
    query.getResultStream().forEach(objectArray -> {
      // Get database entities from the result
      RealmEntity realmEntity = (RealmEntity)objectArray[0];
      ClientEntity clientEntity = (ClientEntity)objectArray[1];

      // Convert the database-entities to keycloak models
      RealmAdapter realmAdapter = new RealmAdapter(keycloakSession, entityManager, realmEntity);
      ClientAdapter clientAdapter = new ClientAdapter(realmAdapter, entityManager, keycloakSession, clientEntity);

      // Add redirect URI to the client object
      addScimLoginWebadminRedirectUri(clientAdapter, realmAdapter);

      // Update the client in the cache if it exists with the new revision number
      if (realmCache != null)
      {
        // The entry stored under a client id is expected to be a CachedClient.
        CachedClient cachedClient = (CachedClient)realmCache.get(clientAdapter.getId());
        if (cachedClient != null)
        {
          // The revision is raised by one so the new entry, which holds the added redirect-uri,
          // replaces the cached copy.
          CachedClient newCachedClient = new CachedClient(cachedClient.getRevision() + 1, realmAdapter, clientAdapter);
          realmCache.put(cachedClient.getId(), newCachedClient);
        }
      }
    });
  }

  public void addScimLoginWebadminRedirectUri(ClientModel clientModel, RealmModel realmModel)
  {
    clientModel.addRedirectUri(String.format("/realms/%s/scim/admin/frontend/*", realmModel.getName()));
  }

  protected TypedQuery<Object[]> getClientsWithoutAuthenticationRedirectUriQuery(EntityManager entityManager)
  {
    String jpql = """
                  select R, C from ClientEntity C
                  inner join RealmEntity R on R.id = C.realmId
                  where C.clientId = :clientId
                    and C.id not in (select distinct C2.id from ClientEntity C2
                                       left join C2.redirectUris re
                                      where C.id = C2.id
                                        and re like '%/scim/admin/frontend/*')
                  """;
    return entityManager.createQuery(jpql, Object[].class).setParameter("clientId", "security-admin-console");
  }

}
