package de.alrovia.scim.sdk.keycloak.administration.backend.scim;

import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.server.endpoints.Context;

import org.keycloak.models.KeycloakSession;

/**
 * gives the handlers of the admin backend access to the keycloak session and the database of the current request
 */
public interface KeycloakBackendHandler extends KeycloakSessionHelper
{

  /**
   * @param context the context of a backend request, a {@link BackendRequestContext}
   * @return the keycloak session of the request
   */
  default KeycloakSession getKeycloakSession(Context context)
  {
    // The cast throws ClassCastException for any other context type. These handlers must only run
    // on the backend endpoint, whose contexts are always BackendRequestContext.
    return ((BackendRequestContext)context).getKeycloakSession();
  }
}
