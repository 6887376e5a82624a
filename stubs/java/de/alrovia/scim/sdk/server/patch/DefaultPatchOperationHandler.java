/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.filter.FilterResourceResolver;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexMultivaluedSubAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexSimpleSubAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedSimpleAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.PatchOperation;
import de.alrovia.scim.sdk.server.patch.operations.RemoveComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.RemoveExtensionRefOperation;
import de.alrovia.scim.sdk.server.patch.operations.SimpleAttributeOperation;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;


/**
 * applies the operations of a patch request to the json of the resource given by {@link #getPatchedResource}
 *
 * @param <T> the type of the resource
 */
public abstract class DefaultPatchOperationHandler<T extends ResourceNode> implements PatchOperationHandler<T>
{

  protected final Class<T> type;

  protected final PatchConfig patchConfig;

  protected final ResourceType resourceType;

  protected final Context context;

  /**
   * the patched resource, read once
   */
  private T resource;

  /**
   * a copy of the resource as it was read
   */
  private T originalResource;

  public DefaultPatchOperationHandler(Class<T> type,
                                      PatchConfig patchConfig,
                                      ResourceType resourceType,
                                      Context context)
  {
    this.type = type;
    this.patchConfig = patchConfig;
    this.resourceType = resourceType;
    this.context = context;
  }

  /**
   * @return the resource the operations are applied to; it is read once
   */
  protected T getResource(String resourceId)
  {
    if (resource == null)
    {
      resource = getPatchedResource(resourceId);
      originalResource = JsonHelper.copyResourceToObject(resource.deepCopy(), type);
    }
    return resource;
  }

  @Override
  public Supplier<T> getOldResourceSupplier(String resourceId,
                                            List<SchemaAttribute> attributes,
                                            List<SchemaAttribute> excludedAttributes,
                                            Context context)
  {
    getResource(resourceId);
    return () -> originalResource;
  }

  /**
   * @return the object that holds the attributes of the schema of the given attribute: the resource or its extension
   */
  private ObjectNode getContainer(String resourceId, SchemaAttribute schemaAttribute, boolean create)
  {
    T patchedResource = getResource(resourceId);
    Schema schema = schemaAttribute.getSchema();
    if (!resourceType.getAllSchemaExtensions().contains(schema))
    {
      return patchedResource;
    }
    JsonNode extension = patchedResource.get(schema.getNonNullId());
    if (extension instanceof ObjectNode extensionNode)
    {
      return extensionNode;
    }
    if (!create)
    {
      return null;
    }
    patchedResource.addSchema(schema.getNonNullId());
    return patchedResource.putObject(schema.getNonNullId());
  }

  /**
   * @return the object that holds the given attribute: the container or the complex attribute it belongs to
   */
  private ObjectNode getParentObject(String resourceId, SchemaAttribute schemaAttribute, boolean create)
  {
    ObjectNode container = getContainer(resourceId, schemaAttribute, create);
    SchemaAttribute parent = schemaAttribute.getParent();
    if (container == null || parent == null)
    {
      return container;
    }
    JsonNode parentNode = container.get(parent.getName());
    if (parentNode instanceof ObjectNode parentObject)
    {
      return parentObject;
    }
    return create ? container.putObject(parent.getName()) : null;
  }

  /**
   * @return the single value of an array with one element, else the node itself
   */
  private static JsonNode unwrap(JsonNode valuesNode)
  {
    return valuesNode != null && valuesNode.isArray() && valuesNode.size() == 1 ? valuesNode.get(0) : valuesNode;
  }

  private static ArrayNode toArray(JsonNode valuesNode)
  {
    if (valuesNode instanceof ArrayNode arrayNode)
    {
      return arrayNode;
    }
    ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
    if (valuesNode != null && !valuesNode.isNull())
    {
      arrayNode.add(valuesNode);
    }
    return arrayNode;
  }

  private void throwNoTarget(PatchOperation<?> operation)
  {
    if (!patchConfig.isDoNotFailOnNoTarget())
    {
      throw new BadRequestException(String.format("No target found for path '%s'", operation.getAttributePath()),
                                    "noTarget");
    }
  }

  @Override
  public boolean handleOperation(String resourceId, SimpleAttributeOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getDirectlyReferencedAttribute();
    if (operation.isRemoveOp())
    {
      ObjectNode parentObject = getParentObject(resourceId, schemaAttribute, false);
      return parentObject != null && parentObject.remove(schemaAttribute.getName()) != null;
    }
    ObjectNode parentObject = getParentObject(resourceId, schemaAttribute, true);
    JsonNode newValue = unwrap(operation.getValuesNode());
    if (newValue.equals(parentObject.get(schemaAttribute.getName())))
    {
      return false;
    }
    parentObject.set(schemaAttribute.getName(), newValue);
    return true;
  }

  @Override
  public boolean handleOperation(String resourceId, MultivaluedSimpleAttributeOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getDirectlyReferencedAttribute();
    ObjectNode parentObject = getParentObject(resourceId, schemaAttribute, !operation.isRemoveOp());
    if (parentObject == null)
    {
      return false;
    }
    JsonNode currentNode = parentObject.get(schemaAttribute.getName());
    ArrayNode currentValues = currentNode instanceof ArrayNode arrayNode ? arrayNode : toArray(currentNode);
    if (operation.isRemoveOp())
    {
      if (!operation.isWithFilter())
      {
        return parentObject.remove(schemaAttribute.getName()) != null;
      }
      ArrayNode remaining = new ArrayNode(JsonNodeFactory.instance);
      currentValues.forEach(value -> {
        if (!FilterResourceResolver.isElementMatching(value, operation.getAttributePath().getChild()))
        {
          remaining.add(value);
        }
      });
      if (remaining.size() == currentValues.size())
      {
        throwNoTarget(operation);
        return false;
      }
      parentObject.set(schemaAttribute.getName(), remaining);
      return true;
    }
    List<JsonNode> newValues = new ArrayList<>();
    toArray(operation.getValuesNode()).forEach(newValues::add);
    return setValues(parentObject, schemaAttribute, operation, currentValues, newValues);
  }

  /**
   * sets the values of an add or replace operation: "add" appends them to the current values, "replace" puts them in
   * their place; a value that is there already is not added again, and a new primary element takes "primary" from
   * the others
   *
   * @return true if the values have changed
   */
  private static boolean setValues(ObjectNode parentObject,
                                   SchemaAttribute schemaAttribute,
                                   PatchOperation<?> operation,
                                   ArrayNode currentValues,
                                   List<JsonNode> newValues)
  {
    ArrayNode result = new ArrayNode(JsonNodeFactory.instance);
    if (operation.isAddOp())
    {
      result.addAll(currentValues);
    }
    newValues.stream().filter(value -> !contains(result, value)).forEach(result::add);
    keepSinglePrimary(result, newValues);
    if (result.equals(parentObject.get(schemaAttribute.getName())))
    {
      return false;
    }
    parentObject.set(schemaAttribute.getName(), result);
    return true;
  }

  private static boolean contains(ArrayNode arrayNode, JsonNode value)
  {
    for ( JsonNode element : arrayNode )
    {
      if (element.equals(value))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean handleOperation(String resourceId, RemoveComplexAttributeOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getDirectlyReferencedAttribute();
    ObjectNode parentObject = getParentObject(resourceId, schemaAttribute, false);
    return parentObject != null && parentObject.remove(schemaAttribute.getName()) != null;
  }

  /**
   * @return the indexes of the elements that match the filter of the operation, all indexes if it has no filter
   */
  private List<Integer> getMatchingIndexes(PatchOperation<?> operation, ArrayNode elements)
  {
    List<Integer> indexes = new ArrayList<>();
    for ( int i = 0 ; i < elements.size() ; i++ )
    {
      if (!operation.isWithFilter()
          || FilterResourceResolver.isElementMatching(elements.get(i), operation.getAttributePath().getChild()))
      {
        indexes.add(i);
      }
    }
    return indexes;
  }

  /**
   * sets "primary" of all other elements to false if one of the new elements is the primary one
   */
  private static void keepSinglePrimary(ArrayNode elements, List<JsonNode> newElements)
  {
    boolean hasNewPrimary = newElements.stream().anyMatch(element -> element.path("primary").asBoolean(false));
    if (!hasNewPrimary)
    {
      return;
    }
    for ( JsonNode element : elements )
    {
      if (element instanceof ObjectNode objectNode && !newElements.contains(element)
          && objectNode.path("primary").asBoolean(false))
      {
        objectNode.set("primary", BooleanNode.FALSE);
      }
    }
  }

  @Override
  public boolean handleOperation(String resourceId, MultivaluedComplexAttributeOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getSchemaAttribute();
    ObjectNode container = getContainer(resourceId, schemaAttribute, !operation.isRemoveOp());
    if (container == null)
    {
      return false;
    }
    JsonNode currentNode = container.get(schemaAttribute.getName());
    ArrayNode elements = currentNode instanceof ArrayNode arrayNode ? arrayNode
      : new ArrayNode(JsonNodeFactory.instance);
    List<JsonNode> newElements = new ArrayList<>();
    toArray(operation.getValuesNode()).forEach(newElements::add);
    if (operation.isRemoveOp() || operation.isWithFilter())
    {
      List<Integer> indexes = getMatchingIndexes(operation, elements);
      if (!operation.isWithFilter() && operation.isRemoveOp())
      {
        return container.remove(schemaAttribute.getName()) != null;
      }
      if (indexes.isEmpty())
      {
        throwNoTarget(operation);
        return false;
      }
      for ( int i = indexes.size() - 1 ; i >= 0 ; i-- )
      {
        int index = indexes.get(i);
        if (operation.isRemoveOp())
        {
          elements.remove(index);
        }
        else
        {
          newElements.forEach(newElement -> ((ObjectNode)elements.get(index)).setAll((ObjectNode)newElement));
        }
      }
      if (operation.isRemoveOp() && elements.isEmpty())
      {
        container.remove(schemaAttribute.getName());
      }
      return true;
    }
    return setValues(container, schemaAttribute, operation, elements, newElements);
  }

  @Override
  public boolean handleOperation(String resourceId, MultivaluedComplexSimpleSubAttributeOperation operation)
  {
    return handleSubAttributeOperation(resourceId, operation, unwrap(operation.getValuesNode()));
  }

  @Override
  public boolean handleOperation(String resourceId, MultivaluedComplexMultivaluedSubAttributeOperation operation)
  {
    return handleSubAttributeOperation(resourceId, operation, toArray(operation.getValuesNode()));
  }

  /**
   * sets or removes a sub-attribute in the elements that match the filter of the operation
   */
  private boolean handleSubAttributeOperation(String resourceId, PatchOperation<?> operation, JsonNode newValue)
  {
    SchemaAttribute subAttribute = operation.getDirectlyReferencedAttribute();
    SchemaAttribute complexAttribute = subAttribute.getParent();
    ObjectNode container = getContainer(resourceId, complexAttribute, !operation.isRemoveOp());
    if (container == null)
    {
      return false;
    }
    JsonNode currentNode = container.get(complexAttribute.getName());
    ArrayNode elements = currentNode instanceof ArrayNode arrayNode ? arrayNode
      : container.putArray(complexAttribute.getName());
    List<Integer> indexes = getMatchingIndexes(operation, elements);
    if (indexes.isEmpty() && !operation.isWithFilter() && !operation.isRemoveOp())
    {
      ObjectNode newElement = elements.addObject();
      newElement.set(subAttribute.getName(), newValue);
      return true;
    }
    if (indexes.isEmpty())
    {
      throwNoTarget(operation);
      return false;
    }
    boolean changed = false;
    for ( int index : indexes )
    {
      ObjectNode element = (ObjectNode)elements.get(index);
      if (operation.isRemoveOp())
      {
        changed = element.remove(subAttribute.getName()) != null || changed;
      }
      else if (!newValue.equals(element.get(subAttribute.getName())))
      {
        element.set(subAttribute.getName(), newValue);
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean handleOperation(String resourceId, RemoveExtensionRefOperation operation)
  {
    T patchedResource = getResource(resourceId);
    String extensionId = operation.getExtensionSchema().getNonNullId();
    patchedResource.removeSchema(extensionId);
    return patchedResource.remove(extensionId) != null;
  }

  /**
   * @return the patched resource
   */
  @Override
  public T getUpdatedResource(String resourceId,
                              T patchedResource,
                              boolean wasChanged,
                              List<SchemaAttribute> attributes,
                              List<SchemaAttribute> excludedAttributes,
                              Context context)
  {
    return patchedResource;
  }
}
