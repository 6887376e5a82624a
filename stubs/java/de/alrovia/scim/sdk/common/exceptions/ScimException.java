/*
 * Stand-in for the exception of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.exceptions;

import lombok.Getter;


/**
 * the base of all errors that are answered with a SCIM error response (RFC 7644 section 3.12)
 */
@Getter
public class ScimException extends RuntimeException
{

  /**
   * the http status of the error response
   */
  private final int status;

  /**
   * the optional SCIM error type, e.g. "invalidFilter"
   */
  private final String scimType;

  public ScimException(String message, Throwable cause, int status, String scimType)
  {
    super(message, cause);
    this.status = status;
    this.scimType = scimType;
  }

  /**
   * @return the human readable detail of the error
   */
  public String getDetail()
  {
    return getMessage();
  }
}
