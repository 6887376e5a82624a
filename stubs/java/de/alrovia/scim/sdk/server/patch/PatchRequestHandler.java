/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.NotImplementedException;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;


/**
 * reads the operations of a patch request (RFC 7644 section 3.5.2) against the resource type, turns them into
 * {@link PatchOperation}s and hands them to a {@link PatchOperationHandler}
 *
 * @param <T> the type of the patched resource
 */
public class PatchRequestHandler<T extends ResourceNode>
{

  private final String resourceId;

  private final ServiceProvider serviceProvider;

  private final ResourceType resourceType;

  private final PatchOperationHandler<T> patchOperationHandler;

  /**
   * @param resourceId the id of the patched resource, may be null if the handler does not need it
   */
  public PatchRequestHandler(String resourceId,
                             ServiceProvider serviceProvider,
                             ResourceType resourceType,
                             PatchOperationHandler<T> patchOperationHandler)
  {
    this.resourceId = resourceId;
    this.serviceProvider = serviceProvider;
    this.resourceType = resourceType;
    this.patchOperationHandler = patchOperationHandler;
  }

  /**
   * applies the request and returns the patched resource
   */
  public T handlePatchRequest(PatchOpRequest patchOpRequest)
  {
    return handlePatchRequest(patchOpRequest, Collections.emptyList(), Collections.emptyList(), null);
  }

  /**
   * applies the request
   *
   * @param attributes the attributes the client asked for in the response
   * @param excludedAttributes the attributes the client does not want in the response
   * @return the resource given by {@link PatchOperationHandler#getUpdatedResource}, null for no resource
   * @throws NotImplementedException if the service provider does not support patch
   * @throws BadRequestException if an operation is malformed or names an unknown attribute
   */
  public T handlePatchRequest(PatchOpRequest patchOpRequest,
                              List<SchemaAttribute> attributes,
                              List<SchemaAttribute> excludedAttributes,
                              Context context)
  {
    if (!serviceProvider.getPatchConfig().isSupported())
    {
      throw new NotImplementedException("Patch is not supported by this service provider");
    }
    List<PatchRequestOperation> requestOperations = patchOpRequest.getOperations();
    if (requestOperations.isEmpty())
    {
      throw new BadRequestException("The patch request holds no operations", "invalidValue");
    }
    T patchedResource = patchOperationHandler.getPatchedResource(resourceId);
    boolean wasChanged = false;
    for ( PatchRequestOperation requestOperation : requestOperations )
    {
      for ( PatchOperation<?> patchOperation : toPatchOperations(requestOperation) )
      {
        wasChanged = handleOperation(patchOperation) || wasChanged;
      }
    }
    return patchOperationHandler.getUpdatedResource(resourceId,
                                                    patchedResource,
                                                    wasChanged,
                                                    attributes,
                                                    excludedAttributes,
                                                    context);
  }

  private boolean handleOperation(PatchOperation<?> operation)
  {
    if (operation instanceof SimpleAttributeOperation simple)
    {
      return patchOperationHandler.handleOperation(resourceId, simple);
    }
    if (operation instanceof MultivaluedSimpleAttributeOperation multivaluedSimple)
    {
      return patchOperationHandler.handleOperation(resourceId, multivaluedSimple);
    }
    if (operation instanceof RemoveComplexAttributeOperation removeComplex)
    {
      return patchOperationHandler.handleOperation(resourceId, removeComplex);
    }
    if (operation instanceof MultivaluedComplexAttributeOperation multivaluedComplex)
    {
      return patchOperationHandler.handleOperation(resourceId, multivaluedComplex);
    }
    if (operation instanceof MultivaluedComplexSimpleSubAttributeOperation simpleSub)
    {
      return patchOperationHandler.handleOperation(resourceId, simpleSub);
    }
    if (operation instanceof MultivaluedComplexMultivaluedSubAttributeOperation multivaluedSub)
    {
      return patchOperationHandler.handleOperation(resourceId, multivaluedSub);
    }
    return patchOperationHandler.handleOperation(resourceId, (RemoveExtensionRefOperation)operation);
  }

  /**
   * turns a request operation into the operations on single attributes
   */
  private List<PatchOperation<?>> toPatchOperations(PatchRequestOperation requestOperation)
  {
    PatchOp patchOp = Optional.ofNullable(requestOperation.getOp())
                              .orElseThrow(() -> new BadRequestException("A patch operation needs a valid 'op'",
                                                                         "invalidSyntax"));
    Optional<String> path = requestOperation.getPath().filter(value -> !value.isBlank());
    JsonNode value = requestOperation.getValueNode().orElse(null);
    if (!PatchOp.REMOVE.equals(patchOp) && value == null)
    {
      throw new BadRequestException("A patch operation of type '" + patchOp.getValue() + "' needs a value",
                                    "invalidValue");
    }
    if (path.isEmpty())
    {
      if (PatchOp.REMOVE.equals(patchOp))
      {
        throw new BadRequestException("A remove operation needs a path", "noTarget");
      }
      if (!value.isObject())
      {
        throw new BadRequestException("A patch operation without path needs an object value", "invalidValue");
      }
      return toOperationsOfObject(patchOp, null, value);
    }
    Optional<Schema> extension = resourceType.getAllSchemaExtensions()
                                             .stream()
                                             .filter(schema -> schema.getNonNullId().equalsIgnoreCase(path.get()))
                                             .findAny();
    if (extension.isPresent())
    {
      if (PatchOp.REMOVE.equals(patchOp))
      {
        return List.of(new RemoveExtensionRefOperation(resourceType, extension.get()));
      }
      return toOperationsOfObject(patchOp, extension.get(), value);
    }
    AttributePathRoot attributePath;
    try
    {
      attributePath = new AttributePathRoot(resourceType, path.get());
    }
    catch (BadRequestException ex)
    {
      if (serviceProvider.getPatchConfig().isIgnoreUnknownAttributes()
          && resourceType.getSchemaAttribute(path.get().replaceAll("\\[.*", "")).isEmpty())
      {
        return List.of();
      }
      throw ex;
    }
    if (attributePath.getDirectlyReferencedAttribute().isReadOnly())
    {
      throw new BadRequestException(String.format("The attribute '%s' is read-only", path.get()), "mutability");
    }
    return toOperations(patchOp, attributePath, value);
  }

  /**
   * turns an object value without path into operations on each of its attributes
   *
   * @param extension the extension the object belongs to, null for the main schema
   */
  private List<PatchOperation<?>> toOperationsOfObject(PatchOp patchOp, Schema extension, JsonNode value)
  {
    List<PatchOperation<?>> operations = new ArrayList<>();
    for ( Map.Entry<String, JsonNode> field : value.properties() )
    {
      String name = field.getKey();
      if (AttributeNames.RFC7643.SCHEMAS.equals(name) || AttributeNames.RFC7643.ID.equals(name)
          || AttributeNames.RFC7643.META.equals(name))
      {
        continue;
      }
      if (extension == null && resourceType.getAllSchemaExtensions()
                                           .stream()
                                           .anyMatch(schema -> schema.getNonNullId().equalsIgnoreCase(name)))
      {
        operations.addAll(toOperationsOfObject(patchOp, resourceType.getExtension(name), field.getValue()));
        continue;
      }
      String fullName = (extension == null ? resourceType.getSchema() : extension.getNonNullId()) + ":" + name;
      Optional<SchemaAttribute> schemaAttribute = resourceType.getSchemaAttribute(fullName);
      if (schemaAttribute.map(SchemaAttribute::isReadOnly).orElse(false))
      {
        continue;
      }
      if (schemaAttribute.isEmpty())
      {
        if (serviceProvider.getPatchConfig().isIgnoreUnknownAttributes())
        {
          continue;
        }
        throw new BadRequestException(String.format("Unknown attribute '%s'", name), "invalidPath");
      }
      operations.addAll(toOperations(patchOp, new AttributePathRoot(resourceType, fullName), field.getValue()));
    }
    return operations;
  }

  /**
   * turns an operation on a path into the operations the handler knows
   */
  private List<PatchOperation<?>> toOperations(PatchOp patchOp, AttributePathRoot attributePath, JsonNode value)
  {
    SchemaAttribute attribute = attributePath.getSchemaAttribute();
    SchemaAttribute referenced = attributePath.getDirectlyReferencedAttribute();
    SchemaAttribute parent = referenced.getParent();
    if (parent != null && parent.isMultiValued())
    {
      if (referenced.isMultiValued())
      {
        return List.of(new MultivaluedComplexMultivaluedSubAttributeOperation(resourceType,
                                                                              attributePath,
                                                                              patchOp,
                                                                              value == null ? null : toArray(value)));
      }
      return List.of(new MultivaluedComplexSimpleSubAttributeOperation(resourceType, attributePath, patchOp, value));
    }
    if (attribute.isMultivaluedComplexAttribute())
    {
      return List.of(new MultivaluedComplexAttributeOperation(resourceType,
                                                              attributePath,
                                                              patchOp,
                                                              value == null ? null : toArray(value)));
    }
    if (attribute.isMultiValued())
    {
      return List.of(new MultivaluedSimpleAttributeOperation(resourceType,
                                                             attributePath,
                                                             patchOp,
                                                             value == null ? null : toArray(value)));
    }
    if (attribute.isComplexAttribute())
    {
      if (PatchOp.REMOVE.equals(patchOp))
      {
        return List.of(new RemoveComplexAttributeOperation(resourceType, attributePath, patchOp, null));
      }
      if (!value.isObject())
      {
        throw new BadRequestException(String.format("The complex attribute '%s' needs an object value",
                                                    attribute.getName()),
                                      "invalidValue");
      }
      // the given sub-attributes are set, the others stay as they are (RFC 7644 section 3.5.2.3)
      List<PatchOperation<?>> operations = new ArrayList<>();
      for ( Map.Entry<String, JsonNode> field : value.properties() )
      {
        SchemaAttribute subAttribute = attribute.getSubAttribute(field.getKey());
        if (subAttribute != null && subAttribute.isReadOnly())
        {
          continue;
        }
        if (subAttribute == null)
        {
          if (serviceProvider.getPatchConfig().isIgnoreUnknownAttributes())
          {
            continue;
          }
          throw new BadRequestException(String.format("Unknown attribute '%s.%s'", attribute.getName(), field.getKey()),
                                        "invalidPath");
        }
        AttributePathRoot subPath = new AttributePathRoot(resourceType, subAttribute.getFullResourceName());
        operations.add(new SimpleAttributeOperation(resourceType, subPath, patchOp, field.getValue()));
      }
      return operations;
    }
    if (!PatchOp.REMOVE.equals(patchOp) && (value.isObject() || value.isArray() && value.size() != 1))
    {
      throw new BadRequestException(String.format("The attribute '%s' needs a single value", referenced.getName()),
                                    "invalidValue");
    }
    return List.of(new SimpleAttributeOperation(resourceType, attributePath, patchOp, value));
  }

  private static ArrayNode toArray(JsonNode value)
  {
    if (value instanceof ArrayNode arrayNode)
    {
      return arrayNode;
    }
    ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
    arrayNode.add(value);
    return arrayNode;
  }
}
