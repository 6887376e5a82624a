package de.alrovia.scim.sdk.keycloak.administration.backend;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.keycloak.auth.ScimAuthorization;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;

/**
 * the context of a request on the admin backend. It is built from the already authenticated admin: the client roles of
 * its authorization are the ids of the realms the admin may administer
 */
public class BackendRequestContext extends ScimResourceKeycloakContext
{

  /**
   * true if the admin holds the role 'scim-admin' of the master realm
   */
  private final boolean masterScimAdmin;

  /**
   * @param authenticationDetails the result of {@link de.alrovia.scim.sdk.keycloak.auth.Authentication#authenticateScimAdmin}.
   *          left: the admin holds the role 'scim-admin' of the master realm, right: the ids of the realms the admin
   *          may administer
   */
  public BackendRequestContext(KeycloakSession keycloakSession,
                               HttpMethod httpMethod,
                               Pair<Boolean, Set<String>> authenticationDetails)
  {
    // The anonymous subclass overrides the role lookup and the authentication of the base
    // authorization. Both answers come from the authentication details, so nothing is read from
    // the headers or query parameters of this request.
    super(keycloakSession, httpMethod, new ScimAuthorization(keycloakSession, null)
    {

      @Override
      public Set<String> getClientRoles()
      {
        // The realm ids serve as client roles, so any role check on this context is a check on a
        // realm id.
        return authenticationDetails.getRight();
      }

      /**
       * the admin was authenticated before this context was built
       */
      @Override
      public boolean authenticate(Map<String, String> httpHeaders, Map<String, String> queryParams)
      {
        return true;
      }
    });
    // The master role is kept apart from the realm ids and does not change the result of
    // isAuthorizedToAccessRealm.
    this.masterScimAdmin = authenticationDetails.getLeft();
  }

  /**
   * @return true if the admin holds the role 'scim-admin' of the master realm
   */
  public boolean hasMasterScimAdminRole()
  {
    return masterScimAdmin;
  }

  /**
   * @return true if the admin may administer the given realm
   */
  public boolean isAuthorizedToAccessRealm(String realmId)
  {
    // This is an exact match against the granted ids only. A master scim-admin is refused a realm
    // whose id is not in the set.
    return getAuthorization().getClientRoles().contains(realmId);
  }
}
