/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.utils.JsonHelper;

import java.util.Optional;

import lombok.Builder;


/**
 * the result of a single operation of a bulk request (RFC 7644 section 3.7)
 */
public class BulkResponseOperation extends ScimObjectNode
{

  public BulkResponseOperation()
  {}

  @Builder
  public BulkResponseOperation(HttpMethod method,
                               String bulkId,
                               String version,
                               String location,
                               Integer status,
                               JsonNode response)
  {
    setAttribute("method", method == null ? null : method.name());
    setAttribute("bulkId", bulkId);
    setAttribute(AttributeNames.RFC7643.VERSION, version);
    setAttribute(AttributeNames.RFC7643.LOCATION, location);
    setAttribute(AttributeNames.RFC7643.STATUS, status == null ? null : String.valueOf(status));
    setOrRemove("response", response);
  }

  public HttpMethod getMethod()
  {
    return getStringAttribute("method").map(String::toUpperCase).map(HttpMethod::valueOf).orElse(null);
  }

  public Optional<String> getBulkId()
  {
    return getStringAttribute("bulkId");
  }

  /**
   * @return the id of the resource, the last segment of the location
   */
  public Optional<String> getResourceId()
  {
    return getStringAttribute(AttributeNames.RFC7643.LOCATION).map(location -> location.substring(location.lastIndexOf('/') + 1));
  }

  public Integer getStatus()
  {
    return getIntegerAttribute(AttributeNames.RFC7643.STATUS).orElse(null);
  }

  /**
   * reads the response of the operation as the given type
   */
  public <T extends ObjectNode> Optional<T> getResponse(Class<T> type)
  {
    return getNonNullAttribute("response").map(response -> JsonHelper.copyResourceToObject(response, type));
  }
}
