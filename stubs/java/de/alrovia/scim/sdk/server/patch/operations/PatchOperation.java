/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch.operations;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;


/**
 * a single change of a patch request, read against the schema of the resource type. The {@code PatchRequestHandler}
 * turns each operation of the request into one or more of these and hands them to the {@code PatchOperationHandler}.
 *
 * @param <T> the json type of the values
 */
@Getter
public abstract class PatchOperation<T extends JsonNode>
{

  private final ResourceType resourceType;

  /**
   * the path of the changed attribute
   */
  private final AttributePathRoot attributePath;

  private final PatchOp patchOp;

  /**
   * the new value or values, null for a removal
   */
  private final T valuesNode;

  protected PatchOperation(ResourceType resourceType, AttributePathRoot attributePath, PatchOp patchOp, T valuesNode)
  {
    this.resourceType = resourceType;
    this.attributePath = attributePath;
    this.patchOp = patchOp;
    this.valuesNode = valuesNode;
  }

  /**
   * @return the attribute the operation changes, e.g. "emails" for "emails[type eq "work"]" and "value" for
   *         "emails[type eq "work"].value"
   */
  public SchemaAttribute getSchemaAttribute()
  {
    return attributePath.getDirectlyReferencedAttribute();
  }

  /**
   * @return the attribute whose values are changed, e.g. "value" for "emails[type eq "work"].value"
   */
  public SchemaAttribute getDirectlyReferencedAttribute()
  {
    return attributePath.getDirectlyReferencedAttribute();
  }

  /**
   * @return true if the changed attribute is a sub-attribute of a complex attribute
   */
  public boolean isReferencingSubAttribute()
  {
    return getDirectlyReferencedAttribute().getParent() != null;
  }

  public boolean isWithFilter()
  {
    return attributePath != null && attributePath.isWithFilter();
  }

  /**
   * @return the new values as texts: the elements of an array, else the single value; empty for a removal
   */
  public List<String> getValueStringList()
  {
    List<String> values = new ArrayList<>();
    if (valuesNode == null || valuesNode.isNull())
    {
      return values;
    }
    if (valuesNode.isArray())
    {
      valuesNode.forEach(value -> values.add(value.isValueNode() ? value.asText() : value.toString()));
    }
    else
    {
      values.add(valuesNode.isValueNode() ? valuesNode.asText() : valuesNode.toString());
    }
    return values;
  }

  public boolean isAddOp()
  {
    return PatchOp.ADD.equals(patchOp);
  }

  public boolean isReplaceOp()
  {
    return PatchOp.REPLACE.equals(patchOp);
  }

  public boolean isRemoveOp()
  {
    return PatchOp.REMOVE.equals(patchOp);
  }
}
