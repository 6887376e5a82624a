// Stand-in for the SCIM SDK's client class of the same name: the response of a SCIM request with its parsed resource.
package de.alrovia.scim.sdk.client.response;

import de.alrovia.scim.sdk.client.http.HttpResponse;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.common.utils.JsonHelper;

import java.util.function.Function;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;


/**
 * the response of the remote SCIM provider. The body is parsed into the resource on success and into an
 * {@link ErrorResponse} otherwise
 *
 * @param <T> the type of the resource in the response body
 */
@Slf4j
public class ServerResponse<T>
{

  /**
   * the raw http response
   */
  @Getter
  private final HttpResponse httpResponse;

  /**
   * if the request was successful
   */
  @Getter
  private final boolean success;

  /**
   * parses the response body into the resource
   */
  private final Function<String, T> resourceParser;

  /**
   * the parsed resource, once it was read
   */
  private T resource;

  public ServerResponse(HttpResponse httpResponse, boolean success, Function<String, T> resourceParser)
  {
    this.httpResponse = httpResponse;
    this.success = success;
    this.resourceParser = resourceParser;
  }

  /**
   * @return the HTTP status code of the response
   */
  public int getHttpStatus()
  {
    return httpResponse.getHttpStatusCode();
  }

  /**
   * @return the raw response body
   */
  public String getResponseBody()
  {
    return httpResponse.getResponseBody();
  }

  /**
   * @return the resource of a successful response or null if the request failed or the response has no body
   */
  public synchronized T getResource()
  {
    if (resource == null && success && StringUtils.isNotBlank(getResponseBody()))
    {
      resource = resourceParser.apply(getResponseBody());
    }
    return resource;
  }

  /**
   * @return the SCIM error of a failed response or null if the request was successful or the body is no SCIM error
   */
  public ErrorResponse getErrorResponse()
  {
    if (success || StringUtils.isBlank(getResponseBody()))
    {
      return null;
    }
    try
    {
      ErrorResponse errorResponse = JsonHelper.readJsonDocument(getResponseBody(), ErrorResponse.class);
      return errorResponse.getSchemas().contains(ErrorResponse.SCHEMA) ? errorResponse : null;
    }
    catch (Exception ex)
    {
      log.debug("Response body is no SCIM error response: {}", ex.getMessage());
      return null;
    }
  }
}
