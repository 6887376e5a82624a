/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.endpoints;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.patch.DefaultPatchOperationHandler;
import de.alrovia.scim.sdk.server.patch.PatchOperationHandler;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;


/**
 * the operations on the resources of one resource type. The {@link ResourceEndpoint} calls them after it has read
 * and checked the request, and hands the handler its resource type, schemas and service provider when the resource
 * type is registered.
 *
 * @param <T> the type of the resources
 */
public abstract class ResourceHandler<T extends ResourceNode>
{

  private ResourceType resourceType;

  private Schema schema;

  /**
   * the extension schemas and the schema of the attribute "meta"
   */
  private List<Schema> schemaExtensions = Collections.emptyList();

  private ServiceProvider serviceProvider;

  /**
   * finds a registered resource type by its name or by the url of one of its resources
   */
  private Function<String, Optional<ResourceType>> resourceTypeResolver = reference -> Optional.empty();

  /**
   * creates a new resource
   *
   * @return the created resource with its id
   */
  public abstract T createResource(T resource, Context context);

  /**
   * reads a resource
   *
   * @param attributes the attributes the client asked for, empty for all
   * @param excludedAttributes the attributes the client does not want
   * @return the resource, never null
   */
  public abstract T getResource(String id,
                                List<SchemaAttribute> attributes,
                                List<SchemaAttribute> excludedAttributes,
                                Context context);

  /**
   * lists resources
   *
   * @param startIndex the 1-based index of the first resource
   * @param count the maximum number of resources, 0 for only counting
   * @param filter the filter or null
   * @param sortBy the attribute to sort by or null
   * @param sortOrder the sort order or null
   * @return one page of the matching resources and their total number
   */
  public abstract PartialListResponse<T> listResources(long startIndex,
                                                       int count,
                                                       FilterNode filter,
                                                       SchemaAttribute sortBy,
                                                       SortOrder sortOrder,
                                                       List<SchemaAttribute> attributes,
                                                       List<SchemaAttribute> excludedAttributes,
                                                       Context context);

  /**
   * replaces a resource whose id is set in the given resource
   *
   * @return the updated resource
   */
  public abstract T updateResource(T resource, Context context);

  public abstract void deleteResource(String id, Context context);

  /**
   * @return the validator that checks resources before they are created or updated, null for none
   */
  public RequestValidator<T> getRequestValidator()
  {
    return null;
  }

  /**
   * gives the handler of the operations of a patch request. This default reads the resource with
   * {@link #getResource}, applies the operations to it and writes it with {@link #updateResource} if it was changed.
   *
   * @param resourceId the id of the patched resource
   */
  public PatchOperationHandler<T> getPatchOpResourceHandler(String resourceId, Context context)
  {
    ResourceHandler<T> resourceHandler = this;
    return new DefaultPatchOperationHandler<>(getType(), serviceProvider.getPatchConfig(), resourceType, context)
    {

      /**
       * the resource that the operations are applied to, read once
       */
      private T patchedResource;

      @Override
      public T getPatchedResource(String id)
      {
        if (patchedResource == null)
        {
          patchedResource = resourceHandler.getResource(id, Collections.emptyList(), Collections.emptyList(), context);
        }
        return patchedResource;
      }

      @Override
      public T getUpdatedResource(String id,
                                  T patchedResource,
                                  boolean wasChanged,
                                  List<SchemaAttribute> attributes,
                                  List<SchemaAttribute> excludedAttributes,
                                  Context requestContext)
      {
        if (!wasChanged)
        {
          return patchedResource;
        }
        RequestValidator<T> requestValidator = resourceHandler.getRequestValidator();
        if (requestValidator != null)
        {
          ValidationContext validationContext = new ValidationContext();
          Supplier<T> oldResourceSupplier = getOldResourceSupplier(id, attributes, excludedAttributes, requestContext);
          requestValidator.validateUpdate(oldResourceSupplier, patchedResource, validationContext, requestContext);
          ResourceEndpoint.throwOnErrors(validationContext);
        }
        patchedResource.setId(id);
        return resourceHandler.updateResource(patchedResource, requestContext);
      }
    };
  }

  /**
   * called after the resource type of this handler was registered
   */
  protected void postConstruct(ResourceType resourceType)
  {
    // nothing to do by default
  }

  /**
   * @return the type of the resources, read from the type argument of the subclass
   */
  @SuppressWarnings("unchecked")
  public Class<T> getType()
  {
    Class<?> current = getClass();
    while (current.getSuperclass() != ResourceHandler.class)
    {
      current = current.getSuperclass();
    }
    return (Class<T>)((ParameterizedType)current.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  public ResourceType getResourceType()
  {
    return resourceType;
  }

  protected void setResourceType(ResourceType resourceType)
  {
    this.resourceType = resourceType;
  }

  /**
   * @return the main schema of the resource type
   */
  public Schema getSchema()
  {
    return schema;
  }

  protected void setSchema(Schema schema)
  {
    this.schema = schema;
  }

  /**
   * @return the extension schemas of the resource type and the schema of the attribute "meta"
   */
  public List<Schema> getSchemaExtensions()
  {
    return schemaExtensions;
  }

  protected void setSchemaExtensions(List<Schema> schemaExtensions)
  {
    this.schemaExtensions = schemaExtensions;
  }

  public ServiceProvider getServiceProvider()
  {
    return serviceProvider;
  }

  protected void setServiceProvider(ServiceProvider serviceProvider)
  {
    this.serviceProvider = serviceProvider;
  }

  void setResourceTypeResolver(Function<String, Optional<ResourceType>> resourceTypeResolver)
  {
    this.resourceTypeResolver = resourceTypeResolver;
  }

  /**
   * finds the resource type that a reference points to
   *
   * @param reference the name of a resource type, e.g. "User", or the url of a resource, e.g.
   *          "https://localhost/scim/v2/Users/123"
   * @return the resource type or an empty optional
   */
  public Optional<ResourceType> getResourceTypeByRef(String reference)
  {
    return resourceTypeResolver.apply(reference);
  }
}
