package de.alrovia.scim.sdk.keycloak.audit;

import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resources.admin.AdminAuth;
import org.keycloak.services.resources.admin.AdminEventBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * records the changes that a SCIM request makes as keycloak admin events of the realm. The events name the user and
 * client of the access token of the request. A request without a keycloak access token records no events, because
 * keycloak's admin events require an authenticated user
 */
public class ScimAdminEventBuilder
{

  private static final Logger log = LoggerFactory.getLogger(ScimAdminEventBuilder.class);

  /**
   * the current keycloak session
   */
  private final KeycloakSession keycloakSession;

  /**
   * the authentication details of the request or null for an anonymous request
   */
  private final AdminAuth adminAuth;

  public ScimAdminEventBuilder(KeycloakSession keycloakSession, AdminAuth adminAuth)
  {
    this.keycloakSession = keycloakSession;
    this.adminAuth = adminAuth;
  }

  /**
   * records an admin event in the current realm. The event is stored with the current transaction if admin events
   * are enabled for the realm
   *
   * @param operationType the kind of change
   * @param resourceType the type of the changed keycloak resource
   * @param resourcePath the path of the changed resource, e.g. "users/123"
   * @param representation the SCIM representation of the change
   */
  public void createEvent(OperationType operationType,
                          ResourceType resourceType,
                          String resourcePath,
                          Object representation)
  {
    // Keycloak's admin events need an authenticated user, so an anonymous request skips the event
    // instead of failing the SCIM request. This is logged at debug level only.
    if (adminAuth == null)
    {
      log.debug("No admin event for anonymous {} on '{}'", operationType, resourcePath);
      return;
    }
    // A new builder is made for each event, so no operation, resource or path carries over from an
    // earlier event. Realm and connection come from the current context, so the event belongs to
    // the realm the request is made to.
    new AdminEventBuilder(keycloakSession.getContext().getRealm(),
                          adminAuth,
                          keycloakSession,
                          keycloakSession.getContext().getConnection()).operation(operationType)
                                                                        .resource(resourceType)
                                                                        .resourcePath(resourcePath)
                                                                        .representation(representation)
                                                                        .success();
  }
}
