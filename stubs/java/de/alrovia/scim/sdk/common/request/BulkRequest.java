/*
 * Stand-in for the class of the same name of the SCIM SDK, written for the bulk handling of the server.
 */
package de.alrovia.scim.sdk.common.request;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.ResourceNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;


/**
 * the body of a bulk request (RFC 7644 section 3.7)
 */
public class BulkRequest extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:BulkRequest";

  public BulkRequest()
  {
    setSchemas(Set.of(SCHEMA));
  }

  @Builder
  public BulkRequest(Integer failOnErrors, List<BulkRequestOperation> bulkRequestOperation)
  {
    this();
    setAttribute("failOnErrors", failOnErrors);
    setAttribute(AttributeNames.RFC7643.OPERATIONS, bulkRequestOperation);
  }

  /**
   * @return the number of errors after which the server stops processing the request
   */
  public Optional<Integer> getFailOnErrors()
  {
    return getIntegerAttribute("failOnErrors");
  }

  public List<BulkRequestOperation> getBulkRequestOperations()
  {
    return getArrayAttribute(AttributeNames.RFC7643.OPERATIONS, BulkRequestOperation.class);
  }
}
