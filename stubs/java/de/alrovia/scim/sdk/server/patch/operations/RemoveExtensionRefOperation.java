/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch.operations;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import lombok.Getter;


/**
 * the removal of a whole extension from a resource; the path is the id of the extension schema
 */
public class RemoveExtensionRefOperation extends PatchOperation<JsonNode>
{

  @Getter
  private final Schema extensionSchema;

  public RemoveExtensionRefOperation(ResourceType resourceType, Schema extensionSchema)
  {
    super(resourceType, null, PatchOp.REMOVE, null);
    this.extensionSchema = extensionSchema;
  }
}
