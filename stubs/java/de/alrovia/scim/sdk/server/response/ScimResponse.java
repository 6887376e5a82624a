/*
 * Stand-in for the response type of the SCIM SDK's ResourceEndpoint, written for the project's JAX-RS resources
 * that answer with it.
 */
package de.alrovia.scim.sdk.server.response;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;


/**
 * the answer to a SCIM request: status, headers and an optional json body
 */
@Getter
public class ScimResponse
{

  public static final String SCIM_CONTENT_TYPE = "application/scim+json";

  private final int httpStatus;

  private final Map<String, String> httpHeaders = new LinkedHashMap<>();

  /**
   * the json body, null for a response without body
   */
  private final JsonNode body;

  public ScimResponse(int httpStatus, JsonNode body)
  {
    this.httpStatus = httpStatus;
    this.body = body;
    if (body != null)
    {
      httpHeaders.put("Content-Type", SCIM_CONTENT_TYPE);
    }
  }

  /**
   * @return the response for JAX-RS
   */
  public Response buildResponse()
  {
    Response.ResponseBuilder responseBuilder = Response.status(httpStatus);
    httpHeaders.forEach(responseBuilder::header);
    if (body != null)
    {
      responseBuilder.entity(body.toString());
    }
    return responseBuilder.build();
  }
}
