/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.utils;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;

import java.util.Collections;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;


/**
 * the parts of the url of a SCIM request
 */
@Getter
@Builder
public class UriInfos
{

  /**
   * the url up to the resource endpoint, e.g. "https://localhost/scim/v2"
   */
  private final String baseUri;

  /**
   * the resource endpoint, e.g. "/Users"
   */
  private final String resourceEndpoint;

  /**
   * the id of the resource in the path, or null
   */
  private final String resourceId;

  /**
   * if the path ends with "/.search"
   */
  private final boolean searchRequest;

  private final HttpMethod httpMethod;

  /**
   * the query parameters with their names in lower case
   */
  @Builder.Default
  private final Map<String, String> queryParameters = Collections.emptyMap();

  /**
   * the http headers of the request
   */
  @Builder.Default
  private final Map<String, String> httpHeaders = Collections.emptyMap();
}
