/*
 * Serves create, read, list, update and delete of schema attribute definitions kept as JPA
 * entities in the Keycloak database. The owning schema decides which authorization handler runs. A
 * schema with a remote provider id is checked as a client-side schema, and after a write the SCIM
 * client config provider is told that the mapped realm's configuration changed. Listing hands
 * filtering, paging and sorting to SchemaAttributesFiltering, using the mapping built in
 * postConstruct, so that hook must run before any list call. An anonymous RequestValidator
 * collects field errors for owner schema, name uniqueness within schema and parent, name
 * characters, type, canonical values, mutability/returned pairing and default value.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes;

import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.ReferenceTypes;
import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.exceptions.ConflictException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.TimeUtils;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas.ResourceSchemaAuthHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas.ResourceSchemaClientAuthHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas.ResourceSchemaServerAuthHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchemaAttribute;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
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
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RealmEntity;

/**
 * Session and entity-manager lookups used throughout come from the inherited getKeycloakSession
 * and getEntityManager helpers; every handler method re-fetches them from the request context
 * instead of caching them in fields.
 */
public class SchemaAttributesResourceHandler extends ResourceHandler<ScimResourceSchemaAttribute>
  implements KeycloakBackendHandler
{

  /**
   * Built once from the resource type's main schema in postConstruct; it stays null until then and
   * only listResources reads it.
   */
  private SchemaAttributesMapping schemaAttributesMapping;

  @Override
  protected void postConstruct(ResourceType resourceType)
  {
    schemaAttributesMapping = new SchemaAttributesMapping(resourceType.getMainSchema());
  }

  /**
   * attributes of server schemas and of remote provider schemas are authorized by different handlers
   */
  public void authorizeUser(String scimRemoteProviderId, Context context)
  {
    ResourceSchemaAuthHandler schemaAttributeAuthHandler;
    // A null remote provider id marks a schema that belongs to this server; any non-null id marks
    // a remote provider schema and selects the client handler.
    if (scimRemoteProviderId == null)
    {
      schemaAttributeAuthHandler = new ResourceSchemaServerAuthHandler();
    }
    else
    {
      schemaAttributeAuthHandler = new ResourceSchemaClientAuthHandler();
    }
    // The cast requires the request context to be a BackendRequestContext; any other Context
    // subtype fails here with a ClassCastException before authorization runs.
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    schemaAttributeAuthHandler.authorizeUser(backendRequestContext);
  }

  @Override
  public ScimResourceSchemaAttribute createResource(ScimResourceSchemaAttribute resource, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    ScimSchemaEntity scimSchema = entityManager.find(ScimSchemaEntity.class, resource.getSchemaId());
    // Authorization uses the schema named in the request, so it happens before the entity is
    // converted or written.
    authorizeUser(scimSchema.getScimRemoteProviderId(), context);
    ScimSchemaAttributeEntity newAttribute = SchemaAttributeToDatabaseConverter.toDatabaseRepresentation(keycloakSession,
                                                                                                        resource);
    // One Instant feeds both timestamps so a new row has created equal to lastModified.
    final Instant created = Instant.now();
    newAttribute.setCreated(created);
    newAttribute.setLastModified(created);
    entityManager.persist(newAttribute);
    // Flushing writes the insert within the current transaction, so database errors surface here,
    // before the remote provider config is marked as changed.
    entityManager.flush();
    // Only attributes of a remote provider schema with a realm mapping trigger a config refresh;
    // server schemas return early inside the helper.
    updateRemoteProviderCacheConfig(newAttribute, context);
    return SchemaAttributeToScimConverter.toScimRepresentation(newAttribute);
  }

  @Override
  public ScimResourceSchemaAttribute getResource(String id,
                                                 List<SchemaAttribute> attributes,
                                                 List<SchemaAttribute> excludedAttributes,
                                                 Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // find returns null for an unknown id, which is turned into the SCIM not-found error instead
    // of a null resource.
    ScimSchemaAttributeEntity originalAttribute = entityManager.find(ScimSchemaAttributeEntity.class, id);
    if (originalAttribute == null)
    {
      throw new ResourceNotFoundException(String.format("Schema attribute with id '%s' does not exist", id));
    }
    return SchemaAttributeToScimConverter.toScimRepresentation(originalAttribute);
  }

  @Override
  public PartialListResponse<ScimResourceSchemaAttribute> listResources(long startIndex,
                                                                        int count,
                                                                        FilterNode filter,
                                                                        SchemaAttribute sortBy,
                                                                        SortOrder sortOrder,
                                                                        List<SchemaAttribute> attributes,
                                                                        List<SchemaAttribute> excludedAttributes,
                                                                        Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    SchemaAttributesFiltering filtering = new SchemaAttributesFiltering(keycloakSession,
                                                                        schemaAttributesMapping,
                                                                        startIndex,
                                                                        count,
                                                                        filter,
                                                                        sortBy,
                                                                        sortOrder);
    // The total comes from countResources and the returned page from filterResources, both on the
    // same filtering object, so totalResults can exceed the number of resources in the response.
    long totalResults = filtering.countResources();
    List<ScimSchemaAttributeEntity> serviceProviderEntities = filtering.filterResources();
    List<ScimResourceSchemaAttribute> resources = serviceProviderEntities.stream()
                                                                         .map(entity -> SchemaAttributeToScimConverter.toScimRepresentation(entity))
                                                                         .collect(Collectors.toList());
    return PartialListResponse.<ScimResourceSchemaAttribute> builder()
                              .totalResults(totalResults)
                              .resources(resources)
                              .build();
  }

  @Override
  public ScimResourceSchemaAttribute updateResource(ScimResourceSchemaAttribute resource, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // The id Optional is unwrapped with get(), so the resource must already carry an id when
    // update is called.
    ScimSchemaAttributeEntity originalAttribute = entityManager.find(ScimSchemaAttributeEntity.class,
                                                                     resource.getId().get());
    // Checked against the schema the attribute currently belongs to, so a caller cannot edit an
    // attribute of a schema they are not allowed to manage.
    authorizeUser(originalAttribute.getScimSchema().getScimRemoteProviderId(), context);
    ScimSchemaEntity scimSchema = entityManager.find(ScimSchemaEntity.class, resource.getSchemaId());
    // Checked again against the schema named in the request; moving an attribute between a server
    // schema and a provider schema needs permission on both sides.
    authorizeUser(scimSchema.getScimRemoteProviderId(), context);
    ScimSchemaAttributeEntity newAttribute = SchemaAttributeToDatabaseConverter.toDatabaseRepresentation(keycloakSession,
                                                                                                        resource);
    newAttribute.setLastModified(Instant.now());
    // merge copies the converted state onto the managed entity with the same id; the return value
    // is not kept, so the response is built from the unmanaged converted object.
    entityManager.merge(newAttribute);
    entityManager.flush();
    updateRemoteProviderCacheConfig(newAttribute, context);
    return SchemaAttributeToScimConverter.toScimRepresentation(newAttribute);
  }

  @Override
  public void deleteResource(String id, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    ScimSchemaAttributeEntity originalAttribute = entityManager.find(ScimSchemaAttributeEntity.class, id);
    if (originalAttribute == null)
    {
      throw new ResourceNotFoundException(String.format("Schema attribute with id '%s' does not exist", id));
    }
    authorizeUser(originalAttribute.getScimSchema().getScimRemoteProviderId(), context);
    // Attributes flagged as not modifiable are refused with a conflict after authorization, so
    // unauthorized callers get the auth error instead of learning about modifiability.
    if (!originalAttribute.isModifiable())
    {
      throw new ConflictException(String.format("Schema attribute with name '%s' of schema '%s' is not modifiable",
                                                originalAttribute.getName(),
                                                originalAttribute.getScimSchema().getName() + " ["
                                                                  + originalAttribute.getScimSchema().getId() + "]"));
    }
    // The bulk delete also removes direct children, which is why no separate cleanup of
    // sub-attributes happens here.
    deleteAssociatedAttributes(originalAttribute, entityManager);
    // Uses the entity loaded before the delete; its schema reference is still available in memory
    // to find the remote provider.
    updateRemoteProviderCacheConfig(originalAttribute, context);
  }

  /**
   * deletes the given attribute together with its direct sub-attributes
   */
  private void deleteAssociatedAttributes(ScimSchemaAttributeEntity parentAttribute, EntityManager entityManager)
  {
    // Matches the attribute itself and rows whose parent is it, one level deep only; deeper
    // nesting cannot arise through this validator, because checkTypeValue refuses type COMPLEX for
    // sub-attributes. As a JPQL bulk delete it does not cascade and does not update entities
    // already loaded in the persistence context.
    String jpql = "delete from ScimSchemaAttributeEntity SA "
                  + "where SA.id = :parentAttribute or SA.parentAttribute.id = :parentAttribute";
    Query query = entityManager.createQuery(jpql).setParameter("parentAttribute", parentAttribute.getId());
    query.executeUpdate();
  }

  private Optional<ScimSchemaAttributeEntity> getSchemaAttributesByName(ScimSchemaEntity owner,
                                                                        String parentAttributeId,
                                                                        String name,
                                                                        EntityManager entityManager)
  {
    // JPQL needs "is null" for a missing parent, because "= :param" with null matches nothing;
    // with a null parent the query ends in "SA.parentAttribute.id is null" and no parentAttribute
    // parameter is bound. With a parent it ends in "=:parentAttribute".
    String parentAttributeJpql = parentAttributeId == null ? "is null" : "=:parentAttribute";
    String jpql = "select SA from ScimSchemaAttributeEntity SA "
                  + "inner join ScimSchemaEntity S on S.id = SA.scimSchema.id "
                  + "where S.id = :schemaId and SA.name = :name and SA.parentAttribute.id " + parentAttributeJpql;
    // The name is compared exactly as given, so uniqueness is scoped to one schema and one parent:
    // "value" may exist both top-level and under a complex parent.
    TypedQuery<ScimSchemaAttributeEntity> query = entityManager.createQuery(jpql, ScimSchemaAttributeEntity.class)
                                                               .setParameter("schemaId", owner.getId())
                                                               .setParameter("name", name);
    if (parentAttributeId != null)
    {
      query.setParameter("parentAttribute", parentAttributeId);
    }
    // getSingleResult throws NoResultException when nothing matches, mapped to an empty Optional;
    // a NonUniqueResultException from more than one match is not caught here.
    try
    {
      return Optional.of(query.getSingleResult());
    }
    catch (NoResultException ex)
    {
      return Optional.empty();
    }
  }

  private void updateRemoteProviderCacheConfig(ScimSchemaAttributeEntity scimAttribute, Context context)
  {
    ScimSchemaEntity scimSchema = scimAttribute.getScimSchema();
    String remoteProviderId = scimSchema.getScimRemoteProviderId();
    // Server schemas have no remote provider, so no client configuration needs refreshing.
    if (remoteProviderId == null)
    {
      return;
    }
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // Looked up by the schema's provider id; the provider's realm mapping decides which realm's
    // client configuration is reported as changed.
    ScimRemoteProviderEntity remoteProvider = entityManager.find(ScimRemoteProviderEntity.class, remoteProviderId);
    RealmEntity realmMapping = remoteProvider.getRealmMapping();
    // A provider not yet mapped to a realm has no client configuration to refresh.
    if (realmMapping == null)
    {
      return;
    }
    ScimClientConfigProvider.configChanged(realmMapping.getId());
  }

  @Override
  public RequestValidator<ScimResourceSchemaAttribute> getRequestValidator()
  {
    // A new anonymous validator is returned on every call; it reads the handler's helpers and
    // private check methods through the enclosing instance.
    return new RequestValidator<>()
    {

      @Override
      public void validateCreate(ScimResourceSchemaAttribute resource,
                                 ValidationContext validationContext,
                                 Context requestContext)
      {
        KeycloakSession keycloakSession = getKeycloakSession(requestContext);
        EntityManager entityManager = getEntityManager(keycloakSession);
        ScimSchemaEntity ownningSchema = entityManager.find(ScimSchemaEntity.class, resource.getSchemaId());
        // Only a missing owner schema stops validation early, since the uniqueness lookup needs
        // the schema entity; after this point every check runs and errors accumulate.
        if (ownningSchema == null)
        {
          validationContext.addError("schemaId",
                                     String.format("Unknown owner schema with ID '%s'", resource.getSchemaId()));
          return;
        }
        // An absent parent attribute becomes null, which makes the name lookup search top-level
        // attributes of the schema.
        Optional<ScimSchemaAttributeEntity> existingAttribute = getSchemaAttributesByName(ownningSchema,
                                                                                          resource.getParentAttribute()
                                                                                                  .orElse(null),
                                                                                          resource.getName(),
                                                                                          entityManager);
        if (existingAttribute.isPresent())
        {
          addNameConflictError(resource, validationContext, ownningSchema, existingAttribute);
        }
        validateAttributeName(resource, validationContext);
        checkTypeValue(resource, validationContext);
        checkCanonicalTypeValues(resource, validationContext);
        checkMutabilityAndReturned(resource, validationContext);
        checkDefaultValue(resource, validationContext);
      }

      @Override
      public void validateUpdate(Supplier<ScimResourceSchemaAttribute> oldResourceSupplier,
                                 ScimResourceSchemaAttribute resource,
                                 ValidationContext validationContext,
                                 Context requestContext)
      {
        KeycloakSession keycloakSession = getKeycloakSession(requestContext);
        EntityManager entityManager = getEntityManager(keycloakSession);
        // Validation order is: owner schema, existence of the attribute (404), modifiability
        // (409), type-change guard, name conflict, then the shared field checks.
        ScimSchemaEntity ownningSchema = entityManager.find(ScimSchemaEntity.class, resource.getSchemaId());
        if (ownningSchema == null)
        {
          validationContext.addError("schemaId",
                                     String.format("Unknown owner schema with ID '%s'", resource.getSchemaId()));
          return;
        }
        // The id Optional is unwrapped directly, so an update request must carry an id.
        String attributeId = resource.getId().get();
        ScimSchemaAttributeEntity originalAttribute = entityManager.find(ScimSchemaAttributeEntity.class, attributeId);
        if (originalAttribute == null)
        {
          // The 404 status is set on the validation context so this failure is reported as
          // not-found instead of a generic validation error.
          validationContext.setHttpResponseStatus(404);
          validationContext.addError("schemaId",
                                     String.format("Schema attribute with id '%s' does not exist", attributeId));
          return;
        }
        if (!originalAttribute.isModifiable())
        {
          validationContext.setHttpResponseStatus(409);
          validationContext.addError("name",
                                     String.format("Schema attribute with name '%s' of schema '%s' is not modifiable",
                                                   resource.getName(),
                                                   ownningSchema.getName()));
          return;
        }

        // A COMPLEX attribute that still has children may not become a simple type, since its
        // children would be left under a non-complex parent; no return follows, so later checks
        // still add their errors.
        if (originalAttribute.getType().equals(Type.COMPLEX) && !resource.getType().equals(Type.COMPLEX)
            && hasChildren(originalAttribute, entityManager))
        {
          validationContext.setHttpResponseStatus(409);
          validationContext.addError("type",
                                     String.format("Schema attribute with name '%s' has children. Type cannot be changed.",
                                                   resource.getName()));
        }

        Optional<ScimSchemaAttributeEntity> existingAttribute = getSchemaAttributesByName(ownningSchema,
                                                                                          resource.getParentAttribute()
                                                                                                  .orElse(null),
                                                                                          resource.getName(),
                                                                                          entityManager);
        if (existingAttribute.isPresent())
        {
          // Keeping an attribute's own name is not a conflict: updating attribute id A named
          // "emails" while leaving the name finds A itself and adds no error, while finding a
          // different id means another attribute already uses the name.
          final boolean isSameAttribute = existingAttribute.get().getId().equals(attributeId);
          if (!isSameAttribute)
          {
            addNameConflictError(resource, validationContext, ownningSchema, existingAttribute);
          }
        }

        validateAttributeName(resource, validationContext);
        checkTypeValue(resource, validationContext);
        checkCanonicalTypeValues(resource, validationContext);
        checkMutabilityAndReturned(resource, validationContext);
        checkDefaultValue(resource, validationContext);
      }
    };
  }

  private void validateAttributeName(ScimResourceSchemaAttribute attribute, ValidationContext validationContext)
  {
    // String.matches needs the whole name to fit: one or more ASCII letters, digits, underscores,
    // '$' or '-'. For example "given-name" passes, while "given name" (space) and the empty string
    // fail.
    if (!attribute.getName().matches("[\\w$-]+"))
    {
      final String errorMessage = "AttributeNames must only contain the following characters:"
                                  + " 'a-z', 'A-Z', '_', '0-9', '$', '-'";
      validationContext.addError("name", errorMessage);
    }
  }

  private boolean hasChildren(ScimSchemaAttributeEntity originalAttribute, EntityManager entityManager)
  {
    // A count query is used so no child entities have to be loaded just to test whether any exist.
    String jpql = "select count(S) from ScimSchemaAttributeEntity S where S.parentAttribute.id = :attributeId";
    TypedQuery<Long> query = entityManager.createQuery(jpql, Long.class)
                                          .setParameter("attributeId", originalAttribute.getId());
    return query.getSingleResult() > 0;
  }

  private void checkTypeValue(ScimResourceSchemaAttribute attribute, ValidationContext validationContext)
  {
    // The else-if chain reports at most one type error per call; a COMPLEX sub-attribute gets only
    // the sub-attribute error even if other rules would also apply.
    if (Type.COMPLEX.equals(attribute.getType()) && attribute.getParentAttribute().isPresent())
    {
      validationContext.addError("type",
                                 String.format("Sub-attributes cannot have type '%s'", Type.COMPLEX));
    }
    else if (Type.ANY.equals(attribute.getType()) || Type.BINARY.equals(attribute.getType()))
    {
      validationContext.addError("type",
                                 String.format("'%s' types are not supported by this application",
                                               attribute.getType()));
    }
    else if (Type.REFERENCE.equals(attribute.getType()) && attribute.getReferenceTypes().isEmpty())
    {
      validationContext.addError("referenceTypes",
                                 String.format("An attribute of type '%s' must have at least one reference type",
                                               Type.REFERENCE));
    }
  }

  private void checkCanonicalTypeValues(ScimResourceSchemaAttribute attribute, ValidationContext validationContext)
  {
    List<String> canonicalValues = attribute.getCanonicalValues();
    // An empty list or a STRING or REFERENCE type accepts any canonical values without checks.
    if (canonicalValues.isEmpty() || Type.STRING.equals(attribute.getType())
        || Type.REFERENCE.equals(attribute.getType()))
    {
      return;
    }
    // These types may not have canonical values at all; one error is added and the per-value loop
    // is skipped.
    if (Type.COMPLEX.equals(attribute.getType()) || Type.BOOLEAN.equals(attribute.getType())
        || Type.DATE_TIME.equals(attribute.getType()))
    {
      validationContext.addError("canonicalValues",
                                 String.format("'%s'-types cannot have canonical-values", attribute.getType()));
      return;
    }
    // Only INTEGER and DECIMAL values are parsed; any other remaining type passes the loop without
    // errors. Each bad value adds its own error, so INTEGER with ["1", "x", "2.5"] yields two
    // errors.
    for ( String canonicalValue : attribute.getCanonicalValues() )
    {
      if (Type.INTEGER.equals(attribute.getType()))
      {
        try
        {
          // Integer.parseInt also rejects values beyond int range, such as "3000000000", and
          // decimals such as "2.5".
          Integer.parseInt(canonicalValue);
        }
        catch (Exception ex)
        {
          validationContext.addError("canonicalValues",
                                     String.format("The value '%s' could not be parsed into type '%s'",
                                                   canonicalValue,
                                                   Type.INTEGER));
        }
      }
      else if (Type.DECIMAL.equals(attribute.getType()))
      {
        try
        {
          // Double.parseDouble accepts forms such as "1e3", "NaN" and surrounding whitespace, so
          // these count as valid decimals.
          Double.parseDouble(canonicalValue);
        }
        catch (Exception ex)
        {
          validationContext.addError("canonicalValues",
                                     String.format("The value '%s' could not be parsed into type '%s'",
                                                   canonicalValue,
                                                   Type.DECIMAL));
        }
      }
    }
  }

  private void checkMutabilityAndReturned(ScimResourceSchemaAttribute attribute, ValidationContext validationContext)
  {
    // WRITE_ONLY needs returned NEVER, while READ_WRITE and READ_ONLY forbid NEVER; other
    // mutability values are not checked. Each violation adds the same message under both fields so
    // both inputs are flagged.
    if (Mutability.WRITE_ONLY.equals(attribute.getMutability()) && !Returned.NEVER.equals(attribute.getReturned()))
    {
      String errorMessage = String.format("Mutability '%s' must always have the returned value '%s'",
                                          Mutability.WRITE_ONLY,
                                          Returned.NEVER);
      validationContext.addError("mutability", errorMessage);
      validationContext.addError("returned", errorMessage);
    }
    else if ((Mutability.READ_WRITE.equals(attribute.getMutability())
              || Mutability.READ_ONLY.equals(attribute.getMutability())) && Returned.NEVER.equals(attribute.getReturned()))
    {
      String errorMessage = String.format("Mutability '%s' and Returned '%s' are mutual exclusive",
                                          attribute.getMutability(),
                                          Returned.NEVER);
      validationContext.addError("mutability", errorMessage);
      validationContext.addError("returned", errorMessage);
    }
  }

  private void addNameConflictError(ScimResourceSchemaAttribute resource,
                                    ValidationContext validationContext,
                                    ScimSchemaEntity ownningSchema,
                                    Optional<ScimSchemaAttributeEntity> existingAttribute)
  {
    // A null parent on the existing entity means the clash is at the top level of the schema;
    // otherwise the message names the complex parent. Both branches set status 409.
    if (existingAttribute.get().getParentAttribute() == null)
    {
      validationContext.addError("name",
                                 String.format("Schema attribute with name '%s' does already exist for schema '%s'",
                                               resource.getName(),
                                               ownningSchema.getName()));
      validationContext.setHttpResponseStatus(409);
    }
    else
    {
      validationContext.addError("name",
                                 String.format("Schema attribute with name '%s' does already exist in complex type '%s' for schema '%s'",
                                               resource.getName(),
                                               existingAttribute.get().getParentAttribute().getName(),
                                               ownningSchema.getName()));
      validationContext.setHttpResponseStatus(409);
    }
  }

  private void checkDefaultValue(ScimResourceSchemaAttribute resource, ValidationContext validationContext)
  {
    // A blank default, such as "" or "   ", is written back to the resource as null, so later
    // steps see no default instead of whitespace, and type checks are skipped.
    String defaultValue = resource.getDefaultValue().orElse(null);
    if (StringUtils.isBlank(defaultValue))
    {
      resource.setDefaultValue(null);
      return;
    }
    if (Type.BOOLEAN.equals(resource.getType()))
    {
      // Compared ignoring case, so "TRUE" and "False" are accepted; anything else, including "1"
      // or "yes", adds an error.
      final boolean isBooleanValue = StringUtils.equalsAnyIgnoreCase(defaultValue, "true", "false");
      if (!isBooleanValue)
      {
        validationContext.addError("defaultValue",
                                   String.format("The value '%s' is not a boolean value."
                                                 + " Only the values 'true' and 'false' are assignable", defaultValue));
      }
    }
    else if (Type.INTEGER.equals(resource.getType()))
    {
      try
      {
        Integer.parseInt(defaultValue);
      }
      catch (Exception ex)
      {
        validationContext.addError("defaultValue",
                                   String.format("The value '%s' is not an integer value.", defaultValue));
      }
    }
    else if (Type.DECIMAL.equals(resource.getType()))
    {
      try
      {
        Double.parseDouble(defaultValue);
      }
      catch (Exception ex)
      {
        validationContext.addError("defaultValue",
                                   String.format("The value '%s' is not a decimal value.", defaultValue));
      }
    }
    else if (Type.DATE_TIME.equals(resource.getType()))
    {
      try
      {
        // Any exception from the date-time parser is reported with a sample value showing the
        // expected ISO-8601 instant form.
        TimeUtils.parseDateTime(defaultValue);
      }
      catch (Exception ex)
      {
        validationContext.addError("defaultValue",
                                   String.format("The value '%s' is not a dateTime value."
                                                 + " Here is a valid example '%s'",
                                                 defaultValue,
                                                 "2023-11-04T14:16:13.510Z"));
      }
    }
    else if (Type.REFERENCE.equals(resource.getType()))
    {
      final List<ReferenceTypes> referenceTypes = resource.getReferenceTypes();
      // URI and URL checks run only when the reference types include neither EXTERNAL nor
      // RESOURCE. Both checks can run for the same value and add two errors.
      if (referenceTypes.contains(ReferenceTypes.URI) && !referenceTypes.contains(ReferenceTypes.EXTERNAL)
          && !referenceTypes.contains(ReferenceTypes.RESOURCE))
      {
        try
        {
          // The java.net.URI constructor also accepts relative references such as "abc"; it fails
          // on characters such as spaces, as in "a b".
          new URI(defaultValue);
        }
        catch (Exception ex)
        {
          validationContext.addError("defaultValue",
                                     String.format("The value '%s' is not a valid URI value.", defaultValue));
        }
      }
      if (referenceTypes.contains(ReferenceTypes.URL) && !referenceTypes.contains(ReferenceTypes.EXTERNAL)
          && !referenceTypes.contains(ReferenceTypes.RESOURCE))
      {
        try
        {
          new URL(defaultValue);
        }
        catch (Exception ex)
        {
          validationContext.addError("defaultValue",
                                     String.format("The value '%s' is not a valid URL value.", defaultValue));
        }
      }
    }
  }
}
