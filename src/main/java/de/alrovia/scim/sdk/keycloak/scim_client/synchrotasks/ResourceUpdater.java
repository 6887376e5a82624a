package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication.ScimRequestBuilderCreator;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.MissingExternalIdException;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.patch.DefaultPatchOperationHandler;
import de.alrovia.scim.sdk.server.patch.PatchRequestHandler;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * updates a resource on the remote SCIM-provider
 */
public abstract class ResourceUpdater implements ScimClientTask
{

  private static final Logger log = LoggerFactory.getLogger(ResourceUpdater.class);

  /**
   * the current transaction session
   */
  private final KeycloakSession keycloakSession;

  /**
   * the configuration of the scim-client
   */
  private final ScimClientProviderConfig scimClientConfig;

  /**
   * the attribute naming strategy which should be used for this
   */
  private final AttributeNameMappingStrategyType attributeNamingStrategy;


  /**
   * @return the ID of the current realm
   */
  protected abstract String getRealmId();

  /**
   * @return the externalId of the resource that is updated
   */
  public abstract String getExternalId();

  /**
   * creates the request body for the remote resource
   *
   * @param resourceTypeWithMappings contains all necessary elements required to create the request-body
   * @return the request-body
   * @throws IgnorableUpdateOperationException if the resource to update is equal to the data that should be applied
   *           and the synchronization can therefore be stopped
   */
  protected abstract ObjectNode getRequestNode(ResourceTypeWithCustomMappings resourceTypeWithMappings)
    throws IgnorableUpdateOperationException;

  /**
   * sends the update-request to the remote provider
   *
   * @param scimRequestBuilder the prepared request builder for the remote provider
   * @param resourceType the resource-type that is updated
   * @param objectToUpdate the request-body
   * @param externalId the externalId of the resource that is updated
   * @return the server response
   */
  protected abstract ServerResponse<? extends ResourceNode> sendUpdateRequest(ScimRequestBuilder scimRequestBuilder,
                                                                              ResourceType resourceType,
                                                                              ObjectNode objectToUpdate,
                                                                              String externalId);

  /**
   * retrieves the resource from the local database and send with the provided data an update-request to the remote
   * provider.
   *
   * @param scimClientConfig the configuration of the scim-client
   * @param resourceTypePair the configuration of the resource that is updated
   * @throws MissingExternalIdException thrown if the externalId of the resource could not be found in the local
   *           database
   * @throws IgnorableUpdateOperationException if the resource to update is equal to the data that should be applied
   *           and the synchronization can therefore be stopped
   */
  public ServerResponse<? extends ResourceNode> synchronizeResource(ScimClientProviderConfig scimClientConfig,
                                                                    ResourceTypeWithCustomMappings resourceTypePair)
    throws MissingExternalIdException,
    IgnorableUpdateOperationException
  {
    ObjectNode objectToUpdate = getRequestNode(resourceTypePair);
    ScimRequestBuilder scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(scimClientConfig.getRemoteProvider());
    return sendUpdateRequest(scimRequestBuilder, resourceTypePair.getResourceType(), objectToUpdate, getExternalId());
  }

  /**
   * resolves the attribute definition for the given path. A trailing array index on the path is ignored.
   *
   * @param resourceType the resource type definition
   * @param path the current path
   * @return the currently visited {@link SchemaAttribute} or null if the path is unknown
   */
  protected SchemaAttribute resolvePath(ResourceType resourceType, String path)
  {
    // Strips only one trailing numeric index, so "emails[2]" resolves as "emails", while an index
    // inside the path ("emails[2].value") is kept and passed on to parsePath unchanged.
    final String effectivePath = path.replaceFirst("(.*?)\\[\\d+]$", "$1");
    return parsePath(resourceType, effectivePath).map(AttributePathRoot::getSchemaAttribute).orElse(null);
  }

  /**
   * generates the name of the attribute for local usage in the {@link ObjectNode} classes
   *
   * @param schemaAttribute the attribute for which one needs this name
   * @return the name of the attribute
   */
  protected String getAttributeName(SchemaAttribute schemaAttribute)
  {
    if (AttributeNameMappingStrategyType.SIMPLE_NAME.equals(attributeNamingStrategy))
    {
      return schemaAttribute.getScimNodeName();
    }
    else
    {
      return schemaAttribute.getFullResourceName();
    }
  }

  /**
   * if an array element was deleted in the source database then the empty nodes need to be deleted from the array to
   * prevent an error from being thrown during patch-calculation.
   *
   * @param arrayNode the node with the multivalued attributes
   */
  protected void removeEmptyNodes(ArrayNode arrayNode)
  {
    List<Integer> indexesToRemove = new ArrayList<>();
    for ( int i = 0 ; i < arrayNode.size() ; i++ )
    {
      JsonNode currentNode = arrayNode.get(i);
      // A node counts as empty when it has no children, so an object without fields or an empty
      // array is dropped. A non-container node also reports itself as empty under Jackson, so
      // scalar elements are dropped as well.
      if (currentNode.isEmpty())
      {
        indexesToRemove.add(i);
      }
    }
    // now remove the positions in reverse order
    for ( int i = indexesToRemove.size() - 1 ; i >= 0 ; i-- )
    {
      // The removal runs from the highest index down, because removing from the front would shift
      // later elements and the stored indexes would then point at the wrong nodes. Example: empty
      // nodes at 1 and 3 are removed as 3 then 1, but removing 1 first would turn the old index 3
      // into 2.
      arrayNode.remove(indexesToRemove.get(i));
    }
  }

  /**
   * generate the current local resource that is stored on the remote provider
   *
   * @param resourceTypeWithMappings the resource-type configuration
   * @return the current resource node
   */
  protected abstract ResourceNode getCurrentResourceNode(ResourceTypeWithCustomMappings resourceTypeWithMappings);

  /**
   * builds the patch-resource request node with a patch-request body containing an entire scim-resource. each altered
   * attribute will be added to this request-node. Multivalued attributes are collected as patch-operations that are
   * applied on this resource-node. Operations that are handled explicitly are added as separate patch-operations.
   *
   * @param resourceTypeWithMappings contains all necessary elements required to create the request-body
   * @param remoteOperations the operations with the changes that need to be applied on the remote-provider
   * @return the patch-request as object-node with full resource-node
   * @throws IgnorableUpdateOperationException if all operations could be ignored. For example if every operation
   *           addresses a read-only or unknown path.
   */
  protected ObjectNode buildPatchResourceRequestNode(ResourceTypeWithCustomMappings resourceTypeWithMappings,
                                                     List<ScimRemoteOperationEntity> remoteOperations)
    throws IgnorableUpdateOperationException
  {
    Schema mainSchema = resourceTypeWithMappings.getResourceType().getMainSchema();
    List<PatchRequestOperation> requestOperations = new ArrayList<>();
    List<PatchRequestOperation> patchOperations = new ArrayList<>();
    List<SchemaAttribute> multiComplexRemoveOperations = new ArrayList<>();
    ResourceNode resourceNode = null;
    ResourceNode patchResource = createEmptyResourceNode();

    for ( ScimRemoteOperationEntity remoteOperation : remoteOperations )
    {
      final SchemaAttribute path = resolvePath(resourceTypeWithMappings.getResourceType(), remoteOperation.getPath());
      if (path == null)
      {
        log.debug("Ignoring update operation for unknown path: {}", remoteOperation.getPath());
        continue;
      }

      // filter read only operations
      if (Mutability.READ_ONLY.equals(path.getMutability())
          || Optional.ofNullable(path.getParent()).map(SchemaAttribute::getMutability).map(Mutability.READ_ONLY::equals).orElse(false))
      {
        log.debug("Ignoring update operation for read-only path: {}", remoteOperation.getPath());
        continue;
      }

      // operation that are explicitly handled by the remote-provider implementation
      Optional<PatchRequestOperation> specialHandledOperation = handleOperationExplicitly(remoteOperation, path);
      if (specialHandledOperation.isPresent())
      {
        requestOperations.add(specialHandledOperation.get());
        continue;
      }

      final boolean isMultivalued = path.isMultiValued();
      final Optional<SchemaAttribute> parent = Optional.ofNullable(path.getParent());
      // A sub-attribute is in a multivalued complex attribute when its parent is multivalued. A
      // top-level attribute falls back to its own multivalued-complex flag.
      final boolean isMultivaluedComplex = parent.map(SchemaAttribute::isMultiValued)
                                                 .orElseGet(path::isMultivaluedComplexAttribute);
      // removed single-valued attributes are set to null within the patch-resource
      if (PatchOp.REMOVE.equals(remoteOperation.getOperation()) && !isMultivalued && !isMultivaluedComplex)
      {
        if (AttributeNameMappingStrategyType.SIMPLE_NAME.equals(attributeNamingStrategy))
        {
          // Reference comparison is enough, because both schemas come from the same resource-type
          // definition. Extension attributes are nested under the extension's schema id.
          if (path.getSchema() == mainSchema)
          {
            setNullAttributeValue(patchResource, path);
          }
          else
          {
            ObjectNode extensionNode = (ObjectNode)patchResource.get(path.getSchema().getNonNullId());
            if (extensionNode == null)
            {
              extensionNode = new ObjectNode(JsonNodeFactory.instance);
              patchResource.set(path.getSchema().getNonNullId(), extensionNode);
            }

            setNullAttributeValue(extensionNode, path);
          }
        }
        else
        {
          setNullAttributeValue(patchResource, path);
        }
        continue;
      }

      // in case of multivalued attributes the entire array needs to be added as one patch-operation
      boolean isScimResourceNodeRequired = resourceNode == null && (isMultivalued || isMultivaluedComplex);
      if (isScimResourceNodeRequired)
      {
        // requires only to be set when a multivalued is present
        resourceNode = getCurrentResourceNode(resourceTypeWithMappings);
      }

      if (isMultivaluedComplex)
      {
        // filters out removed multivalued-complex attributes (nodes that do not exist anymore)
        SchemaAttribute multivaluedAttribute = parent.orElse(path);
        ArrayNode arrayNode = (ArrayNode)(mainSchema == multivaluedAttribute.getSchema()
          ? resourceNode.get(multivaluedAttribute.getScimNodeName())
          : Optional.ofNullable(resourceNode.get(multivaluedAttribute.getSchema().getNonNullId()))
                    .map(jsonNode -> jsonNode.get(multivaluedAttribute.getScimNodeName()))
                    .orElse(null));
        // A missing array means the local side no longer has any elements. The attribute is
        // collected here and set to null later, after the patch has been applied.
        if (arrayNode == null)
        {
          multiComplexRemoveOperations.add(multivaluedAttribute);
          continue;
        }
        removeEmptyNodes(arrayNode);
        PatchRequestOperation newOperation = PatchRequestOperation.builder()
                                                                  .op(PatchOp.REPLACE)
                                                                  .path(multivaluedAttribute.getScimNodeName())
                                                                  .valueNode(arrayNode)
                                                                  .build();
        patchOperations.add(newOperation);
        continue;
      }
      else if (isMultivalued && parent.isPresent())
      {
        boolean isMainSchemaNode = mainSchema == path.getSchema();
        JsonNode updateNode = isMainSchemaNode
          ? Optional.ofNullable(resourceNode.get(parent.get().getName()))
                    .map(jsonNode -> jsonNode.get(path.getName()))
                    .orElseGet(() -> new ArrayNode(JsonNodeFactory.instance))
          : Optional.ofNullable(resourceNode.get(parent.get().getSchema().getNonNullId()))
                    .map(jsonNode -> jsonNode.get(parent.get().getScimNodeName()))
                    .map(jsonNode -> jsonNode.get(path.getName()))
                    .orElseGet(() -> new ArrayNode(JsonNodeFactory.instance));

        PatchRequestOperation newOperation = PatchRequestOperation.builder()
                                                                  .op(PatchOp.REPLACE)
                                                                  .path(path.getScimNodeName())
                                                                  .valueNode(updateNode)
                                                                  .build();
        patchOperations.add(newOperation);
        continue;
      }
      else if (isMultivalued)
      {
        boolean isMainSchemaNode = mainSchema == path.getSchema();
        JsonNode updateNode = isMainSchemaNode ? resourceNode.get(path.getScimNodeName())
          : Optional.ofNullable(resourceNode.get(path.getSchema().getNonNullId()))
                    .map(jsonNode -> jsonNode.get(path.getScimNodeName()))
                    .orElseGet(() -> new ArrayNode(JsonNodeFactory.instance));
        PatchRequestOperation newOperation = PatchRequestOperation.builder()
                                                                  .op(PatchOp.REPLACE)
                                                                  .path(path.getScimNodeName())
                                                                  .valueNode(updateNode)
                                                                  .build();
        patchOperations.add(newOperation);
        continue;
      }

      // With full-resource naming, the value is written straight into the patch resource under the
      // full name and needs no patch operation.
      if (attributeNamingStrategy.equals(AttributeNameMappingStrategyType.SIMPLE_NAME))
      {
        PatchRequestOperation newOperation = PatchRequestOperation.builder()
                                                                  .op(remoteOperation.getOperation())
                                                                  .path(path.getScimNodeName())
                                                                  .value(remoteOperation.getValue())
                                                                  .build();
        patchOperations.add(newOperation);
      }
      else
      {
        JsonNode valueNode = parseToJsonNode(path, remoteOperation.getValue());
        patchResource.set(path.getFullResourceName(), valueNode);
      }

    }

    if (!patchOperations.isEmpty())
    {
      // apply the collected patch-operations on the patch-resource
      PatchConfig patchConfig = PatchConfig.builder().supported(true).ignoreUnknownAttributes(true).doNotFailOnNoTarget(true).build();
      // The ServiceProvider is built with one placeholder authentication scheme, and it exists
      // only to drive the local patch handler.
      AuthenticationScheme emptyAuthSchema = new AuthenticationScheme();
      emptyAuthSchema.setName("none");
      ServiceProvider serviceProviderConfig = ServiceProvider.builder()
                                                             .patchConfig(patchConfig)
                                                             .authenticationSchemes(List.of(emptyAuthSchema))
                                                             .build();
      final ResourceNode finalNewResource = patchResource;
      PatchOpHandler<ResourceNode> patchOpHandler = new PatchOpHandler<ResourceNode>(ResourceNode.class,
                                                                                     patchConfig,
                                                                                     resourceTypeWithMappings.getResourceType(),
                                                                                     finalNewResource,
                                                                                     new Context(null));
      PatchOpRequest patchOpRequest = PatchOpRequest.builder().operations(patchOperations).build();
      patchResource = new PatchRequestHandler<>(null,
                                                serviceProviderConfig,
                                                resourceTypeWithMappings.getResourceType(),
                                                patchOpHandler).handlePatchRequest(patchOpRequest);
      // The meta block that the patch handling adds is dropped so it is not sent to the remote
      // provider.
      patchResource.remove("meta");
    }

    // This runs after the patch is applied, so these nulls cannot be overwritten by the local
    // patch result.
    for ( SchemaAttribute schemaAttribute : multiComplexRemoveOperations )
    {
      String attributeName = getAttributeName(schemaAttribute);
      patchResource.set(attributeName, NullNode.getInstance());
    }

    // More than one field is required, on the assumption that an empty resource node already
    // carries a single field such as its schemas.
    if (patchResource.size() > 1)
    {
      // The id is cleared before the whole resource is serialized into one value-only REPLACE
      // operation. That operation is put first, ahead of the explicitly handled operations.
      patchResource.setId(null);
      requestOperations.add(0,
                            PatchRequestOperation.builder()
                                                 .op(PatchOp.REPLACE)
                                                 .value(patchResource.toString())
                                                 .build());
    }

    if (requestOperations.isEmpty())
    {
      // Nothing usable is left after filtering, so the update is reported as ignorable.
      throw new IgnorableUpdateOperationException("No applicable patch-operations found. Aborting resource-update.");
    }
    return PatchOpRequest.builder().operations(requestOperations).build();
  }

  /**
   * sets a simple name attribute to null or adds a complex node with null attributes.
   *
   * @param objectNode the node that should get the null value
   * @param path the current path that should be set
   */
  private void setNullAttributeValue(ObjectNode objectNode, SchemaAttribute path)
  {
    if (AttributeNameMappingStrategyType.SIMPLE_NAME.equals(attributeNamingStrategy))
    {
      ObjectNode complexNode;
      if (path.getParent() != null)
      {
        // With simple naming, a sub-attribute is set to null inside its parent object, and the
        // parent object is created when it does not exist yet.
        complexNode = (ObjectNode)objectNode.get(path.getParent().getName());
        if (complexNode == null)
        {
          complexNode = new ObjectNode(JsonNodeFactory.instance);
          objectNode.set(path.getParent().getName(), complexNode);
        }
      }
      else
      {
        complexNode = objectNode;
      }
      complexNode.set(path.getName(), NullNode.getInstance());
    }
    else
    {
      // With full-resource naming, the full name is set flat on the node given.
      objectNode.set(path.getFullResourceName(), NullNode.getInstance());
    }
  }

  /**
   * creates a new resource node
   *
   * @return a new empty resource node
   */
  protected abstract ResourceNode createEmptyResourceNode();

  /**
   * prevents default handling of a scim-operation
   *
   * @param remoteOperation the current scim-operation
   * @param path the current attribute that is addressed with this operation
   * @return a patch-operation if a special handling is required or an empty optional if the operation should be
   *         handled with the default-logic
   */
  protected Optional<PatchRequestOperation> handleOperationExplicitly(ScimRemoteOperationEntity remoteOperation,
                                                                      SchemaAttribute path)
  {
    return Optional.empty();
  }

  /**
   * builds the pach-ops to update the resource on the remote provider
   *
   * @param resourceTypeWithMappings contains all necessary elements required to create the request-body
   * @param remoteOperations the operations with the changes that need to be applied on the remote-provider
   * @return the {@link ObjectNode} with the patch-operations
   * @throws IgnorableUpdateOperationException thrown in case that no patch-operation could be calculated with the
   *           given remote operations. For example if every operation addresses a read-only path.
   */
  protected ObjectNode buildPatchPathOpsNode(ResourceTypeWithCustomMappings resourceTypeWithMappings,
                                             List<ScimRemoteOperationEntity> remoteOperations)
    throws IgnorableUpdateOperationException
  {
    Schema mainSchema = resourceTypeWithMappings.getResourceType().getMainSchema();
    // patch-operations by attribute path together with the index of the originating remote operation
    Map<String, Pair<Integer, PatchRequestOperation>> patchOperationMap = new HashMap<>();
    // explicitly handled patch-operations by attribute path
    Map<String, Pair<Integer, List<PatchRequestOperation>>> patchOperationListMap = new HashMap<>();
    // Unlike buildPatchResourceRequestNode, this method always loads the current resource, even
    // when no multivalued path is touched.
    ResourceNode resourceNode = getCurrentResourceNode(resourceTypeWithMappings);

    for ( int i = 0 ; i < remoteOperations.size() ; i++ )
    {
      ScimRemoteOperationEntity remoteOperation = remoteOperations.get(i);
      // the path cannot be resolved for certain scim operations
      final SchemaAttribute path = resolvePath(resourceTypeWithMappings.getResourceType(), remoteOperation.getPath());
      if (path == null)
      {
        log.debug("Ignoring update operation for unknown path: {}", remoteOperation.getPath());
        continue;
      }

      // filter read only operations
      if (Mutability.READ_ONLY.equals(path.getMutability())
          || Optional.ofNullable(path.getParent()).map(SchemaAttribute::getMutability).map(Mutability.READ_ONLY::equals).orElse(false))
      {
        log.debug("Ignoring update operation for read-only path: {}", remoteOperation.getPath());
        continue;
      }

      // operation that are explicitly handled by the remote-provider implementation
      Optional<PatchRequestOperation> specialHandledOperation = handleOperationExplicitly(remoteOperation, path);
      if (specialHandledOperation.isPresent())
      {
        int finalI = i;
        Pair<Integer, List<PatchRequestOperation>> pair = patchOperationListMap.computeIfAbsent(path.getFullResourceName(),
                                                                                                k -> Pair.of(finalI,
                                                                                                             new ArrayList<>()));
        List<PatchRequestOperation> operations = pair.getRight();
        if (path.isMultiValued())
        {
          operations.add(specialHandledOperation.get());
          // Multivalued special operations build up in one list per path, and the pair is
          // re-stored so the index points at the latest remote operation. Because computeIfAbsent
          // creates the list first, the put only moves the index.
          patchOperationListMap.put(path.getFullResourceName(), Pair.of(i, operations));
        }
        else
        {
          // For single-valued paths the latest special operation replaces any earlier one for the
          // same path. The immutable List.of is fine here because nothing is added to this entry
          // afterwards.
          patchOperationListMap.put(path.getFullResourceName(), Pair.of(i, List.of(specialHandledOperation.get())));
        }
        continue;
      }

      // attribute definition of account node
      boolean isMainSchemaAttribute = path.getSchema() == mainSchema;
      boolean isMultivalued = path.isMultiValued();
      Optional<SchemaAttribute> parent = Optional.ofNullable(path.getParent());
      boolean isComplex = parent.isPresent();
      boolean isMultivaluedComplex = parent.map(SchemaAttribute::isMultiValued).orElse(false);
      // patch-operation paths
      String complexAttributePath = parent.map(this::getAttributeName).orElse(null);
      String attributePath = getAttributeName(path);

      if (isMultivaluedComplex)
      {
        // send complete array with all changed positions to remote-provider
        Optional<JsonNode> complexNode = getNode(parent.get(), isMainSchemaAttribute, resourceNode);
        // If the multivalued complex array is missing or empty in the current local resource, the
        // whole attribute is removed on the remote provider rather than replaced with an empty
        // array.
        if (complexNode.isEmpty() || complexNode.get().isEmpty())
        {
          PatchRequestOperation operation = PatchRequestOperation.builder()
                                                                 .op(PatchOp.REMOVE)
                                                                 .path(complexAttributePath)
                                                                 .build();
          // The map is keyed by attribute path, so a later operation on the same path replaces an
          // earlier one. The whole array is sent once, and its index moves to the latest operation
          // that touched it.
          patchOperationMap.put(complexAttributePath, Pair.of(i, operation));
          continue;
        }
        removeEmptyNodes((ArrayNode)complexNode.get());
        PatchRequestOperation operation = PatchRequestOperation.builder()
                                                               .op(PatchOp.REPLACE)
                                                               .path(complexAttributePath)
                                                               .valueNode(complexNode.get())
                                                               .build();
        patchOperationMap.put(complexAttributePath, Pair.of(i, operation));
      }
      else if (isMultivalued)
      {
        JsonNode multivaluedNode;
        if (isComplex)
        {
          // A multivalued sub-attribute is read from its complex parent. The getNode lookup looks
          // by plain name, not by SCIM node name.
          multivaluedNode = getNode(parent.get(), isMainSchemaAttribute, resourceNode).map(complex -> complex.get(path.getName()))
                                                                                      .orElse(null);
        }
        else
        {
          multivaluedNode = getNode(path, isMainSchemaAttribute, resourceNode).orElse(null);
        }
        // Only has an effect when the node is an object. Arrays, nulls and missing nodes pass
        // through unchanged.
        multivaluedNode = removeUnwantedSubAttributes(path, multivaluedNode);
        // A multivalued attribute with no remaining data is removed instead of replaced, so the
        // remote provider never gets an empty value.
        if (multivaluedNode == null || multivaluedNode.isEmpty())
        {
          PatchRequestOperation operation = PatchRequestOperation.builder()
                                                                 .op(PatchOp.REMOVE)
                                                                 .path(attributePath)
                                                                 .build();
          patchOperationMap.put(attributePath, Pair.of(i, operation));
        }
        else
        {
          PatchRequestOperation operation = PatchRequestOperation.builder()
                                                                 .op(PatchOp.REPLACE)
                                                                 .path(attributePath)
                                                                 .valueNode(multivaluedNode)
                                                                 .build();
          patchOperationMap.put(attributePath, Pair.of(i, operation));
        }
      }
      else
      {
        String value = PatchOp.REMOVE.equals(remoteOperation.getOperation()) ? null : remoteOperation.getValue();
        // A blank value becomes a REMOVE, not a REPLACE with an empty string. The same holds for
        // an explicit remove, because the value was set to null on the line above.
        PatchOp patchOp = StringUtils.isBlank(value) ? PatchOp.REMOVE : PatchOp.REPLACE;
        PatchRequestOperation operation = PatchRequestOperation.builder()
                                                               .op(patchOp)
                                                               .path(attributePath)
                                                               .value(value)
                                                               .build();
        patchOperationMap.put(attributePath, Pair.of(i, operation));
      }
    }

    if (patchOperationMap.isEmpty() && patchOperationListMap.isEmpty())
    {
      // Nothing usable is left after skipping unknown and read-only paths, so the update is
      // reported as ignorable and is not sent as an empty request.
      throw new IgnorableUpdateOperationException("No applicable update operations found for remote provider");
    }

    final List<Pair<Integer, PatchRequestOperation>> requestOperationPairs = new ArrayList<>(patchOperationMap.values());
    patchOperationListMap.values().forEach(pair -> {
      for ( PatchRequestOperation patchRequestOperation : pair.getRight() )
      {
        requestOperationPairs.add(Pair.of(pair.getLeft(), patchRequestOperation));
      }
    });
    List<PatchRequestOperation> requestOperations = requestOperationPairs.stream()
                                                                         .sorted((pair1, pair2) -> {
                                                                           // Orders the operations by the index of the remote
                                                                           // operation that last produced them, so the request
                                                                           // follows the order of the recorded changes. Stream
                                                                           // sorting is stable, which keeps the list order for
                                                                           // entries with equal indexes.
                                                                           if (pair1.getLeft().equals(pair2.getLeft()))
                                                                           {
                                                                             return 0;
                                                                           }
                                                                           else if (pair1.getLeft() < pair2.getLeft())
                                                                           {
                                                                             return -1;
                                                                           }
                                                                           else
                                                                           {
                                                                             return 1;
                                                                           }
                                                                         })
                                                                         .map(Pair::getRight)
                                                                         .toList();
    return PatchOpRequest.builder().operations(requestOperations).build();
  }

  /**
   * if the complex-attribute contains sub-attribute this method will remove the unwanted one
   *
   * @param schemaAttribute the complex-node that should be handled
   * @param value the node with the data that should be cleaned up
   * @return anew node with the cleaned up data
   */
  protected JsonNode removeUnwantedSubAttributes(SchemaAttribute schemaAttribute, JsonNode value)
  {
    if (value == null || value.isNull() || !value.isObject())
    {
      return value;
    }
    ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
    for ( SchemaAttribute subAttribute : schemaAttribute.getSubAttributes() )
    {
      JsonNode originalNode = value.get(subAttribute.getName());
      if (originalNode == null || originalNode.isNull())
      {
        continue;
      }

      objectNode.set(subAttribute.getName(), originalNode);
    }
    return objectNode;
  }

  /**
   * will get the node for the given definition from the resource.
   *
   * @param complexAttributeDefinition the definition that should be searched in the resource
   * @param isMainSchemaAttribute indicates if the definition belongs to the main scim-schema
   * @param resourceNode the resource that should be searched for the data
   * @return the data to the provided definition or an empty optional if the data is missing
   */
  private Optional<JsonNode> getNode(SchemaAttribute complexAttributeDefinition,
                                     boolean isMainSchemaAttribute,
                                     ResourceNode resourceNode)
  {
    JsonNode complexNode;
    if (isMainSchemaAttribute)
    {
      complexNode = resourceNode.get(complexAttributeDefinition.getName());
    }
    else
    {
      JsonNode extension = resourceNode.get(complexAttributeDefinition.getSchema().getNonNullId());
      // Extension data is nested under the extension's schema id. A missing extension yields an
      // empty result instead of an exception.
      complexNode = Optional.ofNullable(extension).map(ext -> ext.get(complexAttributeDefinition.getName())).orElse(null);
    }
    return Optional.ofNullable(complexNode);
  }

  /**
   * @param keycloakSession the current transaction session
   * @param scimClientConfig the configuration of the scim-client
   * @param attributeNamingStrategy the attribute naming strategy which should be used for this
   */
  public ResourceUpdater(KeycloakSession keycloakSession,
                         ScimClientProviderConfig scimClientConfig,
                         AttributeNameMappingStrategyType attributeNamingStrategy)
  {
    this.keycloakSession = keycloakSession;
    this.scimClientConfig = scimClientConfig;
    this.attributeNamingStrategy = attributeNamingStrategy;
  }

  /**
   * @return the current transaction session
   */
  public KeycloakSession getKeycloakSession()
  {
    return keycloakSession;
  }

  /**
   * @return the scim-client configuration
   */
  @Override
  public ScimClientProviderConfig getScimClientConfig()
  {
    return scimClientConfig;
  }

  /**
   * @return the attribute naming strategy which should be used for this
   */
  public AttributeNameMappingStrategyType getAttributeNamingStrategy()
  {
    return attributeNamingStrategy;
  }

  /**
   * patch-handler that applies the patch-operations on the given resource instead of loading it
   */
  private class PatchOpHandler<T extends ResourceNode> extends DefaultPatchOperationHandler<T>
  {

    T resource;

    public PatchOpHandler(Class<T> type, PatchConfig patchConfig, ResourceType resourceType, T resource, Context context)
    {
      super(type, patchConfig, resourceType, context);
      this.resource = resource;
    }

    @Override
    public T getPatchedResource(String id)
    {
      // Always returns the resource passed in and ignores the id, so the patch is applied in
      // memory without loading anything.
      return resource;
    }
  }
}
