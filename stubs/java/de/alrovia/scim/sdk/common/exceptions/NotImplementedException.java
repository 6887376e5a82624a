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
    this(message, null, null);
  }

  public NotImplementedException(String message, Throwable cause)
  {
    this(message, cause, null);
  }

  public NotImplementedException(String message, Throwable cause, String scimType)
  {
    super(message, cause, 501, scimType);
  }
}
