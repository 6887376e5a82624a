/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;


/**
 * a request that the client is not allowed to make, answered with status 403
 */
public class ForbiddenException extends ScimException
{

  public ForbiddenException(String message)
  {
    super(message, null, 403, null);
  }
}
