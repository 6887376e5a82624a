package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.KeycloakSession;

/**
 * Handles schemas that are local to this server, those without a remote provider id. It is
 * selected per request by ResourceSchemasResourceHandler and holds no state, so a new instance per
 * call is fine.
 */
@Slf4j
public class ResourceSchemasHandlerServer implements ResourceSchemaHandler, KeycloakBackendHandler
{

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
    // authorize the user for this method call
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // The cast requires the caller to pass a BackendRequestContext; authorization runs before
    // anything touches the database.
    new ResourceSchemaServerAuthHandler().authorizeUser(backendRequestContext);

    // convert the schema to a database representation
    ScimSchemaEntity scimSchemaEntity = ResourceSchemaToDatabaseConverter.toDatabaseRepresentation(resource);
    // set the schema to modifiable, because all created schemas can be modified or even deleted
    scimSchemaEntity.setModifiable(true);
    // save the entity
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // The new entity is persisted before its attributes are copied, because each copied attribute
    // references this schema entity.
    entityManager.persist(scimSchemaEntity);
    // copy all attributes of the source entity to the new entity if the copyId is set
    copySchemaAttributes(resource, scimSchemaEntity, entityManager);
    // set the created datetime and lastModified datetime to the same time
    Instant created = Instant.now();
    // The timestamps are set after persist on the managed entity, so they are written when the
    // transaction flushes.
    scimSchemaEntity.setCreated(created);
    scimSchemaEntity.setLastModified(created);
    // convert the entity to a scim representation and return it
    return ResourceSchemaToScimConverter.toScimRepresentation(scimSchemaEntity);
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
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    new ResourceSchemaServerAuthHandler().authorizeUser(backendRequestContext);

    // fetch the old resource for validation
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // Calling get() needs the id to be present; an update request without an id fails here with
    // NoSuchElementException.
    String id = resource.getId().get();
    ScimSchemaEntity oldSchema = entityManager.find(ScimSchemaEntity.class, id);
    if (oldSchema == null)
    {
      throw new ResourceNotFoundException(String.format("Schema with id '%s' does not exist", id));
    }
    // Schemas that cannot be modified are rejected before any renaming strategy runs, so they are
    // never touched.
    if (!oldSchema.isModifiable())
    {
      throw new BadRequestException(String.format("Schema with id '%s' is not modifiable", id));
    }

    // update the attributes of existing attributes
    Optional<ScimResourceSchema.SchemaAttributeNameStrategy> renamingStrategyOptional = resource.getSchemaAttributeNameStrategy();
    if (renamingStrategyOptional.isPresent())
    {
      ScimResourceSchema.SchemaAttributeNameStrategy renamingStrategy = renamingStrategyOptional.get();
      // The renaming strategy runs against the stored oldSchema before the new representation is
      // built and merged.
      AttributeNameMappingStrategyFactory.getStrategyHandler(entityManager, renamingStrategy)
                                         .applySimpleMappingStrategy(oldSchema,
                                                                     renamingStrategy.isOverrideExistingNames());
    }
    // A fresh entity is built from the request and merged over the stored row. Values absent from
    // the request, except the creation time, are therefore taken from the converter's output, not
    // from oldSchema.
    ScimSchemaEntity newSchema = ResourceSchemaToDatabaseConverter.toDatabaseRepresentation(resource);
    if (newSchema.getCreated() == null)
    {
      newSchema.setCreated(oldSchema.getCreated());
    }
    // set the modifiable property by the old schema
    newSchema.setModifiable(oldSchema.isModifiable());
    newSchema.setLastModified(Instant.now());
    // save the schema into the database
    entityManager.merge(newSchema);
    // return the newly saved schema as scim resource
    return ResourceSchemaToScimConverter.toScimRepresentation(newSchema);
  }

  /**
   * copies the schema-attributes
   */
  private void copySchemaAttributes(ScimResourceSchema resource,
                                    ScimSchemaEntity schemaEntity,
                                    EntityManager entityManager)
  {
    // No copyId, or a blank one, means the schema is created from scratch and nothing is copied.
    String copyId = resource.getCopyId().orElse(null);
    if (StringUtils.isBlank(copyId))
    {
      return;
    }
    // If copyId names no schema, schemaToCopy is null and the next call throws; validateCreate
    // reports this case ahead of time.
    ScimSchemaEntity schemaToCopy = entityManager.find(ScimSchemaEntity.class, copyId);
    // the jpql query that selects all attributes of a schema
    String jpql = "select SA from ScimSchemaAttributeEntity SA where SA.scimSchema.id = :schemaId";
    // fetch all attributes of the schema to copy from the database
    TypedQuery<ScimSchemaAttributeEntity> query = entityManager.createQuery(jpql, ScimSchemaAttributeEntity.class)
                                                               .setParameter("schemaId", schemaToCopy.getId());
    // This sentinel stands in for a null parent, because groupingBy does not accept null keys.
    // Grouping relies on the entity's equals and hashCode, and the sentinel is only compared with
    // equals.
    final ScimSchemaAttributeEntity emptyAttribute = new ScimSchemaAttributeEntity();
    Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>> attributesMap = query.getResultStream()
                                                                                         .collect(Collectors.groupingBy(attributeEntity -> {
                                                                                           return attributeEntity.getParentAttribute() == null ? emptyAttribute
                                                                                             : attributeEntity.getParentAttribute();
                                                                                         }));
    // Top-level attributes are grouped under the sentinel key.
    List<ScimSchemaAttributeEntity> childAttributes = attributesMap.get(emptyAttribute);
    // remove all parents that have children, so that only children remain as the parents will be
    // fetched anyways
    Optional.ofNullable(childAttributes).ifPresent(list -> list.removeAll(attributesMap.keySet()));
    // Each parent is copied before its children so that every copied child can point at its copied
    // parent.
    for ( Map.Entry<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>> entry : attributesMap.entrySet() )
    {
      ScimSchemaAttributeEntity parentAttribute = entry.getKey();
      List<ScimSchemaAttributeEntity> children = entry.getValue();
      if (emptyAttribute.equals(parentAttribute))
      {
        parentAttribute = null;
      }
      else
      {// persist the new parent attribute
        // The copy is linked to the new schema and has no parent, so a parent key is always
        // recreated as a top-level attribute.
        parentAttribute = new ScimSchemaAttributeEntity(parentAttribute, schemaEntity, null);
        entityManager.persist(parentAttribute);
        log.info("Copied parent-attribute: {}", parentAttribute.getName());
      }
      // persist children of this parent
      for ( ScimSchemaAttributeEntity childAttribute : children )
      {
        ScimSchemaAttributeEntity copiedAttribute = new ScimSchemaAttributeEntity(childAttribute,
                                                                                  schemaEntity,
                                                                                  parentAttribute);
        entityManager.persist(copiedAttribute);
        log.info("Copied {}attribute:\t {}",
                 Optional.ofNullable(parentAttribute)
                         .map(a -> "child-")
                         .orElse(""),
                 Optional.ofNullable(parentAttribute).map(a -> a.getName() + ".").orElse("")
                   + copiedAttribute.getName());
      }
    }
  }

  /**
   * @return a validator for the {@link ScimResourceSchema}
   */
  @Override
  public RequestValidator<ScimResourceSchema> getRequestValidator()
  {
    // Create requires a unique local name and, when copyId is given, an existing source schema.
    // Update forbids copyId and allows only the schema's own name to match.
    return new RequestValidator<ScimResourceSchema>()
    {

      @Override
      public void validateCreate(ScimResourceSchema schema,
                                 ValidationContext validationContext,
                                 Context context)
      {
        // check if all required non null values are present
        validateResourceSchema(schema, validationContext);

        KeycloakSession keycloakSession = getKeycloakSession(context);
        EntityManager entityManager = getEntityManager(keycloakSession);
        // check for unique name
        Optional<ScimSchemaEntity> scimSchemaEntity = getSchemaByName(entityManager, schema.getName());
        if (scimSchemaEntity.isPresent())
        {
          validationContext.addError("name", String.format("Name '%s' is already in use.", schema.getName()));
        }
        // The copy source is looked up by id only; it is not limited to local schemas.
        if (StringUtils.isNotBlank(schema.getCopyId().orElse(null)))
        {
          String copyId = schema.getCopyId().get();
          ScimSchemaEntity schemaEntity = entityManager.find(ScimSchemaEntity.class, copyId);
          if (schemaEntity == null)
          {
            validationContext.addError("copyId", String.format("A schema with id '%s' does not exist", copyId));
          }
        }
      }

      @Override
      public void validateUpdate(Supplier<ScimResourceSchema> oldSchemaSupplier,
                                 ScimResourceSchema schema,
                                 ValidationContext validationContext,
                                 Context context)
      {
        // check if all required non null values are present
        validateResourceSchema(schema, validationContext);

        KeycloakSession keycloakSession = getKeycloakSession(context);
        EntityManager entityManager = getEntityManager(keycloakSession);
        // check for unique name
        Optional<ScimSchemaEntity> scimSchemaEntity = getSchemaByName(entityManager, schema.getName());
        // A name match is only an error when it belongs to a different schema, so an update can
        // keep its current name.
        if (scimSchemaEntity.isPresent() && !scimSchemaEntity.get().getId().equals(schema.getId().get()))
        {
          validationContext.addError("name", String.format("Name '%s' is already in use.", schema.getName()));
        }
        if (StringUtils.isNotBlank(schema.getCopyId().orElse(null)))
        {
          validationContext.addError("copyId", "The attribute 'copyId' is not valid on update.");
        }
      }

      /**
       * checks if all required values are present
       */
      private void validateResourceSchema(ScimResourceSchema schema, ValidationContext validationContext)
      {
        if (StringUtils.isBlank(schema.getName()))
        {
          validationContext.addError("name", "Name must not be blank");
        }
        if (StringUtils.isBlank(schema.getSchemaId()))
        {
          validationContext.addError("schemaId", "SchemaId must not be blank");
        }
      }

      /**
       * tries to find the schema by name
       *
       * @param entityManager the jpa manager
       * @param name the name of the schema
       */
      private Optional<ScimSchemaEntity> getSchemaByName(EntityManager entityManager, String name)
      {
        if (StringUtils.isBlank(name))
        {
          return Optional.empty();
        }
        // the jpql query that selects a local schema by its name
        String jpql = "select S from ScimSchemaEntity S where S.name = :name and S.scimRemoteProviderId is null";
        // fetch the schema with the given name
        TypedQuery<ScimSchemaEntity> query = entityManager.createQuery(jpql, ScimSchemaEntity.class)
                                                          .setParameter("name", name);
        try
        {
          // If more than one local schema has the same name, getSingleResult throws
          // NonUniqueResultException, which is not caught here.
          return Optional.ofNullable(query.getSingleResult());
        }
        catch (NoResultException ex)
        {
          return Optional.empty();
        }
      }
    };
  }
}
