/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;


/**
 * a request for a feature that is not supported, answered with status 501
 */
public class NotImplementedException extends ScimException
{

  public NotImplementedException(String message)
  {
    super(message, null, 501, null);
  }
}
