/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;


/**
 * a request for a resource that does not exist, answered with status 404
 */
public class ResourceNotFoundException extends ScimException
{

  public ResourceNotFoundException(String message)
  {
    super(message, null, 404, null);
  }
}
