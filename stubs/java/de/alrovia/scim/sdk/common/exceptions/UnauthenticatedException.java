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
    super(message, null, 401, null);
  }
}
