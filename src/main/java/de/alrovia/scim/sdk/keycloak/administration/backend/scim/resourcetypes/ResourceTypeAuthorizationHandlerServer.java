/*
 * Rejects a request with AccessDeniedException unless the caller may access every realm that owns
 * one of the given service providers. The provider ids are resolved to realm ids with one JPQL
 * query, and each resulting realm is then checked against the backend request context.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions.AccessDeniedException;
import de.alrovia.scim.sdk.server.endpoints.Context;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.keycloak.models.KeycloakSession;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ResourceTypeAuthorizationHandlerServer implements ResourceTypeAuthorizationHandler, KeycloakBackendHandler
{

  @Override
  public void isUserAuthorized(Context context, List<String> serviceProviderIds)
  {
    // An empty id list is treated as missing authorization rather than as trivially allowed.
    if (serviceProviderIds.isEmpty())
    {
      log.info("Access denied. The user is missing the necessary authorization");
      throw new AccessDeniedException();
    }

    // The cast expects the endpoint to pass a BackendRequestContext; any other Context type fails
    // with ClassCastException.
    BackendRequestContext resourceContext = (BackendRequestContext)context;
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);

    // Service providers are joined to realms through their realmId column.
    String jpql = "select R.id from RealmEntity R\n" + "inner join ScimServiceProviderEntity S on S.realmId = R.id\n"
                  + "where S.id in (:serviceProviderIds)\n";
    List<String> realmIds = entityManager.createQuery(jpql, String.class)
                                         .setParameter("serviceProviderIds", serviceProviderIds)
                                         .getResultList();

    // allMatch needs every realm to pass: with two realms where only the first is allowed, the
    // whole request is denied.
    boolean isNotAuthorized = !realmIds.stream().allMatch(resourceContext::isAuthorizedToAccessRealm);
    if (isNotAuthorized)
    {
      log.info("Access denied. The user is not authorized to access any of the realms with the following ids: {}",
               realmIds);
      throw new AccessDeniedException();
    }
  }

}
