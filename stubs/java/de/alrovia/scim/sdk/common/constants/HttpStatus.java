/*
 * Stand-in for the constants class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.constants;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;


/**
 * the http status codes that SCIM responses use
 */
public final class HttpStatus
{

  public static final int OK = 200;

  public static final int CREATED = 201;

  public static final int NO_CONTENT = 204;

  public static final int NOT_MODIFIED = 304;

  public static final int BAD_REQUEST = 400;

  public static final int UNAUTHORIZED = 401;

  public static final int FORBIDDEN = 403;

  public static final int METHOD_NOT_ALLOWED = 405;

  public static final int CONFLICT = 409;

  public static final int REQUEST_TOO_LONG = 413;

  private HttpStatus()
  {}

  /**
   * tells if the status is the one that a successful request of the given method answers with: 201 for POST, 204
   * for DELETE, 200 or 204 for PATCH and 200 for all others
   *
   * @param httpMethod the method of the request
   * @param status the status of the response
   * @return true if the request was successful
   */
  public static boolean isResponseSuccessful(HttpMethod httpMethod, Integer status)
  {
    if (status == null)
    {
      return false;
    }
    if (HttpMethod.POST.equals(httpMethod))
    {
      return status == CREATED;
    }
    if (HttpMethod.DELETE.equals(httpMethod))
    {
      return status == NO_CONTENT;
    }
    if (HttpMethod.PATCH.equals(httpMethod))
    {
      return status == OK || status == NO_CONTENT;
    }
    return status == OK;
  }
}
