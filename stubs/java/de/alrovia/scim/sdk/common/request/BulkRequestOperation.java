/*
 * Stand-in for the class of the same name of the SCIM SDK, written for the bulk handling of the server.
 */
package de.alrovia.scim.sdk.common.request;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import java.util.Optional;

import lombok.Builder;


/**
 * a single operation of a bulk request (RFC 7644 section 3.7)
 */
public class BulkRequestOperation extends ScimObjectNode
{

  public BulkRequestOperation()
  {}

  @Builder
  public BulkRequestOperation(HttpMethod method, String bulkId, String path, JsonNode data)
  {
    setAttribute("method", method == null ? null : method.name());
    setAttribute("bulkId", bulkId);
    setAttribute("path", path);
    setOrRemove("data", data);
  }

  /**
   * @return the method or null if the method is missing or unknown
   */
  public HttpMethod getMethod()
  {
    return getStringAttribute("method").map(String::toUpperCase).flatMap(method -> {
      try
      {
        return Optional.of(HttpMethod.valueOf(method));
      }
      catch (IllegalArgumentException ex)
      {
        return Optional.empty();
      }
    }).orElse(null);
  }

  public Optional<String> getBulkId()
  {
    return getStringAttribute("bulkId");
  }

  public Optional<String> getVersion()
  {
    return getStringAttribute("version");
  }

  public Optional<String> getPath()
  {
    return getStringAttribute("path");
  }

  public Optional<JsonNode> getData()
  {
    return getNonNullAttribute("data");
  }

  /**
   * @return if the resource is asked for in the response of this operation, if the service provider allows it
   */
  public Optional<Boolean> isReturnResource()
  {
    return getBooleanAttribute("returnResource");
  }
}
