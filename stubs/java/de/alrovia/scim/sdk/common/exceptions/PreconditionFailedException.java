/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;


/**
 * a request whose precondition, e.g. an ETag, does not hold, answered with status 412
 */
public class PreconditionFailedException extends ScimException
{

  public PreconditionFailedException(String message)
  {
    this(message, null);
  }

  public PreconditionFailedException(String message, Throwable cause)
  {
    super(message, cause, 412, null);
  }
}
