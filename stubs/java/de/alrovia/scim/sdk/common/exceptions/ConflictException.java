/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;


/**
 * a request that conflicts with the current state of a resource, answered with status 409
 */
public class ConflictException extends ScimException
{

  public ConflictException(String message)
  {
    super(message, null, 409, null);
  }
}
