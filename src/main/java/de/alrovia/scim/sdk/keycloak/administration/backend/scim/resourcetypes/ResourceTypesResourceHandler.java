/*
 * Serves SCIM create, read, list, update and delete requests for resource-type records stored
 * through JPA in the Keycloak database. Each operation takes the KeycloakSession and EntityManager
 * from the request context and runs a two-stage permission check: default types need the master
 * SCIM admin role, and other types go through a client- or server-side authorization handler
 * chosen by whether a remote provider id is set. The two converter classes translate between the
 * SCIM model and ScimResourceTypeEntity. Schema links are kept as separate
 * ScimResourceTypeSchemaMapping rows, which create writes, update reconciles and delete
 * bulk-removes before the entity itself.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions.AccessDeniedException;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * creates, updates and deletes resource-types. ResourceType objects are some kind of meta-resources for the
 * resources that are defined in this server implementation
 */
@Slf4j
public class ResourceTypesResourceHandler extends ResourceHandler<ScimResourceType>
  implements
    KeycloakBackendHandler
{

  /**
   * contains the information on mapping a scim resource to an existing keycloak resource
   */
  private ResourceTypeAttributeMapping attributeMapping;

  /**
   * Runs once with the endpoint's own resource type. It fills attributeMapping, which
   * listResources hands to ResourceTypesFiltering, so this must run before any list request.
   */
  @Override
  protected void postConstruct(ResourceType resourceType)
  {
    // Built from the main schema only, so filtering and sorting can only address main-schema
    // attributes through this mapping.
    this.attributeMapping = new ResourceTypeAttributeMapping(resourceType.getMainSchema());

    // orElseThrow raises NoSuchElementException if the main or extension schemas lack this
    // attribute, which stops setup rather than leaving the canonical values unset.
    SchemaAttribute schemaAttribute = resourceType.getSchemaAttribute("scimRemoteUpdateStrategy").orElseThrow();
    // Canonical values become the enum constant names, so the set of accepted strings follows
    // ScimClientUpdateStrategy automatically when constants are added or renamed.
    schemaAttribute.setCanonicalValues(Arrays.stream(ScimClientUpdateStrategy.values())
                                             .map(Enum::name)
                                             .toList());
  }

  /**
   * Authorization for an incoming SCIM object. It throws from the selected handler on denial and
   * returns nothing on success.
   */
  private void isUserAuthorized(ScimResourceType resourceType, Context context, List<String> serviceProviderIds)
  {
    ResourceTypeAuthorizationHandler authorizationHandler = selectAuthorizationHandler(resourceType);
    authorizationHandler.isUserAuthorized(context, serviceProviderIds);
  }

  /**
   * Same check as the overload above, but driven by the stored entity. Update and the entity-based
   * operations use this so the persisted provider id decides the handler, not the request body.
   */
  private void isUserAuthorized(ScimResourceTypeEntity resourceTypeEntity,
                                Context context,
                                List<String> serviceProviderIds)
  {
    ResourceTypeAuthorizationHandler authorizationHandler = selectAuthorizationHandler(resourceTypeEntity);
    authorizationHandler.isUserAuthorized(context, serviceProviderIds);
  }

  /**
   * A remote provider id on the request marks a client-side resource type. A null argument, as
   * passed by listResources, always falls through to the server handler.
   */
  private ResourceTypeAuthorizationHandler selectAuthorizationHandler(ScimResourceType resourceType)
  {
    if (resourceType != null && resourceType.getScimRemoteProviderId().isPresent())
    {
      return new ResourceTypeAuthorizationHandlerClient();
    }
    else
    {
      return new ResourceTypeAuthorizationHandlerServer();
    }
  }

  /**
   * Entity counterpart of the selector above. Here a non-null column value, rather than a present
   * Optional, selects the client handler.
   */
  private ResourceTypeAuthorizationHandler selectAuthorizationHandler(ScimResourceTypeEntity resourceTypeEntity)
  {
    if (resourceTypeEntity != null && resourceTypeEntity.getScimRemoteProviderId() != null)
    {
      return new ResourceTypeAuthorizationHandlerClient();
    }
    else
    {
      return new ResourceTypeAuthorizationHandlerServer();
    }
  }

  /**
   * Persists a new resource type and its schema mapping rows, then returns the stored state
   * re-read through the SCIM converter.
   */
  @Override
  public ScimResourceType createResource(ScimResourceType scimResourceType, Context context)
  {
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // Default resource types can only be created by a master SCIM admin. Non-default ones are
    // checked afterwards against their single service provider id.
    if (scimResourceType.isDefault() && !backendRequestContext.hasMasterScimAdminRole())
    {
      throw new AccessDeniedException();
    }

    // Default types skip the per-provider check entirely, because the master-admin test above
    // already covers them.
    if (!scimResourceType.isDefault())
    {
      isUserAuthorized(scimResourceType, context, List.of(scimResourceType.getServiceProviderId()));
    }

    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);

    // find the provided schema ids in the schema-repository
    ScimSchemaEntity mainSchema = getSchemaEntities(Arrays.asList(scimResourceType.getSchema()), entityManager).get(0);
    // Precondition: the main schema id must exist in the schema repository, or get(0) on the empty
    // result throws IndexOutOfBoundsException. Extension ids that are not found simply drop out of
    // this list and get no mapping.
    List<ScimSchemaEntity> schemaExtensions = getSchemaEntities(scimResourceType.getSchemaExtensions(), entityManager);

    // The converter may use the entity manager to resolve references. Timestamps are set here
    // afterwards, not by the converter.
    ScimResourceTypeEntity resourceTypeEntity = ResourceTypesToDatabaseConverter.toDatabaseRepresentation(scimResourceType,
                                                                                                         entityManager);

    // One Instant is used for both fields, so a freshly created record has created equal to
    // lastModified.
    Instant created = Instant.now();
    resourceTypeEntity.setCreated(created);
    resourceTypeEntity.setLastModified(created);

    // The entity is persisted before the mapping rows because each mapping references it.
    entityManager.persist(resourceTypeEntity);

    // now add all the schema ids as schema mapping to the resource-type
    entityManager.persist(ScimResourceTypeSchemaMapping.builder()
                                                       .schema(mainSchema)
                                                       .resourceType(resourceTypeEntity)
                                                       .extension(false)
                                                       .build());
    // Each found extension gets a row whose required flag is copied from the matching request
    // entry. The get() cannot fail because every entity here was looked up from those same request
    // ids. Example: extensions A (required) and B (optional) give rows A required=true and B
    // required=false, besides the main row with extension=false.
    schemaExtensions.forEach(schemaExtension -> entityManager.persist(ScimResourceTypeSchemaMapping.builder()
                                                                                                   .schema(schemaExtension)
                                                                                                   .resourceType(resourceTypeEntity)
                                                                                                   .required(scimResourceType.getSchemaExtensions()
                                                                                                                             .stream()
                                                                                                                             .filter(ext -> ext.getId()
                                                                                                                                               .equals(schemaExtension.getId()))
                                                                                                                             .findAny()
                                                                                                                             .get()
                                                                                                                             .isRequired())
                                                                                                   .extension(true)
                                                                                                   .build()));
    // Re-reading through the converter makes the response reflect what was stored, including the
    // timestamps.
    return ResourceTypesToScimConverter.toScimRepresentation(resourceTypeEntity, entityManager);
  }

  /**
   * Looks the entity up by primary key, applies the same two-stage permission check as create, and
   * converts the result.
   */
  @Override
  public ScimResourceType getResource(String id,
                                      List<SchemaAttribute> attributes,
                                      List<SchemaAttribute> excludedAttributes,
                                      Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    ScimResourceTypeEntity resourceTypeEntity = entityManager.find(ScimResourceTypeEntity.class, id);
    if (resourceTypeEntity == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with id '%s' does not exist", id));
    }

    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // The existence check comes first, so an unknown id yields not-found before any permission
    // decision is made.
    if (resourceTypeEntity.isDefault() && !backendRequestContext.hasMasterScimAdminRole())
    {
      throw new AccessDeniedException();
    }

    if (!resourceTypeEntity.isDefault())
    {
      // A null service provider id becomes an empty list rather than a list holding null, so the
      // handler receives no provider to check.
      isUserAuthorized(resourceTypeEntity,
                       context,
                       Optional.ofNullable(resourceTypeEntity.getServiceProviderId())
                               .map(Collections::singletonList)
                               .orElse(Collections.emptyList()));
    }

    return ResourceTypesToScimConverter.toScimRepresentation(resourceTypeEntity, entityManager);
  }

  /**
   * Counts and fetches one page through ResourceTypesFiltering, authorizes the caller against the
   * providers of that page, and converts each entity.
   */
  @Override
  public PartialListResponse<ScimResourceType> listResources(long startIndex,
                                                             int count,
                                                             FilterNode filter,
                                                             SchemaAttribute sortBy,
                                                             SortOrder sortOrder,
                                                             List<SchemaAttribute> attributes,
                                                             List<SchemaAttribute> excludedAttributes,
                                                             Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    // Filtering receives the paging, filter and sort inputs together with the mapping built in
    // postConstruct. It runs both the count and the page query.
    ResourceTypesFiltering filtering = new ResourceTypesFiltering(keycloakSession,
                                                                  attributeMapping,
                                                                  startIndex,
                                                                  count,
                                                                  filter,
                                                                  sortBy,
                                                                  sortOrder,
                                                                  context);

    EntityManager entityManager = getEntityManager(keycloakSession);

    // The total is counted separately from the page, so it can exceed the number of resources
    // returned.
    final long totalResults = filtering.countResources();
    final List<ScimResourceTypeEntity> resourceTypes = filtering.filterResources();
    // There is one id per returned entity, duplicates included, in page order.
    final List<String> serviceProviderIds = resourceTypes.stream()
                                                         .map(ScimResourceTypeEntity::getServiceProviderId)
                                                         .toList();

    // An empty page returns at once with totalResults 0, even when countResources reported
    // matches; for example, a startIndex beyond the last match yields zero rather than the count.
    // No authorization check runs in this case.
    if (serviceProviderIds.isEmpty())
    {
      return PartialListResponse.<ScimResourceType> builder().resources(Collections.emptyList()).totalResults(0L).build();
    }

    // this is a list query, so we don't know which resource type will be returned, this check is done separately
    isUserAuthorized((ScimResourceType)null, context, serviceProviderIds);

    // Authorization has already passed for the whole page, so each entity is converted without
    // further checks.
    final List<ScimResourceType> resources = resourceTypes.stream()
                                                          .map(resourceType -> ResourceTypesToScimConverter.toScimRepresentation(resourceType,
                                                                                                                                 entityManager))
                                                          .collect(Collectors.toList());

    return PartialListResponse.<ScimResourceType> builder()
                              .resources(resources)
                              .totalResults(totalResults)
                              .build();
  }

  /**
   * Replaces a stored resource type with the request's state, keeps its creation time, reconciles
   * the schema mappings, and notifies the client configuration when the type belongs to a remote
   * provider.
   */
  @Override
  public ScimResourceType updateResource(ScimResourceType resourceToUpdate, Context context)
  {
    final KeycloakSession keycloakSession = getKeycloakSession(context);
    final EntityManager entityManager = getEntityManager(keycloakSession);

    // --- verifiy that the resource-type exists ----
    final ScimResourceTypeEntity originalEntity = entityManager.find(ScimResourceTypeEntity.class,
                                                                     resourceToUpdate.getId().get());
    if (originalEntity == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with id '%s' does not exist",
                                                        resourceToUpdate.getId().get()));
    }

    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // The permission checks use the stored entity and the request, so changing the default flag
    // or the provider id in the request cannot bypass them.
    if ((originalEntity.isDefault() || resourceToUpdate.isDefault())
        && !backendRequestContext.hasMasterScimAdminRole())
    {
      throw new AccessDeniedException();
    }

    // The stored entity is checked against its own provider, unless it is a default type, which
    // the master-admin test already covered.
    if (!originalEntity.isDefault())
    {
      isUserAuthorized(originalEntity,
                       context,
                       Optional.ofNullable(originalEntity.getServiceProviderId())
                               .map(Collections::singletonList)
                               .orElse(Collections.emptyList()));
    }

    // The requested state is also checked, so moving a type to another provider needs permission
    // for both the old and the new provider.
    if (!resourceToUpdate.isDefault())
    {
      isUserAuthorized(resourceToUpdate,
                       context,
                       Optional.ofNullable(resourceToUpdate.getServiceProviderId())
                               .map(Collections::singletonList)
                               .orElse(Collections.emptyList()));
    }

    // --- verify that all schemas are present in the schema-repository ====
    ScimSchemaEntity mainSchema = getSchemaEntities(Arrays.asList(resourceToUpdate.getSchema()), entityManager).get(0);
    // As in create, an unknown main schema id makes get(0) throw, and unknown extension ids are
    // dropped.
    List<ScimSchemaEntity> schemaExtensions = getSchemaEntities(resourceToUpdate.getSchemaExtensions(), entityManager);

    // --- update resource-type entity ----
    final ScimResourceTypeEntity resourceTypeEntity = ResourceTypesToDatabaseConverter.toDatabaseRepresentation(resourceToUpdate,
                                                                                                               entityManager);

    // The converter builds a new entity from the request, so the original creation time is copied
    // over while lastModified moves to now.
    resourceTypeEntity.setCreated(originalEntity.getCreated());
    resourceTypeEntity.setLastModified(Instant.now());

    // Merge writes the converted state onto the stored row with the same id.
    entityManager.merge(resourceTypeEntity);

    // now update the schema mapping of this resource-type
    updateSchemaMappings(resourceToUpdate, resourceTypeEntity, mainSchema, schemaExtensions, entityManager);

    // Only resource types tied to a remote provider trigger a client configuration refresh.
    if (resourceTypeEntity.getScimRemoteProviderId() != null)
    {
      ScimRemoteProviderEntity remoteProvider = entityManager.find(ScimRemoteProviderEntity.class,
                                                                   resourceTypeEntity.getScimRemoteProviderId());
      // The refresh is keyed by the provider's mapped realm id and skipped when no realm is
      // mapped.
      Optional.ofNullable(remoteProvider.getRealmMapping())
              .ifPresent(realmEntity -> ScimClientConfigProvider.configChanged(realmEntity.getId()));
    }

    // The response is built from the merged entity, so it carries the new lastModified value.
    return ResourceTypesToScimConverter.toScimRepresentation(resourceTypeEntity, entityManager);
  }

  /**
   * updates the schema mapping of the given resource type
   *
   * @param scimResourceType this is the resource type supplied by the user
   * @param resourceTypeEntity this is the new resource type entity
   * @param mainSchema this is the main schema of that resource will be always overwritten
   * @param schemaExtensions these are the schema extensions that should be mapped
   */
  private void updateSchemaMappings(ScimResourceType scimResourceType,
                                    ScimResourceTypeEntity resourceTypeEntity,
                                    ScimSchemaEntity mainSchema,
                                    List<ScimSchemaEntity> schemaExtensions,
                                    EntityManager entityManager)
  {
    // Loads every mapping row of the resource type, main and extensions alike. This list is then
    // narrowed until only rows to delete remain.
    final String jpql = "select M from ScimResourceTypeSchemaMapping M where M.resourceType.id = :resourceTypeId ";
    TypedQuery<ScimResourceTypeSchemaMapping> query = entityManager.createQuery(jpql,
                                                                                ScimResourceTypeSchemaMapping.class)
                                                                   .setParameter("resourceTypeId",
                                                                                 resourceTypeEntity.getId());
    // The returned list is mutated below by removing the rows that are kept.
    List<ScimResourceTypeSchemaMapping> currentMappings = query.getResultList();

    // first check if the main schema was changed, if yes change the mapping
    final ScimResourceTypeSchemaMapping mainSchemaMapping = currentMappings.stream()
                                                                           .filter(resourceTypeSchemaMapping -> !resourceTypeSchemaMapping.isExtension())
                                                                           .findAny()
                                                                           .orElseThrow();
    // Exactly one non-extension row is expected; orElseThrow fails if there is none. Its schema is
    // replaced only when the id differs, so the row keeps its identity.
    boolean wasMainSchemaModified = !mainSchemaMapping.getSchema().getId().equals(mainSchema.getId());
    if (wasMainSchemaModified)
    {
      mainSchemaMapping.setSchema(mainSchema);
      entityManager.merge(mainSchemaMapping);
    }
    // Taking the main row out here keeps it out of the delete loop at the end.
    currentMappings.remove(mainSchemaMapping);

    // check if there are schema extensions that must be added
    for ( ScimSchemaEntity schemaExtension : schemaExtensions )
    {
      // Matches an existing row to the requested extension by schema id.
      Optional<ScimResourceTypeSchemaMapping> mapping = currentMappings.stream()
                                                                       .filter(resourceTypeSchemaMapping -> resourceTypeSchemaMapping.getSchema()
                                                                                                                                     .getId()
                                                                                                                                     .equals(schemaExtension.getId()))
                                                                       .findAny();

      // The flag comes from the request entry with the same id and defaults to false if no entry
      // matches.
      boolean isRequired = scimResourceType.getSchemaExtensions()
                                           .stream()
                                           .filter(resourceTypeSchema -> resourceTypeSchema.getId()
                                                                                           .equals(schemaExtension.getId()))
                                           .findAny()
                                           .map(ScimResourceType.ResourceTypeSchema::isRequired)
                                           .orElse(false);
      // A kept row gets its required flag refreshed and leaves the candidate list. Example: stored
      // main M with extensions A and B, request M with B and C: B is updated, C is persisted, and
      // A stays in the list and is removed below.
      if (mapping.isPresent())
      {
        mapping.get().setRequired(isRequired);
        entityManager.merge(mapping.get());
        currentMappings.remove(mapping.get());
      }
      else
      {
        // Extensions that were not mapped before get a new row flagged as an extension.
        ScimResourceTypeSchemaMapping newMapping = ScimResourceTypeSchemaMapping.builder()
                                                                                .resourceType(resourceTypeEntity)
                                                                                .schema(schemaExtension)
                                                                                .extension(true)
                                                                                .required(isRequired)
                                                                                .build();
        entityManager.persist(newMapping);
      }
    }

    // now we know that these schemas should be removed
    for ( ScimResourceTypeSchemaMapping mappingToDelete : currentMappings )
    {
      // Whatever remains was neither the main row nor requested as an extension.
      entityManager.remove(mappingToDelete);
    }
  }

  /**
   * Removes a resource type after the same existence and permission checks as getResource.
   */
  @Override
  public void deleteResource(String resourceTypeToDeleteId, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    ScimResourceTypeEntity resourceTypeEntity = entityManager.find(ScimResourceTypeEntity.class,
                                                                   resourceTypeToDeleteId);
    if (resourceTypeEntity == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with id '%s' does not exist",
                                                        resourceTypeToDeleteId));
    }

    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // A default type can only be deleted by a master SCIM admin.
    if (resourceTypeEntity.isDefault() && !backendRequestContext.hasMasterScimAdminRole())
    {
      throw new AccessDeniedException();
    }

    if (!resourceTypeEntity.isDefault())
    {
      isUserAuthorized(resourceTypeEntity,
                       context,
                       Optional.ofNullable(resourceTypeEntity.getServiceProviderId())
                               .map(Collections::singletonList)
                               .orElse(Collections.emptyList()));
    }

    // first remove all schema mappings
    final String jpql = "delete from ScimResourceTypeSchemaMapping M where M.resourceType.id = :id";
    // The bulk JPQL delete runs straight against the database, so the mapping rows are gone before
    // the entity that they reference is removed.
    Query query = entityManager.createQuery(jpql).setParameter("id", resourceTypeToDeleteId);
    query.executeUpdate();

    // now the schema mappings of this resource are removed so we can delete the whole resource-type entity
    // without violating any constraints
    entityManager.remove(resourceTypeEntity);
    // Flushing executes the entity delete within this call, so constraint errors surface here
    // instead of at commit.
    entityManager.flush();
  }

  /**
   * retrieves all corresponding entities to the given role-ids from the current entity-manager
   *
   * @param realmRoles the simple role representations
   * @return the full qualified role objects
   */
  private List<RoleEntity> getRoleEntities(List<ScimResourceType.RealmRole> realmRoles, EntityManager entityManager)
  {
    // An empty input returns without a query, which also avoids running an IN clause over an empty
    // list.
    if (realmRoles.isEmpty())
    {
      return Collections.emptyList();
    }

    // Only the ids are used; other fields of the role representations are ignored.
    List<String> roleIds = realmRoles.stream()
                                     .map(ScimResourceType.RealmRole::getId)
                                     .collect(Collectors.toList());
    final String jpql = "select R from RoleEntity R where R.id in (:realmRoleIds)";
    TypedQuery<RoleEntity> query = entityManager.createQuery(jpql, RoleEntity.class)
                                                .setParameter("realmRoleIds", roleIds);
    // Unknown ids are silently absent from the result and duplicates collapse, so the result can
    // be shorter than the input. Without an ORDER BY, the order is not tied to the input order.
    return query.getResultList();
  }

  /**
   * retrieves all schema-entities that belong to the schema-ids
   *
   * @param schemas the simple schema representation
   * @return the full qualified schema objects
   */
  private List<ScimSchemaEntity> getSchemaEntities(List<ScimResourceType.ResourceTypeSchema> schemas,
                                                   EntityManager entityManager)
  {
    // Same early return as getRoleEntities. An empty extension list therefore yields no extensions
    // without touching the database.
    if (schemas.isEmpty())
    {
      return Collections.emptyList();
    }
    List<String> schemaIds = schemas.stream()
                                    .map(ScimResourceType.ResourceTypeSchema::getId)
                                    .collect(Collectors.toList());
    // As with roles, missing ids are dropped rather than reported, and the caller decides how to
    // treat a shorter result.
    final String jpql = "select S from ScimSchemaEntity S where S.id in (:schemaIds)";
    TypedQuery<ScimSchemaEntity> query = entityManager.createQuery(jpql, ScimSchemaEntity.class)
                                                      .setParameter("schemaIds", schemaIds);
    return query.getResultList();
  }

  /**
   * Returns a validator that picks the client or server variant per request instead of fixing one
   * at startup.
   */
  @Override
  public RequestValidator<ScimResourceType> getRequestValidator()
  {
    // A new anonymous instance is created on each call. It holds no state beyond the enclosing
    // handler.
    return new RequestValidator<ScimResourceType>()
    {
      @Override
      public void validateCreate(ScimResourceType newResource,
                                 ValidationContext validationContext,
                                 Context requestContext)
      {
        RequestValidator<ScimResourceType> requestValidator = selectRequestValidator(newResource);
        requestValidator.validateCreate(newResource, validationContext, requestContext);
      }

      @Override
      public void validateUpdate(Supplier<ScimResourceType> oldResourceSupplier,
                                 ScimResourceType newResource,
                                 ValidationContext validationContext,
                                 Context requestContext)
      {
        // The choice depends only on the new resource, so an update that adds or removes the
        // remote provider id is validated by the variant for the new state.
        RequestValidator<ScimResourceType> requestValidator = selectRequestValidator(newResource);
        requestValidator.validateUpdate(oldResourceSupplier, newResource, validationContext, requestContext);
      }

    };
  }

  /**
   * Client validation needs no database lookups. The server validator gets this handler's schema
   * and role lookup methods so that it can resolve ids against the repository.
   */
  private RequestValidator<ScimResourceType> selectRequestValidator(ScimResourceType scimResourceType)
  {
    // The Optional is read directly here, so a null scimResourceType would throw, unlike the
    // null-tolerant authorization selector.
    if (scimResourceType.getScimRemoteProviderId().isPresent())
    {
      return new ResourceTypeRequestValidatorClient();
    }
    else
    {
      return new ResourceTypeRequestValidatorServer(this::getSchemaEntities, this::getRoleEntities);
    }
  }


}
