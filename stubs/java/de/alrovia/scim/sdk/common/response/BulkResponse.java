/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.response;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.ResourceNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;


/**
 * the response to a bulk request (RFC 7644 section 3.7)
 */
public class BulkResponse extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:BulkResponse";

  public BulkResponse()
  {
    setSchemas(Set.of(SCHEMA));
  }

  /**
   * copies the given response document
   */
  public BulkResponse(JsonNode jsonNode)
  {
    super(jsonNode);
  }

  public BulkResponse(List<BulkResponseOperation> bulkResponseOperations)
  {
    this();
    setAttribute(AttributeNames.RFC7643.OPERATIONS, bulkResponseOperations);
  }

  public List<BulkResponseOperation> getBulkResponseOperations()
  {
    return getArrayAttribute(AttributeNames.RFC7643.OPERATIONS, BulkResponseOperation.class);
  }

  public Optional<BulkResponseOperation> getByBulkId(String bulkId)
  {
    return getByBulkIds(Set.of(bulkId)).findAny();
  }

  /**
   * @return the results of the operations with the given bulk ids
   */
  public Stream<BulkResponseOperation> getByBulkIds(Set<String> bulkIds)
  {
    return getBulkResponseOperations().stream()
                                      .filter(operation -> operation.getBulkId().map(bulkIds::contains).orElse(false));
  }
}
