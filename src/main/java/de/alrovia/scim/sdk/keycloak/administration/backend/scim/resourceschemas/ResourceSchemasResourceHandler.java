package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.PreconditionFailedException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;

/**
 * This is the SCIM endpoint for resource schemas. Create, update and validation go to the client
 * or server handler depending on the remote provider id. Get, list and delete are handled here for
 * both kinds.
 */
@Slf4j
public class ResourceSchemasResourceHandler extends ResourceHandler<ScimResourceSchema> implements KeycloakBackendHandler
{

  /**
   * a mapping from the scim Resource to the database entity
   */
  private ResourceSchemaAttributeMapping resourceSchemaAttributeMapping;

  /**
   * builds the attribute mapping between database representation and scim representation
   *
   * @see #resourceSchemaAttributeMapping
   */
  @Override
  protected void postConstruct(ResourceType resourceType)
  {
    // The mapping depends on the resource type's main schema, so it only exists after
    // postConstruct. listResources relies on it.
    resourceSchemaAttributeMapping = new ResourceSchemaAttributeMapping(resourceType.getMainSchema());
  }

  /**
   * authorizes the user with the authentication handler selected by the given remote provider id
   */
  public void authorizeUser(String scimRemoteProviderId, Context context)
  {
    ResourceSchemaAuthHandler schemaAttributeAuthHandler;
    // A null provider id means a local schema that is authorized with the server handler, and a
    // remote schema with the client handler, as in selectResourceSchemaHandler.
    if (scimRemoteProviderId == null)
    {
      schemaAttributeAuthHandler = new ResourceSchemaServerAuthHandler();
    }
    else
    {
      schemaAttributeAuthHandler = new ResourceSchemaClientAuthHandler();
    }
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    schemaAttributeAuthHandler.authorizeUser(backendRequestContext);
  }

  /**
   * creates a new ResourceSchema. This can either be created from scratch or by copying an existing resource schema
   *
   * @param resource the resource schema data
   * @param context the request context
   * @return the created schema containing additional values managed by this sdk and the persistence layer
   */
  @Override
  public ScimResourceSchema createResource(ScimResourceSchema resource, Context context)
  {
    ResourceSchemaHandler resourceSchemaHandler = selectResourceSchemaHandler(resource);
    return resourceSchemaHandler.createResource(resource, context);
  }

  /**
   * @param id the database id of the ResourceSchema
   * @return the found ResourceSchema or null when it could not be found
   */
  @Override
  public ScimResourceSchema getResource(String id,
                                        List<SchemaAttribute> attributes,
                                        List<SchemaAttribute> excludedAttributes,
                                        Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // No authorization check is made on reads. A missing id returns null, which the base
    // ResourceHandler handles.
    ScimSchemaEntity scimSchemaEntity = entityManager.find(ScimSchemaEntity.class, id);
    if (scimSchemaEntity == null)
    {
      return null;
    }
    // convert the schema to a scim resource and return it
    return ResourceSchemaToScimConverter.toScimRepresentation(scimSchemaEntity);
  }

  /**
   * fetches schemas by the given arguments
   *
   * @param startIndex this parameter specifies the start of the paginated response
   * @param count this value specifies the amount of results wanted within on paginated response
   * @param filter this parameter specifies to filter the result
   * @param sortBy this parameter specifies the attribute to sort the results by
   * @param sortOrder this parameter specifies the order of the sorting either descending or ascending
   */
  @Override
  public PartialListResponse<ScimResourceSchema> listResources(long startIndex,
                                                               int count,
                                                               FilterNode filter,
                                                               SchemaAttribute sortBy,
                                                               SortOrder sortOrder,
                                                               List<SchemaAttribute> attributes,
                                                               List<SchemaAttribute> excludedAttributes,
                                                               Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    ResourceSchemaFiltering filtering = new ResourceSchemaFiltering(keycloakSession,
                                                                    resourceSchemaAttributeMapping,
                                                                    startIndex,
                                                                    count,
                                                                    filter,
                                                                    sortBy,
                                                                    sortOrder);
    // count all results
    long totalResults = filtering.countResources();
    // fetch all results between the startIndex and the count specified as maximum value
    List<ScimSchemaEntity> resources = filtering.filterResources();
    List<ScimResourceSchema> scimResources = resources.stream()
                                                      .map(ResourceSchemaToScimConverter::toScimRepresentation)
                                                      .collect(Collectors.toList());
    // return the list response that will be converted to the respective scim response according to the endpoint
    return PartialListResponse.<ScimResourceSchema> builder()
                              .resources(scimResources)
                              .totalResults(totalResults)
                              .build();
  }

  /**
   * updates the given resource schema
   *
   * @param resource the new resource schema
   * @param context the request context
   * @return the updated schema
   */
  @Override
  public ScimResourceSchema updateResource(ScimResourceSchema resource, Context context)
  {
    ResourceSchemaHandler resourceSchemaHandler = selectResourceSchemaHandler(resource);
    return resourceSchemaHandler.updateResource(resource, context);
  }

  /**
   * deletes the given resourceSchema by its id value
   *
   * @param id the id of the ResourceSchema
   */
  @Override
  public void deleteResource(String id, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // Existence is checked before authorization because the remote provider id, which picks the
    // auth handler, comes from the stored row.
    ScimSchemaEntity oldSchema = entityManager.find(ScimSchemaEntity.class, id);
    if (oldSchema == null)
    {
      throw new ResourceNotFoundException(String.format("Schema with id '%s' does not exist", id));
    }
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    authorizeUser(oldSchema.getScimRemoteProviderId(), backendRequestContext);
    // Only modifiable schemas can be deleted. This is checked after authorization, so an
    // unauthorized caller gets the auth error first.
    if (!oldSchema.isModifiable())
    {
      throw new BadRequestException(String.format("Schema with id '%s' is not deletable", id));
    }
    // check if ResourceType is still dependent on this
    int schemaReferenceCount = countSchemaReferences(oldSchema, entityManager);
    // Deletion is blocked while any resource type mapping still references the schema. The
    // attributes must also go first, so nothing is left pointing at the removed schema.
    if (schemaReferenceCount > 0)
    {
      throw new PreconditionFailedException(String.format("Cannot delete schema. It is referenced by '%s' ResourceTypes",
                                                          schemaReferenceCount));
    }
    // delete all attributes and all of their child attributes of the given schema
    deleteSchemaAttributes(oldSchema, entityManager);
    // delete the entity from the database
    entityManager.remove(entityManager.merge(oldSchema));
  }

  /**
   * counts the number of schema references by a ResourceType
   *
   * @param schema the schema for which we try to count references
   * @param entityManager the entity manager
   * @return the number of references
   */
  private int countSchemaReferences(ScimSchemaEntity schema, EntityManager entityManager)
  {
    // the jpql query that counts the resource type mappings of a schema
    String jpql = "select count(SRM) from ScimResourceTypeSchemaMapping SRM where SRM.schema.id = :schemaId";
    // count the references in the database
    Long amount = entityManager.createQuery(jpql, Long.class).setParameter("schemaId", schema.getId()).getSingleResult();
    // The count is narrowed to int; a count above Integer.MAX_VALUE would not fit.
    return amount.intValue();
  }

  /**
   * deletes all schema attributes
   */
  private void deleteSchemaAttributes(ScimSchemaEntity oldSchema, EntityManager entityManager)
  {
    // the jpql query that selects all attributes of a schema
    String jpql = "select s from ScimSchemaAttributeEntity s where s.scimSchema.id = :schemaId";
    // fetch all attributes of the schema from the database, grouped by their parent attribute
    final ScimSchemaAttributeEntity emptyAttribute = new ScimSchemaAttributeEntity();
    // Same sentinel grouping as in the copy step: groupingBy rejects null keys, so top-level
    // attributes are collected under emptyAttribute.
    Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>> attributesMap = entityManager.createQuery(jpql,
                                                                                                              ScimSchemaAttributeEntity.class)
                                                                                                 .setParameter("schemaId",
                                                                                                               oldSchema.getId())
                                                                                                 .getResultStream()
                                                                                                 .collect(Collectors.groupingBy(a -> {
                                                                                                   return a.getParentAttribute() == null ? emptyAttribute
                                                                                                     : a.getParentAttribute();
                                                                                                 }));
    List<ScimSchemaAttributeEntity> childAttributes = attributesMap.get(emptyAttribute);
    // Top-level attributes that are parents are dropped from the sentinel list. They are removed
    // as map keys instead, so nothing is removed twice.
    Optional.ofNullable(childAttributes).ifPresent(list -> childAttributes.removeAll(attributesMap.keySet()));
    // if the next attribute entity has no parent attribute then we remove the attribute entity immediately
    for ( Map.Entry<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>> entry : attributesMap.entrySet() )
    {
      ScimSchemaAttributeEntity parentAttribute = entry.getKey();
      List<ScimSchemaAttributeEntity> children = entry.getValue();
      if (emptyAttribute.equals(parentAttribute))
      {
        parentAttribute = null;
      }
      else
      {
        log.info("Deleted parent-attribute: {}", parentAttribute.getName());
      }
      // now delete children of this parent
      for ( ScimSchemaAttributeEntity childAttribute : children )
      {
        // Children are removed before their parent so that no child is left referencing a parent
        // that was already removed.
        entityManager.remove(childAttribute);
        log.info("Deleted {}attribute:\t  {}",
                 Optional.ofNullable(parentAttribute)
                         .map(a -> "child-")
                         .orElse(""),
                 Optional.ofNullable(parentAttribute).map(a -> a.getName() + ".").orElse("")
                   + childAttribute.getName());
      }
      if (parentAttribute != null)
      {
        entityManager.remove(parentAttribute);
      }
    }
  }

  /**
   * @return a validator for the {@link ScimResourceSchema}
   */
  @Override
  public RequestValidator<ScimResourceSchema> getRequestValidator()
  {
    return new RequestValidator<ScimResourceSchema>()
    {

      @Override
      public void validateCreate(ScimResourceSchema resource,
                                 ValidationContext validationContext,
                                 Context requestContext)
      {
        ResourceSchemaHandler resourceSchemaHandler = selectResourceSchemaHandler(resource);
        Optional.ofNullable(resourceSchemaHandler.getRequestValidator())
                .ifPresent(validator -> validator.validateCreate(resource, validationContext, requestContext));
      }

      @Override
      public void validateUpdate(Supplier<ScimResourceSchema> oldResourceSupplier,
                                 ScimResourceSchema newResource,
                                 ValidationContext validationContext,
                                 Context requestContext)
      {
        // The handler is chosen from the stored resource, not the request, so an update cannot
        // switch between client and server handling by changing the provider id.
        ResourceSchemaHandler resourceSchemaHandler = selectResourceSchemaHandler(oldResourceSupplier.get());
        Optional.ofNullable(resourceSchemaHandler.getRequestValidator())
                .ifPresent(validator -> validator.validateUpdate(oldResourceSupplier,
                                                                 newResource,
                                                                 validationContext,
                                                                 requestContext));
      }
    };
  }

  /**
   * @return the {@link ResourceSchemaHandler} that should be used for the given ResourceSchema
   */
  private ResourceSchemaHandler selectResourceSchemaHandler(ScimResourceSchema resourceSchema)
  {
    // A present remote provider id selects the client handler, and an absent one the local server
    // handler.
    if (resourceSchema.getScimRemoteProviderId().isPresent())
    {
      return new ResourceSchemasHandlerClient();
    }
    else
    {
      return new ResourceSchemasHandlerServer();
    }
  }

}
