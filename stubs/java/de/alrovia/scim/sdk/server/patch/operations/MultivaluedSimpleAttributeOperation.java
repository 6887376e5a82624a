/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch.operations;

import com.fasterxml.jackson.databind.node.ArrayNode;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.schemas.ResourceType;


/**
 * a change of a multivalued simple attribute; the values node is an array
 */
public class MultivaluedSimpleAttributeOperation extends PatchOperation<ArrayNode>
{

  public MultivaluedSimpleAttributeOperation(ResourceType resourceType,
                                             AttributePathRoot attributePath,
                                             PatchOp patchOp,
                                             ArrayNode valuesNode)
  {
    super(resourceType, attributePath, patchOp, valuesNode);
  }
}
