// Stand-in for the SCIM SDK's client class of the same name: status, body and headers of an HTTP response.
package de.alrovia.scim.sdk.client.http;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;


/**
 * the response of the remote system, read completely so that the connection is released
 */
@Getter
@Builder
public class HttpResponse
{

  /**
   * the HTTP status code of the response
   */
  private final int httpStatusCode;

  /**
   * the response body or null if the response had none
   */
  private final String responseBody;

  /**
   * the response headers. The names are case-insensitive
   */
  private final Map<String, String> responseHeaders;
}
