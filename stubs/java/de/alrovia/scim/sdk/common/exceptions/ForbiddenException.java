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
    this(message, null, null);
  }

  public ForbiddenException(String message, Throwable cause)
  {
    this(message, cause, null);
  }

  public ForbiddenException(String message, Throwable cause, String scimType)
  {
    super(message, cause, 403, scimType);
  }
}
