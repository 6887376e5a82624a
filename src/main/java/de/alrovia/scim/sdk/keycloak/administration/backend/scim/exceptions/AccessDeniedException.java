package de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions;

import de.alrovia.scim.sdk.common.exceptions.ForbiddenException;

/**
 * thrown if the authenticated user is not allowed to execute the requested backend operation. It is answered as a
 * SCIM error response with status 403
 */
public class AccessDeniedException extends ForbiddenException
{

  public AccessDeniedException()
  {
    // The message is fixed and names no realm or operation, so every denial reads the same.
    super("Access denied. The user is missing the necessary authorization");
  }
}
