/*
 * Stand-in for the interface of the SCIM SDK that tells the server who sends a request, written from the project's
 * callers (Context.getAuthorization(), the role checks of the resource type features).
 */
package de.alrovia.scim.sdk.server.auth;

import java.util.Map;
import java.util.Set;


/**
 * the authentication and the roles of the client of the current request
 */
public interface Authorization
{

  /**
   * @return the id of the authenticated client, or null
   */
  String getClientId();

  /**
   * @return the roles of the authenticated client that the role checks of the resource types are made against
   */
  Set<String> getClientRoles();

  /**
   * authenticates the client of the current request. It is called before a request is handled on a resource type
   * that requires authentication.
   *
   * @param httpHeaders the http headers of the request
   * @param queryParams the query parameters of the request
   * @return true if the client is authenticated
   */
  boolean authenticate(Map<String, String> httpHeaders, Map<String, String> queryParams);
}
