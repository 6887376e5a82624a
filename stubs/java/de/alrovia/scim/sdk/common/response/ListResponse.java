/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.ResourceNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;


/**
 * the response to a list or search request (RFC 7644 section 3.4.2)
 *
 * @param <T> the type of the listed resources
 */
public class ListResponse<T extends ObjectNode> extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

  /**
   * the type the listed resources are read as
   */
  private final Class<T> type;

  public ListResponse()
  {
    setSchemas(Set.of(SCHEMA));
    this.type = null;
  }

  /**
   * reads a list response document whose resources are of the given type
   */
  public ListResponse(JsonNode jsonNode, Class<T> type)
  {
    super(jsonNode);
    this.type = type;
  }

  public ListResponse(List<T> listedResources, long totalResults, Integer itemsPerPage, Long startIndex)
  {
    this();
    setAttribute(AttributeNames.RFC7643.TOTAL_RESULTS, totalResults);
    setAttribute(AttributeNames.RFC7643.ITEMS_PER_PAGE, itemsPerPage);
    setAttribute(AttributeNames.RFC7643.START_INDEX, startIndex);
    putArray(AttributeNames.RFC7643.RESOURCES).addAll(listedResources == null ? List.of() : listedResources);
  }

  public long getTotalResults()
  {
    return getLongAttribute(AttributeNames.RFC7643.TOTAL_RESULTS).orElse(0L);
  }

  /**
   * @return the listed resources, read as the type of this response if one is known
   */
  @SuppressWarnings("unchecked")
  public List<T> getListedResources()
  {
    if (type != null)
    {
      return getArrayAttribute(AttributeNames.RFC7643.RESOURCES, type);
    }
    List<T> resources = new ArrayList<>();
    getNonNullAttribute(AttributeNames.RFC7643.RESOURCES).ifPresent(array -> array.forEach(node -> {
      resources.add((T)node);
    }));
    return resources;
  }
}
