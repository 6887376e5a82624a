package de.alrovia.scim.sdk.keycloak.scim.patch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.audit.ScimAdminEventBuilder;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.custom.resources.KeycloakPatchConfig;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.KeycloakScimResourceHandler;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.AndExpressionNode;
import de.alrovia.scim.sdk.server.filter.AttributeExpressionLeaf;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.filter.NotExpressionNode;
import de.alrovia.scim.sdk.server.filter.OrExpressionNode;
import de.alrovia.scim.sdk.server.patch.PatchOperationHandler;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexMultivaluedSubAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexSimpleSubAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedSimpleAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.PatchOperation;
import de.alrovia.scim.sdk.server.patch.operations.RemoveComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.RemoveExtensionRefOperation;
import de.alrovia.scim.sdk.server.patch.operations.SimpleAttributeOperation;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.events.admin.OperationType;

/**
 * Basic class to handle patch-operations on resources whose attributes are stored as named lists of string values.
 * Multivalued complex attributes are stored with indexed attribute names like '&lt;name&gt;[&lt;index&gt;]'.<br>
 * Every patch-operation that changes data is recorded as an admin event.
 */
public abstract class AbstractPatchOperationHandler<T extends ResourceNode> implements PatchOperationHandler<T>,
                                                                                KeycloakScimResourceHandler<T>,
                                                                                AttributeHelper,
                                                                                PatchHelper
{

  /**
   * the resourcehandler that implements the crud operations to be executed
   */
  protected final ResourceHandler<T> resourceHandler;

  /**
   * the context of the current request
   */
  protected final Context context;

  /**
   * collects the admin events of all patch-operations that changed data. They are registered once the resource was
   * changed
   */
  protected final List<PatchAdminEvent> scimAdminEventList = new ArrayList<>();

  /**
   * the patch-config of the service provider
   */
  protected final PatchConfig patchConfig;

  /**
   * the resource-type of the current request
   */
  protected final ResourceType resourceType;

  private final MultivaluedComplexAttributeHandler multivaluedComplexAttributeHandler;

  /**
   * the old resource supplier that may return the original resource before the patch-operation was executed
   */
  private Supplier<T> oldResourceSupplier;

  public AbstractPatchOperationHandler(ResourceHandler<T> resourceHandler, Context context)
  {
    this.resourceHandler = resourceHandler;
    this.context = context;
    this.patchConfig = resourceHandler.getServiceProvider().getPatchConfig();
    this.resourceType = resourceHandler.getResourceType();
    // The nested handler reads attributes through getAttributes and builds its index only on first
    // use.
    this.multivaluedComplexAttributeHandler = new MultivaluedComplexAttributeHandler(resourceType, this::getAttributes);
  }

  /**
   * @return a map containing the attributes of the patched resource, the keys must match the names returned by
   *         {@code getDatabaseAttributeMappingName}
   */
  protected abstract Map<String, List<String>> getAttributes();

  /**
   * will persist a single attribute in the database and give the ability to map scim attributes to the database<br />
   * <br />
   * if there are more than one simple values of an simple attribute (Iterator.next() in a patchOperation) then this
   * method will only be called once for the entire attribute!!!
   *
   * @param mappedAttributeName the attribute name
   * @param attributeValues the values of this attribute
   */
  protected abstract void setAttribute(String mappedAttributeName, List<String> attributeValues);

  /**
   * will remove an attribute in the database and give the ability to map scim attributes to the database
   *
   * @param mappedAttributeName the attribute name
   */
  protected abstract void removeAttribute(String mappedAttributeName);

  /**
   * will persist a new set of values in the database<br />
   * <br />
   * in order to work with this need to have implemented {@link #getAttributes()} {@link #setAttribute(String, List)}
   * and {@link #removeAttribute(String)} in this class<br />
   * <br />
   * This method is used for attribute assignment and will first compare the current values with new values before
   * invoking the 2 above mentioned methods<br />
   * <br />
   * if there are more than one simple values of an simple attribute (Iterator.next() in a patchOperation) then this
   * method will only be called once for the entire attribute!!!
   *
   * @param schemaAttribute the attribute
   * @param newValues the new values for this attribute
   * @return <code>true</code> if the new values do not match that current values of this attribute
   */
  protected boolean saveAttribute(SchemaAttribute schemaAttribute, List<String> newValues)
  {
    // A null index stores the attribute under its plain mapped name.
    return saveAttribute(schemaAttribute, null, newValues);
  }

  /**
   * will persist a new set of values in the database<br />
   * <br />
   * in order to work with this need to have implemented {@link #getAttributes()} {@link #setAttribute(String, List)}
   * and {@link #removeAttribute(String)} in this class<br />
   * <br />
   * This method is used for attribute assignment and will first compare the current values with new values before
   * invoking the 2 above mentioned methods<br />
   * <br />
   * if there are more than one simple values of an simple attribute (Iterator.next() in a patchOperation) then this
   * method will only be called once for the entire attribute!!!
   *
   * @param schemaAttribute the attribute
   * @param attributeNameIndex will set the index of this attribute
   * @param newValues the new values for this attribute
   * @return <code>true</code> if the new values do not match that current values of this attribute
   */
  @SuppressWarnings("java:S3776")
  protected boolean saveAttribute(SchemaAttribute schemaAttribute, Integer attributeNameIndex, List<String> newValues)
  {
    String attributeName = getDatabaseAttributeMappingName(schemaAttribute);
    String indexedAttributeName;
    if (attributeNameIndex == null)
    {
      indexedAttributeName = attributeName;
    }
    else
    {
      // Elements of a multivalued complex attribute are stored under "<name>[<index>]". For
      // example, index 2 gives "emails.value[2]".
      indexedAttributeName = String.format("%s[%s]", attributeName, attributeNameIndex);
    }
    final Map<String, List<String>> attributes = getAttributes();
    final List<String> previousValues = attributes.get(indexedAttributeName);
    // An absent key and an empty list are both treated as "no value". Setting null or empty on
    // such an attribute reports no change.
    if (previousValues == null || previousValues.isEmpty())
    {
      // doesn't exist so we can persist
      if (newValues == null || newValues.isEmpty())
      {
        return false;
      }
      else
      {
        setAttribute(indexedAttributeName, newValues);
        // Reaching this point means the attribute was absent or empty and new values were stored.
        return true;
      }
    }
    else
    {
      // exists so we need to compare
      if (newValues == null || newValues.isEmpty())
      {
        // to be deleted
        removeAttribute(indexedAttributeName);
        return true;
      }
      else if (previousValues.size() == newValues.size() && new HashSet<>(previousValues).containsAll(newValues))
      {
        // no changes
        return false;
      }
      else
      {
        // overwrite values
        setAttribute(indexedAttributeName, newValues);
        // Reaching this point means the stored values differ in size or contents and were
        // overwritten.
        return true;
      }
    }
  }

  /**
   * @return a supplier that will return the original resource before the patch was executed
   */
  @Override
  public Supplier<T> getOldResourceSupplier(String userId,
                                            List<SchemaAttribute> attributes,
                                            List<SchemaAttribute> excludedAttributes,
                                            Context context)
  {
    // The supplier is created once and the same instance is returned on every call.
    if (oldResourceSupplier == null)
    {
      // The original resource is loaded at most once, on the first get(), and the same supplier is
      // reused for the whole lifetime of this handler. Later arguments are ignored.
      AtomicReference<T> originalResource = new AtomicReference<>();
      oldResourceSupplier = () -> {
        if (originalResource.get() == null)
        {
          // The resource is fetched only on the first call, and that result is cached for every
          // later call.
          originalResource.set(resourceHandler.getResource(userId, attributes, excludedAttributes, context));
        }
        return originalResource.get();
      };
    }
    return oldResourceSupplier;
  }

  /**
   * Adds a new admin event to {@link #scimAdminEventList}.
   *
   * @param resourceId The id of the handled resource (e.g. User or Group).
   * @param patchOperation The handled patch operation.
   * @param keycloakResourceType The Keycloak resource type, which is the subject of the handled patch operation (e.g.
   *          user). May be <code>null</code>, in which case it is determined by the type of the handled SCIM
   *          resource.
   */
  private void addAdminEvent(String resourceId,
                             PatchOperation patchOperation,
                             org.keycloak.events.admin.ResourceType keycloakResourceType)
  {
    org.keycloak.events.admin.ResourceType type;
    if (keycloakResourceType != null)
    {
      type = keycloakResourceType;
    }
    else
    {
      // The SCIM resource-type name decides the Keycloak event type. Any other name throws unless
      // a type is given explicitly.
      type = switch (resourceType.getName())
      {
        case "User" -> org.keycloak.events.admin.ResourceType.USER;
        case "Group" -> org.keycloak.events.admin.ResourceType.GROUP;
        case "RealmRoles" -> org.keycloak.events.admin.ResourceType.REALM_ROLE;
        default -> throw new IllegalStateException("Unexpected resource type on patch request: " + resourceType.getName());
      };
    }

    // Convert the handled patch operation into its representation class based on
    // our scim-sdk patch operation.
    PatchRequestOperation representation = PatchRequestOperation.builder()
                                                                .op(patchOperation.getPatchOp())
                                                                .path(Optional.ofNullable(patchOperation.getAttributePath())
                                                                              .map(AttributePathRoot::toString)
                                                                              .orElse(null))
                                                                .valueNode(patchOperation.getValuesNode())
                                                                .build();

    // Add new admin event to the admin event list.
    scimAdminEventList.add(PatchAdminEvent.builder()
                                          .operationType(OperationType.UPDATE)
                                          .resourceType(type)
                                          .resourceId(resourceId)
                                          .representation(representation)
                                          .build());
  }

  /**
   * Execute the given <code>handleOperation</code> and if this operation changed data, a new admin event will be
   * added by {@link #addAdminEvent(String, PatchOperation, org.keycloak.events.admin.ResourceType)} to
   * {@link #scimAdminEventList}.<br>
   * <br>
   * Use this method in every implementation of {@link PatchOperationHandler} interface methods.
   *
   * @param resourceId The resource id of the handled resource.
   * @param handleOperation Supplier that returns <code>true</code>, if the operation changed data (otherwise
   *          <code>false</code>). A new admin event is only added to the {@link #scimAdminEventList} if it returns
   *          <code>true</code>.
   * @param patchOperation The handled patch operation.
   * @return the result of
   *         {@link #executeAndAddAdminEvent(String, Supplier, PatchOperation, org.keycloak.events.admin.ResourceType)}.
   */
  public boolean executeAndAddAdminEvent(String resourceId,
                                         Supplier<Boolean> handleOperation,
                                         PatchOperation patchOperation)
  {
    return executeAndAddAdminEvent(resourceId, handleOperation, patchOperation, null);
  }

  /**
   * Execute the given <code>handleOperation</code> and if this operation changed data, a new admin event will be
   * added by {@link #addAdminEvent(String, PatchOperation, org.keycloak.events.admin.ResourceType)} to
   * {@link #scimAdminEventList}.<br>
   * <br>
   * Use this method in every implementation of {@link PatchOperationHandler} interface methods.
   *
   * @param resourceId The resource id of the handled resource.
   * @param handleOperation Supplier that returns <code>true</code>, if the operation changed data (otherwise
   *          <code>false</code>). A new admin event is only added to the {@link #scimAdminEventList} if it returns
   *          <code>true</code>.
   * @param patchOperation The handled patch operation.
   * @param keycloakResourceType *Optional* The Keycloak resource type, which is the subject of the handled patch
   *          operation (e.g. user). May be <code>null</code>, in which case it is determined by the type of the
   *          handled SCIM resource.
   * @return <code>true</code> if the operation changed data otherwise <code>false</code>
   */
  public boolean executeAndAddAdminEvent(String resourceId,
                                         Supplier<Boolean> handleOperation,
                                         PatchOperation patchOperation,
                                         org.keycloak.events.admin.ResourceType keycloakResourceType)
  {
    // The operation runs first. The event is only recorded when it reports a change, and it is
    // registered later in getUpdatedResource.
    boolean wasChanged = handleOperation.get();
    if (wasChanged)
    {
      // The recorded event stores the operation, its path and its values node.
      addAdminEvent(resourceId, patchOperation, keycloakResourceType);
    }
    return wasChanged;
  }

  /**
   * Removing extension references is not supported here. The operation is ignored and reports no change.
   *
   * @param removeExtensionRefOperation the operation instance
   * @return always <code>false</code>
   */
  @Override
  public boolean handleOperation(String resourceId, RemoveExtensionRefOperation removeExtensionRefOperation)
  {
    // The supplier always returns false, so this operation never records an event.
    return executeAndAddAdminEvent(resourceId, () -> false, removeExtensionRefOperation);
  }

  /**
   * handles all add or replace operations on simple attributes
   *
   * @param simpleAttributeOperation the operation instance
   * @return <code>true</code> if this operation has changed an attribute false otherwise
   */
  @Override
  public boolean handleOperation(String resourceId, SimpleAttributeOperation simpleAttributeOperation)
  {
    AttributePathRoot attributePath = simpleAttributeOperation.getAttributePath();
    // The addressed attribute is saved, and an event is recorded only if saveAttribute reports a
    // change.
    return executeAndAddAdminEvent(resourceId,
                                   () -> saveAttribute(attributePath.getDirectlyReferencedAttribute(),
                                                       simpleAttributeOperation.getValueStringList()),
                                   simpleAttributeOperation);
  }

  /**
   * handles add, replace and remove operations on multivalued simple attributes. Add-operations append the new
   * values to the existing ones, remove-operations with a filter only remove the matching values.
   *
   * @param multivaluedSimpleAttributeOperation the multivalued simple operation
   * @return if this operation did any changes to the data of this resource
   */
  @Override
  public boolean handleOperation(String resourceId,
                                 MultivaluedSimpleAttributeOperation multivaluedSimpleAttributeOperation)
  {
    return executeAndAddAdminEvent(resourceId, () -> {
      AttributePathRoot attributePath = multivaluedSimpleAttributeOperation.getAttributePath();
      SchemaAttribute directlyReferencedAttribute = attributePath.getDirectlyReferencedAttribute();
      PatchOp patchOp = multivaluedSimpleAttributeOperation.getPatchOp();
      final Map<String, List<String>> attributes = getAttributes();
      String attributeName = getDatabaseAttributeMappingName(attributePath.getDirectlyReferencedAttribute());
      // A missing attribute is treated as an empty list, so nothing here has to check for null.
      List<String> currentValues = Optional.ofNullable(attributes.get(attributeName)).orElseGet(ArrayList::new);

      // Remove without a filter clears the whole attribute. It reports a change only if values
      // existed before.
      if (PatchOp.REMOVE.equals(patchOp) && !attributePath.isWithFilter())
      {
        setAttribute(attributeName, null);
        return !currentValues.isEmpty();
      }
      else if (PatchOp.REMOVE.equals(patchOp))
      {
        // With a filter, only the values selected by the filter are removed, and the remaining
        // list is saved.
        List<String> newValues = PatchFilterResolver.filterSimpleMultivalued(attributePath, currentValues);
        // The filtered remainder is compared with the stored values, and is written only if it
        // differs.
        return saveAttribute(attributePath.getDirectlyReferencedAttribute(), newValues);
      }
      else if (PatchOp.REPLACE.equals(patchOp))
      {
        // Replace stores the new values only when they differ from the current ones.
        return saveAttribute(attributePath.getDirectlyReferencedAttribute(),
                             multivaluedSimpleAttributeOperation.getValueStringList());
      }
      else
      {
        // Add
        List<String> newValues = multivaluedSimpleAttributeOperation.getValueStringList();
        // Add puts the existing values in front of the new ones. saveAttribute then skips the
        // write only if the resulting list equals the stored one.
        newValues.addAll(0, currentValues);
        return saveAttribute(directlyReferencedAttribute, newValues);
      }
    }, multivaluedSimpleAttributeOperation);
  }

  /**
   * removes all stored sub-attributes of a complex attribute
   *
   * @return <code>true</code> if this operation has changed an attribute false otherwise
   */
  @Override
  public boolean handleOperation(String resourceId,
                                 RemoveComplexAttributeOperation removeComplexAttributeOperation)
  {
    // Each stored sub-attribute of the complex attribute is removed, and an event is recorded if
    // any existed.
    return executeAndAddAdminEvent(resourceId, () -> {
      final Map<String, List<String>> attributes = getAttributes();
      AttributePathRoot attributePath = removeComplexAttributeOperation.getAttributePath();
      SchemaAttribute complexAttribute = attributePath.getDirectlyReferencedAttribute();
      boolean wasChanged = false;
      for ( SchemaAttribute subAttribute : complexAttribute.getSubAttributes() )
      {
        String attributeName = getDatabaseAttributeMappingName(subAttribute);
        // Only sub-attributes stored under their unindexed mapped name are removed, and only their
        // presence decides the change flag.
        if (attributes.containsKey(attributeName))
        {
          removeAttribute(attributeName);
          wasChanged = true;
        }
      }
      return wasChanged;
    }, removeComplexAttributeOperation);
  }

  /**
   * updates or adds a multivaluedComplex attribute in the database
   *
   * @param operation holds all the information needed to persist a multivaluedComplex attribute
   * @return if this operation did any changes to the data of this resource
   */
  @Override
  public boolean handleOperation(String resourceId, MultivaluedComplexAttributeOperation operation)
  {
    // The element is handled by the nested handler, and an event is recorded on change.
    return executeAndAddAdminEvent(resourceId, () -> multivaluedComplexAttributeHandler.handleOperation(operation),
                                   operation);
  }

  /**
   * updates or adds a multivalued sub-attribute of a multivaluedComplex attribute in the database. This operation is
   * only accepted if a filter-expression is present!
   *
   * @param operation holds all the information needed to persist a multivaluedComplex attribute
   * @return if this operation did any changes to the data of this resource
   */
  @Override
  public boolean handleOperation(String resourceId, MultivaluedComplexMultivaluedSubAttributeOperation operation)
  {
    // Without a filter the target element cannot be chosen, so the request is rejected with
    // invalidPath before anything is changed.
    if (!operation.isWithFilter())
    {
      throw new BadRequestException("Patch operations on multivalued complex sub-attributes without filters are forbidden: "
                                    + operation.getAttributePath().toString(),
                                    "invalidPath");
    }
    return executeAndAddAdminEvent(resourceId, () -> multivaluedComplexAttributeHandler.handleOperation(operation),
                                   operation);
  }

  /**
   * updates or adds a simple sub-attribute of a multivaluedComplex attribute in the database. This operation is only
   * accepted if a filter-expression is present!
   *
   * @param operation holds all the information needed to persist a multivaluedComplex attribute
   * @return if this operation did any changes to the data of this resource
   */
  @Override
  public boolean handleOperation(String resourceId,
                                 MultivaluedComplexSimpleSubAttributeOperation operation)
  {
    if (!operation.isWithFilter())
    {
      throw new BadRequestException("Patch operations on multivalued complex sub-attributes without filters are forbidden: "
                                    + operation.getAttributePath().toString(),
                                    "invalidPath");
    }
    // The operation is only passed on once the filter check has succeeded.
    return executeAndAddAdminEvent(resourceId, () -> multivaluedComplexAttributeHandler.handleOperation(operation),
                                   operation);
  }

  /**
   * sets the last-modified timestamp and registers the collected admin events if data was changed, and reads the
   * patched resource if a patch result is to be returned
   *
   * @param wasChanged if this request has changed data in the resource
   * @return the patched resource or <code>null</code> if no patch result is to be returned
   */
  @Override
  public T getUpdatedResource(String resourceId,
                              T jsonNodes,
                              boolean wasChanged,
                              List<SchemaAttribute> attributes,
                              List<SchemaAttribute> excludedAttributes,
                              Context context)
  {
    // The context must be a ScimResourceKeycloakContext, otherwise a ClassCastException is thrown.
    ScimResourceKeycloakContext scimContext = (ScimResourceKeycloakContext)context;
    if (wasChanged)
    {
      // set the last modified timestamp
      setAttribute(ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY,
                   List.of(String.valueOf(Instant.now().toEpochMilli())));

      // Use the same admin audit builder instance and add all patch admin events to it to keep the "batch"
      // of events together.
      ScimAdminEventBuilder scimAdminEventBuilder = scimContext.getAdminEventAuditer();
      // Events are registered only after all operations have run and only if something changed. A
      // patch that changes nothing registers none, even if events were collected.
      scimAdminEventList.forEach(adminEvent -> adminEvent.registerEvent(scimAdminEventBuilder));
    }

    KeycloakPatchConfig keycloakPatchConfig = (KeycloakPatchConfig)patchConfig;
    // The resource is read again only if either the request or the Keycloak patch config asks for
    // the result. This assumes patchConfig is a KeycloakPatchConfig.
    if (!(scimContext.isReturnPatchResult() || keycloakPatchConfig.isPatchReturnResources()))
    {
      return null;
    }
    // The resource is read again with the requested attribute selection.
    return resourceHandler.getResource(resourceId, attributes, excludedAttributes, context);
  }

  /**
   * Gives an implementation the ability to manipulate the mapping of array-attributes with indices before invoking
   * the filter logic for patch-operations on multivalued-complex-attributes.
   *
   * @param attributeIndexMappings contains a map with the index as key and attribute-name-values list. the map keys do
   *          not contain the array-index like this 'operations[0].method' where '[0]' has to be appended during the
   *          adding of the values in this map
   * @param operation the patch operation
   */
  protected abstract void addAdditionalElementsBeforeFiltering(Map<Integer, Map<String, List<String>>> attributeIndexMappings,
                                                               PatchOperation operation);

  /**
   * Gives an implementation the ability to remove certain filtered attributes itself. The return value represents
   * whether the attributes were changed or not.
   *
   * @param matchingIndex the index of the complex attribute that is deleted the attributeIndexMappings map
   * @param attributeIndexMappings the filtered map that is now removed.
   * @param matchingAttribute the complex attribute with all attributes that are removed. Map key names do not contain
   *          the array index for this attribute
   * @param operation the patch operation
   * @return the boolean whether the attributes were changed or not.
   */
  protected abstract boolean removeSpecialHandledAttribute(Integer matchingIndex,
                                                           Map<Integer, Map<String, List<String>>> attributeIndexMappings,
                                                           Map<String, List<String>> matchingAttribute,
                                                           PatchOperation operation);

  /**
   * Gives an implementation the ability to replace certain attributes with a new set of values itself. The return
   * value represents whether the attributes were changed or not.
   *
   * @param attributeIndexMappings the affected elements mapped by their index
   * @param newElements the new node elements with a new list of values for the given row
   * @param operation the patch operation
   * @return the boolean whether the attributes were changed or not.
   */
  protected abstract boolean replaceSpecialHandledAttribute(Map<Integer, Map<String, List<String>>> attributeIndexMappings,
                                                            ArrayNode newElements,
                                                            PatchOperation operation);

  /**
   * Finds free indexes for multiValuedComplexAttributes. In case no elements exist it can just return the amount of
   * indexes that are requested starting from 0.
   *
   * @param indexSet a set of integers of all existing indexes for the referenced multiValuedComplex attribute
   * @param numberOfIndicesToGet the number of free indexes that are requested
   * @return the calculated or found indexes for the referenced multiValuedComplex attribute
   */
  protected List<Integer> getNextFreeIndexes(Set<Integer> indexSet, int numberOfIndicesToGet)
  {
    // With no existing elements the free indexes are 0 to n-1. For example asking for 3 gives
    // [0,1,2]. Asking for 0 gives an empty list in this branch and in the gap-free branch.
    if (indexSet.isEmpty())
    {
      //noinspection unchecked
      return new ArrayList(IntStream.range(0, numberOfIndicesToGet).boxed().toList());
    }
    else
    {
      List<Integer> indexList = new ArrayList<>(indexSet);
      Collections.sort(indexList);
      // The highest existing index decides whether the set has gaps.
      int lastElement = indexList.get(indexList.size() - 1);

      // arrays like [0, 1, 2] where all indices are present -> simply return the next incremented values independent of their index
      if (lastElement == indexList.size() - 1)
      {
        int nextElement = lastElement + 1;
        // next elements in the incremented series
        //noinspection unchecked
        return new ArrayList(IntStream.range(nextElement, nextElement + numberOfIndicesToGet).boxed().toList());
      }

      // arrays like [0, 2, 4] with non existing elements in between -> iterate series and save free indices
      List<Integer> freeIndexes = new ArrayList<>();
      // Gaps are filled first, starting at 0, and the loop keeps going past the highest index
      // until enough are found. For example {0,2,4} asking for 3 gives [1,3,5].
      int index = 0;
      do
      {
        if (!indexSet.contains(index))
        {
          freeIndexes.add(index);
        }
        // Every index is checked in turn, including those above the current highest.
        index += 1;
      }
      while (freeIndexes.size() < numberOfIndicesToGet);

      // Exactly the requested number of free indexes is returned.
      return freeIndexes;
    }
  }

  /**
   * @param matchingIndex the index of a filtered complex attribute
   * @param attributeName the name of the attribute within the complex attribute
   * @return the indexed attribute-name that is known for an array-attribute within the scim-server
   */
  protected String getIndexedAttributeName(Integer matchingIndex, String attributeName)
  {
    // Appends the index to the mapped attribute name. For example, 3 and "emails.value" give
    // "emails.value[3]".
    return String.format("%s[%s]", attributeName, matchingIndex);
  }

  /**
   * Handles the patch-operations on multivalued-complex-attributes whose elements are stored with indexed attribute
   * names
   */
  class MultivaluedComplexAttributeHandler implements AttributeHelper
  {

    /**
     * the resource-type of this resource
     */
    private final ResourceType resourceType;

    /**
     * the attributes of the resource
     */
    private final Supplier<Map<String, List<String>>> attributesSupplier;

    /**
     * will map for each multivalued complex type the index and the sub-attributes with their names<br>
     * the key of this map holds the <b>main</b>-attribute
     */
    private Map<SchemaAttribute, Map<Integer, Map<String, List<String>>>> attributeNameIndex;

    /**
     * shortcut method for throwing an exception if a filtered patch-operation has no target
     */
    private static void throwNoTargetException(PatchOperation<ArrayNode> operation)
    {
      // This always throws a BadRequestException with the scimType "noTarget".
      throw new BadRequestException(String.format("No target found for patch-operation: (%s) %s",
                                                  operation.getPatchOp(),
                                                  operation.getAttributePath().toString()),
                                    "noTarget");
    }

    /**
     * will map each multivalued complex type to a map containing for each index the sub-attributes and their mapping
     * names (names without array-indices)
     */
    @SuppressWarnings({
      "unchecked",
      "rawtypes"
    })
    private void calculateAttributeNameIndex()
    {
      Set<SchemaAttribute> multiValuedComplexTypes = resourceType.getMultivaluedComplexRegister().keySet();
      final Map<String, List<String>> attributes = attributesSupplier.get();
      attributeNameIndex = new HashMap<>();
      // Builds a map for every multivalued complex attribute of the resource type from one
      // snapshot of the attributes. Later operations in the same handler instance work on this
      // cached structure and change it in place.
      final Map<SchemaAttribute, Map<Integer, Map<String, List<String>>>> index = multiValuedComplexTypes.stream()
                                                                                                         .collect(Collectors.toMap(mc -> mc,
                                                                                                                                   multiComplex -> {
                                                                                                                                     String mappedName = getDatabaseAttributeMappingName(multiComplex);
                                                                                                                                     Map<Integer, Map<String, List<String>>> attributeIndexMappings = new HashMap<>();
                                                                                                                                     for ( String attributeName : attributes.keySet() )
                                                                                                                                     {
                                                                                                                                       // Only keys that start with the mapped name plus a
                                                                                                                                       // dot and end with ']' count as elements. For
                                                                                                                                       // example "emails.value[2]" is filed under index 2
                                                                                                                                       // with the name "emails.value", while plain keys
                                                                                                                                       // like "emails" are skipped.
                                                                                                                                       if (attributeName.endsWith("]")
                                                                                                                                           && attributeName.startsWith(mappedName
                                                                                                                                                                       + "."))
                                                                                                                                       {
                                                                                                                                         // The index is the text between the first '[' and
                                                                                                                                         // the closing ']', so the name before the bracket
                                                                                                                                         // must contain no '['. A non-numeric index makes
                                                                                                                                         // Integer.parseInt throw a NumberFormatException.
                                                                                                                                         int startIndex = attributeName.indexOf('[');
                                                                                                                                         int arrayIndex = Integer.parseInt(attributeName.substring(startIndex
                                                                                                                                                                                                   + 1,
                                                                                                                                                                                                   attributeName.length()
                                                                                                                                                                                                                 - 1));
                                                                                                                                         // Sub-attributes of the same index are collected
                                                                                                                                         // into one map.
                                                                                                                                         Map<String, List<String>> attributeNameList = attributeIndexMappings.computeIfAbsent(arrayIndex,
                                                                                                                                                                                                                             k -> new HashMap<>());
                                                                                                                                         // The stored map key is the name without its index,
                                                                                                                                         // matching getDatabaseAttributeMappingName.
                                                                                                                                         String nameWithoutIndex = attributeName.substring(0,
                                                                                                                                                                                           startIndex);
                                                                                                                                         attributeNameList.put(nameWithoutIndex,
                                                                                                                                                               attributes.get(attributeName));
                                                                                                                                       }
                                                                                                                                     }
                                                                                                                                     return attributeIndexMappings;
                                                                                                                                   }));
      // The index is built first and then published in one step, so the field is only complete
      // after this call.
      attributeNameIndex.putAll(index);
    }

    /**
     * updates, adds or removes elements or sub-attributes of a multivaluedComplex attribute in the database
     *
     * @param operation holds all the information needed to persist a multivaluedComplex attribute
     * @return if this operation changed any data
     */
    @SuppressWarnings("java:S3776")
    public boolean handleOperation(PatchOperation operation)
    {
      // A filtered operation whose values hold more than one element is rejected before any
      // attribute is touched.
      if (operation.isWithFilter() && PatchOp.REPLACE.equals(operation.getPatchOp())
          && operation.getValueStringList().size() > 1)
      {
        throw new BadRequestException(String.format("Replace operations on multivalued complex types with filter expressions may only have a single value but found '%s' elements",
                                                    operation.getValueStringList().size()));
      }
      boolean wasChanged = false;
      // The mapping is keyed by the main attribute, not the sub-attribute.
      Map<Integer, Map<String, List<String>>> attributeIndexMappings = this.getIndexMappings(operation.getAttributePath()
                                                                                                      .getSchemaAttribute());

      // implementations get the possibility to remap the attributes before the filtering is done
      addAdditionalElementsBeforeFiltering(attributeIndexMappings, operation);

      // in case of a multi-complex operation with filter we need to determine the matching indexes
      Set<Integer> filterMatchingIndexes = findMatchingIndexes(operation.getAttributePath(), attributeIndexMappings);

      // a filter expression that matches no element has no target unless the MS-Azure workaround creates a new element
      // for add or replace operations
      if (operation.isWithFilter() && filterMatchingIndexes.isEmpty())
      {
        // The workaround applies only to add or replace with a single attribute comparison as the
        // filter. A filter combined with and, or or not still ends in a noTarget error.
        if (patchConfig.isMsAzureFilterWorkaroundActive()
            && !PatchOp.REMOVE.equals(operation.getPatchOp())
            && operation.getAttributePath().getChild() instanceof AttributeExpressionLeaf attributeExpressionLeaf)
        {
          SchemaAttribute subAttribute = operation.getAttributePath().getSubAttribute();
          // A new element is created at the next free index, and only the addressed sub-attribute
          // is set, taken from the text of the values node.
          Integer nextIndex = getNextFreeIndexes(attributeIndexMappings.keySet(), 1).get(0);
          Map<String, List<String>> complexAttribute = Optional.ofNullable(attributeIndexMappings.get(nextIndex))
                                                               .orElseGet(() -> {
                                                                 // A fresh element map is registered at the new
                                                                 // index, so the index counts as used.
                                                                 Map<String, List<String>> complex = new HashMap<>();
                                                                 attributeIndexMappings.put(nextIndex, complex);
                                                                 return complex;
                                                               });
          String attributeName = getDatabaseAttributeMappingName(subAttribute);
          // The value is stored as the text of the values node.
          complexAttribute.put(attributeName, List.of(operation.getValuesNode().asText()));
          // Only with eq does the filter value become part of the new element. That lets the
          // second call to findMatchingIndexes match the new index, so the add or replace below
          // has a target.
          if (Comparator.EQ.equals(attributeExpressionLeaf.getComparator()))
          {
            // an eq-filter also defines the value of the filtered attribute in the new element
            String filterAttributeName = getDatabaseAttributeMappingName(attributeExpressionLeaf.getSchemaAttribute());
            complexAttribute.put(filterAttributeName, List.of(attributeExpressionLeaf.getValue()));
          }
          // The filter is evaluated again so the newly created element is included in the matching
          // indexes.
          filterMatchingIndexes = findMatchingIndexes(operation.getAttributePath(), attributeIndexMappings);
        }
        else
        {
          // This always throws, so the code below only runs with at least one matching index
          // whenever a filter is present.
          throwNoTargetException(operation);
        }
      }

      // Dispatch order matters. Remove is checked first, whether or not there is a filter. Only
      // after that does a filter select the add-or-replace-with-filter paths, and only operations
      // without a filter reach add or replace on the whole list.
      if (PatchOp.REMOVE.equals(operation.getPatchOp()))
      {
        if (operation.isReferencingSubAttribute())
        {
          // The change flag combines the results of the hook and the storage removal.
          wasChanged = removeMultiComplexSubAttributes(operation, filterMatchingIndexes, attributeIndexMappings)
                       || wasChanged;
        }
        else
        {
          wasChanged = removeMultiComplexAttributes(operation, filterMatchingIndexes, attributeIndexMappings)
                       || wasChanged;
        }
      }
      else if (operation.getAttributePath().isWithFilter())
      {
        if (operation.isReferencingSubAttribute())
        {
          // Add or replace on one sub-attribute of every matching element.
          wasChanged = addOrReplaceMultiComplexSubAttributeWithFilter(operation,
                                                                      filterMatchingIndexes,
                                                                      attributeIndexMappings);
        }
        else
        {
          // Add or replace of whole elements that match the filter.
          wasChanged = addOrReplaceMultiComplexAttributeWithFilter(operation, filterMatchingIndexes, attributeIndexMappings);
        }
      }
      else
      {
        // no filter expression is found in the patch-operation
        if (PatchOp.ADD.equals(operation.getPatchOp()))
        {
          // An add without a filter appends new elements.
          wasChanged = addMultiComplexAttributeWithoutFilter(operation, attributeIndexMappings);
        }
        else
        {
          // replace operation without filter
          wasChanged = replaceMultiComplexAttributeWithoutFilter(operation, filterMatchingIndexes, attributeIndexMappings);
        }
      }
      return wasChanged;
    }

    /**
     * will append all new elements to the multivalued-complex-attribute. If a new element is primary, all other
     * elements lose their primary flag
     *
     * @param operation the incoming operations with all array attributes
     * @param oldElements the elements in the database
     * @return <code>true</code> if a new attribute was added
     */
    @SuppressWarnings("java:S3776")
    private boolean addMultiComplexAttributeWithoutFilter(PatchOperation operation,
                                                          Map<Integer, Map<String, List<String>>> oldElements)
    {
      // The values node is expected to be an array of element nodes here.
      ArrayNode newElementArray = (ArrayNode)operation.getValuesNode();
      SchemaAttribute mainAttribute = operation.getSchemaAttribute();
      boolean wasChanged = false;
      List<SchemaAttribute> subAttributes = mainAttribute.getSubAttributes();

      // collect the free indexes
      final Integer requiredFreeIndexes = oldElements.size() - attributeNameIndex.get(mainAttribute).size()
                                          + newElementArray.size();
      // The free indexes are taken from the keys of the current elements.
      List<Integer> nextFreeIndexes = getNextFreeIndexes(oldElements.keySet(), requiredFreeIndexes);

      int indexOfNewPrimary = -1;
      for ( JsonNode newElement : newElementArray )
      {
        // Each new element takes the next free index. The list was fetched with enough entries for
        // every new element.
        int nextIndex = nextFreeIndexes.get(0);
        nextFreeIndexes.remove(0);
        Map<String, List<String>> newComplexAttribute = new HashMap<>();
        for ( SchemaAttribute subAttribute : subAttributes )
        {
          JsonNode newSubNode = newElement.get(subAttribute.getName());
          if (newSubNode == null || newSubNode.isNull())
          {
            // Missing or null sub-values are skipped. An element with only null values still takes
            // up an index in the cached map.
            continue;
          }
          String attributeName = getDatabaseAttributeMappingName(subAttribute);
          List<String> values = new ArrayList<>();
          if (newSubNode.isArray())
          {
            // Array sub-values are stored as one string per element, and any other value as its
            // text.
            newSubNode.forEach(node -> values.add(node.asText()));
          }
          else
          {
            values.add(newSubNode.asText());
          }
          newComplexAttribute.put(attributeName, values);
          wasChanged = true;
          // Only the first value of primary is compared, case-insensitively, against "true". The
          // last new element marked primary wins.
          if ("primary".equals(subAttribute.getName()) && Boolean.TRUE.toString().equals(values.get(0).toLowerCase()))
          {
            indexOfNewPrimary = nextIndex;
          }
        }
        // The new element enters the cached map and is written in the loop below.
        oldElements.put(nextIndex, newComplexAttribute);
      }

      for ( Map.Entry<Integer, Map<String, List<String>>> integerMapEntry : oldElements.entrySet() )
      {
        int currentIndex = integerMapEntry.getKey();
        Map<String, List<String>> complexNode = integerMapEntry.getValue();

        // Every element other than the new primary loses its primary flag, including older
        // elements. This keeps at most one primary set to true.
        if (currentIndex != indexOfNewPrimary)
        {
          // Assumes the attribute schema defines a "primary" sub-attribute.
          SchemaAttribute primaryAttribute = mainAttribute.getSubAttribute("primary");
          String attributeName = getDatabaseAttributeMappingName(primaryAttribute);
          List<String> primaryValue = complexNode.get(attributeName);
          // Only a first value of "true" is reset to "false".
          if (primaryValue != null && primaryValue.get(0).toLowerCase().equals(Boolean.TRUE.toString()))
          {
            primaryValue = new ArrayList<>();
            primaryValue.add(Boolean.FALSE.toString());
            complexNode.put(attributeName, primaryValue);
          }
        }

        // All elements, old and new, are written back through saveAttribute, which skips unchanged
        // values. So only the primary flags that were reset and the new elements cause writes.
        for ( SchemaAttribute subAttribute : subAttributes )
        {
          String attributeName = getDatabaseAttributeMappingName(subAttribute);
          List<String> value = complexNode.get(attributeName);
          if (value == null)
          {
            continue;
          }
          // saveAttribute writes the value only if it differs from what is stored.
          saveAttribute(subAttribute, currentIndex, value);
        }
      }
      // The implementation hook runs after the storage writes, and its result is combined into the
      // change flag.
      wasChanged = replaceSpecialHandledAttribute(oldElements, newElementArray, operation) || wasChanged;
      return wasChanged;
    }

    /**
     * will add or change the sub-attributes of all found complex attribute
     *
     * @param operation the current operation
     * @param filterMatchingIndexes the indexes that matches the filter expression
     * @param attributeIndexMappings all available array indexes for this type
     * @return <code>true</code> if a new attribute was added or replaced, <code>false</code> otherwise
     */
    @SuppressWarnings("java:S3776")
    private boolean addOrReplaceMultiComplexSubAttributeWithFilter(PatchOperation operation,
                                                                   Set<Integer> filterMatchingIndexes,
                                                                   Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      // The directly referenced attribute is the sub-attribute being changed.
      SchemaAttribute subAttribute = operation.getDirectlyReferencedAttribute();
      // Setting primary to true is only allowed on a single element, because primary must be
      // unique within the list.
      if ("primary".equals(subAttribute.getName())
          && Boolean.parseBoolean(operation.getValueStringList().get(0).toString()))
      {
        if (filterMatchingIndexes.size() > 1)
        {
          String errorMessage = String.format("Cannot add primary-attribute with value 'true' to multiple targets on attribute '%s'. "
                                              + "Please change your filter expression to match only a single element.",
                                              subAttribute.getParent().getFullResourceName());
          throw new BadRequestException(errorMessage, "invalidFilter");
        }

        // The earlier check guarantees at most one matching index, and the filter step guarantees
        // at least one.
        int matchingIndex = filterMatchingIndexes.iterator().next();
        // Uses the cached elements of the parent attribute, not the filtered mapping.
        Map<Integer, Map<String, List<String>>> complexNodeMap = attributeNameIndex.get(subAttribute.getParent());
        // The primary flag is removed from every other element that currently has it set to true,
        // before the matching element is updated.
        for ( Integer index : complexNodeMap.keySet() )
        {
          if (matchingIndex == index)
          {
            // the filter matching element is handled below
            continue;
          }

          // The element map is read from the cache, not from the store.
          Map<String, List<String>> complexNode = complexNodeMap.get(index);
          String attributeName = getDatabaseAttributeMappingName(subAttribute);
          List<String> primaryValue = complexNode.get(attributeName);
          // Only stored values that parse as true are removed. Values such as "false" are left in
          // place.
          if (primaryValue != null && !primaryValue.isEmpty() && Boolean.parseBoolean(primaryValue.get(0)))
          {
            String indexedAttributeName = getIndexedAttributeName(index, attributeName);
            removeAttribute(indexedAttributeName);
          }
        }
      }
      Map<Integer, Map<String, List<String>>> filterMatchingNodes = new HashMap<>();
      final Map<String, List<String>> attributes = getAttributes();
      boolean wasChanged = false;
      for ( Integer index : filterMatchingIndexes )
      {
        // The element exists because its index came from the filter result.
        Map<String, List<String>> existingComplexAttribute = attributeIndexMappings.get(index);
        filterMatchingNodes.put(index, existingComplexAttribute);
        String subAttributeName = getDatabaseAttributeMappingName(subAttribute);
        String indexedSubAttributeName = getIndexedAttributeName(index, subAttributeName);
        List<String> subAttributeValues = Optional.ofNullable(existingComplexAttribute.get(subAttributeName))
                                                  .orElseGet(ArrayList::new);
        boolean changedAttribute = false;
        // Compares the incoming node with the stored values of the sub-attribute.
        boolean isEqual = isSimpleAttributeEqual(subAttribute, operation.getValuesNode(), subAttributeValues);
        // With the MS-Azure workaround active, the value is written even when it is equal, so
        // changedAttribute is true on every matching element.
        if (!isEqual || patchConfig.isMsAzureFilterWorkaroundActive())
        {
          // A multivalued sub-attribute only changes on add, which appends, or replace, which
          // overwrites. Any other operation leaves it as it is.
          if (subAttribute.isMultiValued())
          {
            if (operation.isAddOp())
            {
              // Add appends the new values to a copy of the existing list and keeps the old values
              // first.
              List<String> newValues = new ArrayList<>(subAttributeValues);
              operation.getValuesNode().forEach(node -> newValues.add(node.asText()));
              setAttribute(indexedSubAttributeName, newValues);
              changedAttribute = true;
            }
            else if (operation.isReplaceOp())
            {
              // Replace discards the existing values and stores only the new ones.
              List<String> newValues = new ArrayList<>();
              operation.getValuesNode().forEach(node -> newValues.add(node.asText()));
              setAttribute(indexedSubAttributeName, newValues);
              changedAttribute = true;
            }
          }
          else
          {
            // A single-valued sub-attribute always stores exactly one text value.
            List<String> newValues = new ArrayList<>();
            newValues.add(operation.getValuesNode().asText());
            setAttribute(indexedSubAttributeName, newValues);
            changedAttribute = true;
          }
        }
        // The hook receives a one-element array holding only the addressed sub-attribute, plus all
        // matching nodes seen so far.
        ObjectNode complexNode = new ObjectNode(JsonNodeFactory.instance);
        complexNode.set(subAttribute.getName(), operation.getValuesNode());
        replaceSpecialHandledAttribute(filterMatchingNodes,
                                       new ArrayNode(JsonNodeFactory.instance, List.of(complexNode)),
                                       operation);
        if (changedAttribute)
        {
          // adding missing attributes to not put the whole resource to null
          for ( String attributeName : existingComplexAttribute.keySet() )
          {
            String indexedAttributeName = getIndexedAttributeName(index, attributeName);
            if (!attributes.containsKey(indexedAttributeName))
            {
              setAttribute(indexedAttributeName, existingComplexAttribute.get(attributeName));
            }
          }
        }
        wasChanged = changedAttribute || wasChanged;
      }
      return wasChanged;
    }

    /**
     * compares all existing elements with the new incoming elements and updates the filter matching elements with the
     * values of the new element
     *
     * @param operation holds all the information needed to persist a multivaluedComplex attribute
     * @param filterMatchingIndexes the indexes that matches the filter expression of the patch expression
     * @param attributeIndexMappings all available array indexes for this type
     * @return <code>true</code> if a new attribute was added or replaced, <code>false</code> otherwise
     */
    private boolean addOrReplaceMultiComplexAttributeWithFilter(PatchOperation operation,
                                                                Set<Integer> filterMatchingIndexes,
                                                                Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      // The left side holds the matching elements without an equal new value, and the right side
      // holds the new values without an equal element.
      Pair<Map<Integer, Map<String, List<String>>>, ArrayNode> updateElements = compareExistingWithNewElements(operation,
                                                                                                               filterMatchingIndexes,
                                                                                                               attributeIndexMappings);
      Map<Integer, Map<String, List<String>>> elementsToUpdate = updateElements.getLeft();
      // only the first new element is used
      ArrayNode elementsWithNewValues = updateElements.getRight();
      // Only the first element left over from the comparison is applied to every matching index.
      // An empty remainder means there is nothing to change.
      if (elementsWithNewValues.isEmpty())
      {
        return false;
      }
      ObjectNode newComplexNode = (ObjectNode)elementsWithNewValues.get(0);
      SchemaAttribute mainAttribute = operation.getSchemaAttribute();
      boolean wasChanged = false;
      List<SchemaAttribute> subAttributes = mainAttribute.getSubAttributes();
      for ( SchemaAttribute subAttribute : subAttributes )
      {
        JsonNode newSubNode = newComplexNode.get(subAttribute.getName());
        // Sub-attributes absent from the new element stay as they are.
        if (newSubNode == null)
        {
          continue;
        }
        String subAttributeMapping = getDatabaseAttributeMappingName(subAttribute);
        // An explicit null in the new element clears that sub-attribute on every target. The
        // cleared list is removed from storage in the loop below.
        if (newSubNode.isNull())
        {
          for ( Map.Entry<Integer, Map<String, List<String>>> complexEntryNode : elementsToUpdate.entrySet() )
          {
            Map<String, List<String>> originalComplexNode = complexEntryNode.getValue();
            List<String> originalSubNode = originalComplexNode.get(subAttributeMapping);
            if (originalSubNode != null)
            {
              // The cached list is cleared in place, so it is empty for the write loop below.
              originalSubNode.clear();
              wasChanged = true;
            }
          }
        }
        else
        {
          for ( Map.Entry<Integer, Map<String, List<String>>> complexEntryNode : elementsToUpdate.entrySet() )
          {
            Map<String, List<String>> originalComplexNode = complexEntryNode.getValue();
            // A copy is taken so the new values are built apart from the stored list, and then put
            // into the cached element.
            List<String> originalSubNode = Optional.ofNullable(originalComplexNode.get(subAttributeMapping))
                                                   .map(ArrayList::new)
                                                   .orElseGet(ArrayList::new);
            originalSubNode.clear();
            if (newSubNode.isArray())
            {
              newSubNode.forEach(node -> originalSubNode.add(node.asText()));
            }
            else
            {
              originalSubNode.add(newSubNode.asText());
            }
            // Replaces the list in the cached element with the new values.
            originalComplexNode.put(subAttributeMapping, originalSubNode);
            wasChanged = true;
          }
        }
      }
      // each complex attribute is handled beforehand on the elementsToUpdate map
      final Map<String, List<String>> currentAttributes = getAttributes();
      for ( Map.Entry<Integer, Map<String, List<String>>> complexNodeEntry : elementsToUpdate.entrySet() )
      {
        for ( Map.Entry<String, List<String>> attributeNameEntry : complexNodeEntry.getValue().entrySet() )
        {
          String attributeName = attributeNameEntry.getKey();
          String indexedAttributeName = getIndexedAttributeName(complexNodeEntry.getKey(), attributeName);
          // The comparison is made against the store as read before the writes in this loop.
          List<String> currentValues = Optional.ofNullable(currentAttributes.get(indexedAttributeName))
                                               .orElseGet(ArrayList::new);
          List<String> newValues = attributeNameEntry.getValue();
          // Empty value lists remove the indexed attribute. Unchanged ones, compared as equal size
          // and same contents, are skipped without a write.
          if (newValues.isEmpty())
          {
            removeAttribute(indexedAttributeName);
            continue;
          }
          else if (currentValues.size() == newValues.size() && new HashSet<>(currentValues).containsAll(newValues))
          {
            // no changes
            continue;
          }
          // Only values that really differ are written, and only those mark a change here.
          setAttribute(indexedAttributeName, newValues);
          wasChanged = true;
        }
      }
      // The implementation hook receives the updated elements and the leftover new values, and its
      // result is combined into the change flag.
      wasChanged = replaceSpecialHandledAttribute(elementsToUpdate, elementsWithNewValues, operation) || wasChanged;
      return wasChanged;
    }

    private boolean replaceMultiComplexAttributeWithoutFilter(PatchOperation operation,
                                                              Set<Integer> filterMatchingIndexes,
                                                              Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      Pair<Map<Integer, Map<String, List<String>>>, ArrayNode> elementsToRemoveAndAdd = compareExistingWithNewElements(operation,
                                                                                                                       filterMatchingIndexes,
                                                                                                                       attributeIndexMappings);
      Map<Integer, Map<String, List<String>>> elementsToRemove = elementsToRemoveAndAdd.getLeft();
      ArrayNode elementsToAdd = elementsToRemoveAndAdd.getRight();
      // The implementation hook is called before any storage changes, whether the operation is add
      // or replace.
      replaceSpecialHandledAttribute(elementsToRemove, elementsToAdd, operation);
      // On replace, every existing element with no equal new value is deleted, while equal
      // elements stay at their current index.
      if (PatchOp.REPLACE.equals(operation.getPatchOp()))
      {
        // delete all elements that are not part of the new values
        elementsToRemove.forEach((index, complexNode) -> complexNode.forEach((attributeName, strings) -> removeAttribute(getIndexedAttributeName(index,
                                                                                                                                               attributeName))));
      }
      // Indexes freed by the deletion can be reused for the new elements on replace.
      Set<Integer> existingIndexes = new HashSet<>(attributeIndexMappings.keySet());
      final Set<Integer> indexesToRemove = elementsToRemove.keySet();
      if (PatchOp.REPLACE.equals(operation.getPatchOp()))
      {
        // Only replace frees the indexes of removed elements. Add keeps all existing indexes
        // occupied.
        existingIndexes.removeAll(indexesToRemove);
      }
      // Only the new values without an equal existing element are written, each one at a free
      // index.
      List<Integer> nextFreeIndexes = getNextFreeIndexes(existingIndexes, elementsToAdd.size());
      List<SchemaAttribute> subAttributes = operation.getSchemaAttribute().getSubAttributes();
      for ( JsonNode complexNode : elementsToAdd )
      {
        Integer nextIndex = nextFreeIndexes.get(0);
        nextFreeIndexes.remove(0);
        for ( SchemaAttribute subAttribute : subAttributes )
        {
          // Null or missing sub-values of a new element are not stored.
          JsonNode value = complexNode.get(subAttribute.getName());
          if (value == null || value.isNull())
          {
            continue;
          }
          // Each value is stored under the indexed mapped name.
          String mappingName = getIndexedAttributeName(nextIndex, getDatabaseAttributeMappingName(subAttribute));
          List<String> valuesToStore = new ArrayList<>();
          if (value.isArray())
          {
            value.forEach(node -> valuesToStore.add(node.asText()));
          }
          else
          {
            valuesToStore.add(value.asText());
          }
          // The values are written straight away, without comparing them to stored ones.
          setAttribute(mappingName, valuesToStore);
        }
      }
      // The change flag comes from the comparison result, not from what the store actually did.
      boolean wasChanged = !elementsToRemove.isEmpty() || !elementsToAdd.isEmpty();
      return wasChanged;
    }

    /**
     * compares the new nodes with the old existing one
     *
     * @return the existing elements without an equal new node and the new nodes without an equal existing element
     */
    private Pair<Map<Integer, Map<String, List<String>>>, ArrayNode> compareExistingWithNewElements(PatchOperation operation,
                                                                                                    Set<Integer> filterMatchingIndexes,
                                                                                                    Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      // Starts from a shallow copy of the filter-matching elements. Any element that is equal to a
      // new value is then dropped, so the left side holds the matching elements that have no equal
      // among the new values.
      Map<Integer, Map<String, List<String>>> elementsWithoutMatch = new HashMap<>();
      filterMatchingIndexes.forEach(index -> elementsWithoutMatch.put(index, attributeIndexMappings.get(index)));
      ArrayNode elementsToAdd = new ArrayNode(JsonNodeFactory.instance);
      Set<Integer> elementsWithMatch = new HashSet<>();
      AttributePathRoot attributePath = operation.getAttributePath();
      SchemaAttribute schemaAttribute = attributePath.getSchemaAttribute();
      // The values node is expected to be an array here.
      ArrayNode valuesNode = (ArrayNode)operation.getValuesNode();
      for ( int i = 0 ; i < valuesNode.size() ; i++ )
      {
        JsonNode newMultiComplexNode = valuesNode.get(i);
        Integer equalIndex = null;
        // Only filter-matching elements are candidates for equality. The first equal one wins, so
        // two identical new values can match the same element only once in the result set.
        for ( Integer filterMatchingIndex : filterMatchingIndexes )
        {
          Map<String, List<String>> existingMultiComplex = attributeIndexMappings.get(filterMatchingIndex);
          boolean nodesAreEqual = isMultiComplexEqual(schemaAttribute, newMultiComplexNode, existingMultiComplex);
          if (nodesAreEqual)
          {
            // The first equal element found is used, and the search stops there.
            equalIndex = filterMatchingIndex;
            break;
          }
        }
        if (equalIndex == null)
        {
          // A new value with no equal filter-matching element is treated as an addition.
          elementsToAdd.add(newMultiComplexNode);
        }
        else
        {
          // A matched element is kept out of the removal set.
          elementsWithMatch.add(equalIndex);
        }
      }
      // Removes the matched indexes from the copy, so only the unmatched existing elements remain.
      elementsWithMatch.forEach(elementsWithoutMatch::remove);
      return Pair.of(elementsWithoutMatch, elementsToAdd);
    }

    private boolean isMultiComplexEqual(SchemaAttribute parentAttribute,
                                        JsonNode complexNode,
                                        Map<String, List<String>> complexNode2)
    {
      boolean isEquals;
      List<SchemaAttribute> subAttributes = parentAttribute.getSubAttributes();
      // Sizes are compared first, so a new node with extra or missing fields is never equal. The
      // stored map keys are mapped database names, while the node keys are SCIM names.
      isEquals = complexNode.size() == complexNode2.size();
      if (!isEquals)
      {
        return false;
      }
      for ( SchemaAttribute subAttribute : subAttributes )
      {
        final String attributeMapping = getDatabaseAttributeMappingName(subAttribute);
        // Each sub-attribute is compared by its SCIM name on the node and by its mapped name in
        // the store.
        isEquals = isSimpleAttributeEqual(subAttribute,
                                          complexNode.get(subAttribute.getName()),
                                          complexNode2.get(attributeMapping));
        if (!isEquals)
        {
          return false;
        }
      }
      return true;
    }

    private boolean removeMultiComplexSubAttributes(PatchOperation operation,
                                                    Set<Integer> matchingIndexes,
                                                    Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      boolean wasChanged = false;
      final Map<String, List<String>> attributes = getAttributes();
      SchemaAttribute referencedSubAttribute = operation.getDirectlyReferencedAttribute();
      // Only the addressed sub-attribute of each matching element is removed.
      for ( Integer matchingIndex : matchingIndexes )
      {
        Map<String, List<String>> matchingAttribute = attributeIndexMappings.get(matchingIndex);
        // The implementation hook runs for every matching element before the indexed storage
        // attributes are deleted.
        wasChanged = removeSpecialHandledAttribute(matchingIndex, attributeIndexMappings, matchingAttribute, operation)
                     || wasChanged;
        String attributeName = getIndexedAttributeName(matchingIndex,
                                                       getDatabaseAttributeMappingName(referencedSubAttribute));
        // Whether anything changed is decided from the attributes read before the loop.
        boolean valuePresentBefore = attributes.get(attributeName) != null;
        if (valuePresentBefore)
        {
          removeAttribute(attributeName);
          wasChanged = true;
        }
      }
      return wasChanged;
    }

    private boolean removeMultiComplexAttributes(PatchOperation operation,
                                                 Set<Integer> matchingIndexes,
                                                 Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      boolean wasChanged = false;
      for ( Integer matchingIndex : matchingIndexes )
      {
        Map<String, List<String>> matchingAttribute = attributeIndexMappings.get(matchingIndex);
        // The implementation hook runs before the storage attributes of this element are removed.
        wasChanged = removeSpecialHandledAttribute(matchingIndex, attributeIndexMappings, matchingAttribute, operation)
                     || wasChanged;
        // Every stored sub-attribute of a matching element is removed under its indexed name, so
        // the whole element disappears from storage.
        for ( String attributeName : matchingAttribute.keySet() )
        {
          removeAttribute(getIndexedAttributeName(matchingIndex, attributeName));
          // Any element with at least one stored sub-attribute marks a change.
          wasChanged = true;
        }
      }
      return wasChanged;
    }

    /**
     * will find the indexes of the multivalued complex attribute that match the filter of the attribute path
     *
     * @param attributePath the incoming attribute path with its filter node if any
     * @param attributeIndexMappings maps the attributes to an index
     * @return the indexes of the main-attribute
     */
    private Set<Integer> findMatchingIndexes(AttributePathRoot attributePath,
                                             Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      // Without a filter, every existing index is a target. The key-set view is returned, so it
      // reflects later changes to the mappings.
      if (!attributePath.isWithFilter())
      {
        return attributeIndexMappings.keySet();
      }
      return resolveFilterNode(attributePath.getChild(), attributeIndexMappings);
    }

    /**
     * resolves a filter node against the indexed elements of a multivalued complex attribute
     *
     * @param filterNode the current filter node
     * @param attributeIndexMappings the assignment between attributes and the indexes of a multivalued complex
     *          attribute
     * @return the indexes of the elements that matched the filter expression
     */
    private Set<Integer> resolveFilterNode(FilterNode filterNode,
                                           Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      // The right side of an and is only evaluated against the elements that matched the left
      // side, so the result is the intersection.
      if (filterNode instanceof AndExpressionNode andExpressionNode)
      {
        Set<Integer> matchingIndexesLeft = resolveFilterNode(andExpressionNode.getLeftNode(), attributeIndexMappings);
        final Map<Integer, Map<String, List<String>>> matchingEntriesLeft = new HashMap<>();
        matchingIndexesLeft.forEach(index -> matchingEntriesLeft.put(index, attributeIndexMappings.get(index)));
        // The right node receives only the elements that matched the left node.
        Set<Integer> matchingIndexesBoth = resolveFilterNode(andExpressionNode.getRightNode(), matchingEntriesLeft);
        return matchingIndexesBoth;
      }
      if (filterNode instanceof OrExpressionNode orExpressionNode)
      {
        Set<Integer> matchingIndexes = new HashSet<>();
        // Or is the union of both sides, each evaluated against all given elements.
        matchingIndexes.addAll(resolveFilterNode(orExpressionNode.getLeftNode(), attributeIndexMappings));
        matchingIndexes.addAll(resolveFilterNode(orExpressionNode.getRightNode(), attributeIndexMappings));
        return matchingIndexes;
      }
      // Not is the complement within the given elements. Inside an and, that means only the
      // elements that already matched the left side.
      if (filterNode instanceof NotExpressionNode notExpressionNode)
      {
        // Only the inner node is resolved. The result is every given index that is not in it.
        Set<Integer> matchingIndexes = resolveFilterNode(notExpressionNode.getRightNode(), attributeIndexMappings);
        Set<Integer> allIndexes = new HashSet<>(attributeIndexMappings.keySet());
        allIndexes.removeAll(matchingIndexes);
        return allIndexes;
      }
      if (filterNode instanceof AttributeExpressionLeaf attributeExpressionLeaf)
      {
        // A single comparison is checked against each element.
        return filterMultivaluedComplex(attributeExpressionLeaf, attributeIndexMappings);
      }

      // Any other filter node type is rejected.
      throw new IllegalStateException("Not implemented");
    }

    /**
     * will filter the input-nodes for those nodes that match a filter-expression
     */
    private Set<Integer> filterMultivaluedComplex(AttributeExpressionLeaf attributeExpressionLeaf,
                                                  Map<Integer, Map<String, List<String>>> attributeIndexMappings)
    {
      Set<Integer> matchingValues = new HashSet<>();
      for ( var integerListEntry : attributeIndexMappings.entrySet() )
      {
        int index = integerListEntry.getKey();
        Map<String, List<String>> attributes = integerListEntry.getValue();
        SchemaAttribute schemaAttribute = attributeExpressionLeaf.getSchemaAttribute();
        String referencedAttributes = getDatabaseAttributeMappingName(schemaAttribute);
        List<String> currentValues = attributes.get(referencedAttributes);
        // A missing boolean sub-attribute is treated as "false", so a filter like primary eq false
        // also matches elements that never stored primary.
        if (currentValues == null && Type.BOOLEAN.equals(schemaAttribute.getType()))
        {
          // a missing boolean attribute counts as false
          currentValues = List.of(Boolean.FALSE.toString());
        }
        if (currentValues != null)
        {
          for ( String currentValue : currentValues )
          {
            // Each value is compared using the leaf's comparator, and the first match is enough.
            if (PatchFilterResolver.checkValueEquality(currentValue, attributeExpressionLeaf))
            {
              // An element matches if any one of its stored values satisfies the comparison.
              matchingValues.add(index);
              break;
            }
          }
        }
      }
      return matchingValues;
    }

    /**
     * returns the index-mapping of the given attribute and calculates the index-mappings of all multivalued complex
     * attributes on first access
     *
     * @param schemaAttribute the multivalued-complex-attribute (not the sub-attribute)
     * @return the elements of the attribute mapped by their index
     */
    private Map<Integer, Map<String, List<String>>> getIndexMappings(SchemaAttribute schemaAttribute)
    {
      // The index is computed lazily, once per handler instance. Elements added, removed or
      // changed in the returned maps stay visible to later operations of the same patch request,
      // even though the store is not read again.
      if (attributeNameIndex == null)
      {
        calculateAttributeNameIndex();
      }
      // Returns the cached map itself, not a copy. Callers that put new indexes into it, such as
      // the MS-Azure workaround or the add operation, change what later operations see.
      return attributeNameIndex.get(schemaAttribute);
    }

    /**
     * The attribute supplier is read lazily, on the first call to getIndexMappings.
     */
    public MultivaluedComplexAttributeHandler(ResourceType resourceType,
                                              Supplier<Map<String, List<String>>> attributesSupplier)
    {
      this.resourceType = resourceType;
      this.attributesSupplier = attributesSupplier;
    }

  }
}
