/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.request;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.ResourceNode;

import java.util.List;
import java.util.Set;

import lombok.Builder;


/**
 * the body of a patch request (RFC 7644 section 3.5.2)
 */
public class PatchOpRequest extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:PatchOp";

  public PatchOpRequest()
  {
    setSchemas(Set.of(SCHEMA));
  }

  @Builder
  public PatchOpRequest(List<PatchRequestOperation> operations)
  {
    this();
    setOperations(operations);
  }

  public List<PatchRequestOperation> getOperations()
  {
    return getArrayAttribute(AttributeNames.RFC7643.OPERATIONS, PatchRequestOperation.class);
  }

  public void setOperations(List<PatchRequestOperation> operations)
  {
    setAttribute(AttributeNames.RFC7643.OPERATIONS, operations);
  }
}
