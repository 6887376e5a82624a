/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch.operations;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.schemas.ResourceType;


/**
 * a change of a simple sub-attribute of the elements of a multivalued complex attribute, e.g. "emails[type eq
 * "work"].value"
 */
public class MultivaluedComplexSimpleSubAttributeOperation extends PatchOperation<JsonNode>
{

  public MultivaluedComplexSimpleSubAttributeOperation(ResourceType resourceType,
                                                       AttributePathRoot attributePath,
                                                       PatchOp patchOp,
                                                       JsonNode valuesNode)
  {
    super(resourceType, attributePath, patchOp, valuesNode);
  }
}
