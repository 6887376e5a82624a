/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;


/**
 * a request that could not be authenticated, answered with status 401
 */
public class UnauthenticatedException extends ScimException
{

  public UnauthenticatedException(String message)
  {
    this(message, null, null);
  }

  public UnauthenticatedException(String message, Throwable cause)
  {
    this(message, cause, null);
  }

  public UnauthenticatedException(String message, Throwable cause, String scimType)
  {
    super(message, cause, 401, scimType);
  }
}
