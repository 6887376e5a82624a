/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;


/**
 * a request that is malformed or breaks the schema, answered with status 400
 */
public class BadRequestException extends ScimException
{

  public BadRequestException(String message)
  {
    this(message, null, null);
  }

  /**
   * @param scimType the SCIM error type, e.g. "invalidPath"
   */
  public BadRequestException(String message, String scimType)
  {
    this(message, null, scimType);
  }

  public BadRequestException(String message, Throwable cause, String scimType)
  {
    super(message, cause, 400, scimType);
  }
}
