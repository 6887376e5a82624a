/*
 * Stand-in for the interface of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.patch;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexMultivaluedSubAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexSimpleSubAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedSimpleAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.RemoveComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.RemoveExtensionRefOperation;
import de.alrovia.scim.sdk.server.patch.operations.SimpleAttributeOperation;

import java.util.List;
import java.util.function.Supplier;


/**
 * applies the operations of a patch request to a resource. The {@link PatchRequestHandler} first asks for the
 * resource with {@link #getPatchedResource}, then hands over each operation and at last calls
 * {@link #getUpdatedResource}.
 *
 * @param <T> the type of the resource
 */
public interface PatchOperationHandler<T extends ResourceNode>
{

  /**
   * @return the resource the operations are applied to
   */
  T getPatchedResource(String resourceId);

  /**
   * @return a supplier of the resource as it was before the patch
   */
  Supplier<T> getOldResourceSupplier(String resourceId,
                                     List<SchemaAttribute> attributes,
                                     List<SchemaAttribute> excludedAttributes,
                                     Context context);

  /**
   * @return true if the operation has changed the resource
   */
  boolean handleOperation(String resourceId, SimpleAttributeOperation operation);

  boolean handleOperation(String resourceId, MultivaluedSimpleAttributeOperation operation);

  boolean handleOperation(String resourceId, RemoveComplexAttributeOperation operation);

  boolean handleOperation(String resourceId, MultivaluedComplexAttributeOperation operation);

  boolean handleOperation(String resourceId, MultivaluedComplexSimpleSubAttributeOperation operation);

  boolean handleOperation(String resourceId, MultivaluedComplexMultivaluedSubAttributeOperation operation);

  boolean handleOperation(String resourceId, RemoveExtensionRefOperation operation);

  /**
   * called after all operations were handled
   *
   * @param patchedResource the resource given by {@link #getPatchedResource} after the operations
   * @param wasChanged true if an operation has changed the resource
   * @return the resource to return to the client, or null to answer without a resource
   */
  T getUpdatedResource(String resourceId,
                       T patchedResource,
                       boolean wasChanged,
                       List<SchemaAttribute> attributes,
                       List<SchemaAttribute> excludedAttributes,
                       Context context);
}
