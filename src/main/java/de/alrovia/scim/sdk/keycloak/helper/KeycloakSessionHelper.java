package de.alrovia.scim.sdk.keycloak.helper;

import jakarta.persistence.EntityManager;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;

/**
 * gives access to the database of a keycloak session
 */
public interface KeycloakSessionHelper
{

  /**
   * @param keycloakSession the current keycloak session
   * @return the entity manager that takes part in the transaction of the given session
   */
  default EntityManager getEntityManager(KeycloakSession keycloakSession)
  {
    // Reads and writes made with this manager are committed or rolled back together with
    // keycloak's own changes in the session.
    return keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
  }
}
