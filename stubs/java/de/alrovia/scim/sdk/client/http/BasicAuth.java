// Stand-in for the SCIM SDK's client class of the same name: the username and password of HTTP basic authentication.
package de.alrovia.scim.sdk.client.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.Builder;
import lombok.Getter;


/**
 * the credentials that are sent as HTTP basic authentication with each request
 */
@Getter
@Builder
public class BasicAuth
{

  /**
   * the username of the basic authentication
   */
  private final String username;

  /**
   * the password of the basic authentication
   */
  private final String password;

  /**
   * @return the value of the Authorization-header for these credentials
   */
  public String getAuthorizationHeaderValue()
  {
    String credentials = String.format("%s:%s", username, password);
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }
}
