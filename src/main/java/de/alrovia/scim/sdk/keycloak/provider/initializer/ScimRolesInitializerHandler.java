package de.alrovia.scim.sdk.keycloak.provider.initializer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * creates the realm role 'scim-admin' that authorizes a user of a realm on the admin backend of this extension. A
 * 'scim-admin' of the master realm is authorized for all realms.
 */
@Slf4j
@RequiredArgsConstructor
public class ScimRolesInitializerHandler
{

  /**
   * the name of the realm role that authorizes a user on the admin backend
   */
  public static final String SCIM_ADMIN_ROLE = "scim-admin";

  /**
   * the keycloak session used to access the realms
   */
  private final KeycloakSession keycloakSession;

  /**
   * gives the master realm the SCIM roles, so that its admins can be authorized for all realms
   */
  public void setupMasterRealmAccess()
  {
    // the admin realm is looked up by the name keycloak is configured with, not by a fixed name
    addScimRolesToRealm(keycloakSession.realms().getRealmByName(Config.getAdminRealm()));
  }

  /**
   * adds the SCIM roles to the given realm if it does not have them yet
   */
  public void addScimRolesToRealm(RealmModel realmModel)
  {
    // the check makes the call idempotent: it may run at every start and for every realm, and an
    // existing role keeps its description
    if (realmModel.getRole(SCIM_ADMIN_ROLE) == null)
    {
      realmModel.addRole(SCIM_ADMIN_ROLE).setDescription("Authorizes the user to configure SCIM for this realm");
      log.info("Added the role '{}' to realm '{}'", SCIM_ADMIN_ROLE, realmModel.getName());
    }
  }
}
