/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch.operations;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.schemas.ResourceType;


/**
 * a change of a single valued simple attribute, e.g. "userName" or "name.givenName"
 */
public class SimpleAttributeOperation extends PatchOperation<JsonNode>
{

  public SimpleAttributeOperation(ResourceType resourceType,
                                  AttributePathRoot attributePath,
                                  PatchOp patchOp,
                                  JsonNode valuesNode)
  {
    super(resourceType, attributePath, patchOp, valuesNode);
  }
}
