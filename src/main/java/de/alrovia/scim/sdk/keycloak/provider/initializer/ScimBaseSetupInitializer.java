/*
 * Seeds the SCIM tables with the predefined schemas and default resource types, skipping anything
 * already present. initializeResourceTypes is the entry point: it first stores four JSON schemas
 * from the classpath, together with their attributes, and then builds a ResourceType from each
 * endpoint definition. It then persists any default resource type that is missing, links it to its
 * main and extension schemas, and copies it with those links to every stored service provider. The
 * order matters, because linking looks schemas up by name and expects the main schema to be stored
 * already. The only shared state is the Keycloak session, whose JPA entity manager is fetched anew
 * in each top-level step.
 */
package de.alrovia.scim.sdk.keycloak.provider.initializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.endpoints.KeycloakUserEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.RealmRolesEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupHandler;
import de.alrovia.scim.sdk.keycloak.scim.roles.RealmRolesHandler;
import de.alrovia.scim.sdk.keycloak.scim.users.UserHandler;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;
import de.alrovia.scim.sdk.server.endpoints.base.GroupEndpointDefinition;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;

/**
 * This provider will initialize needed parameters
 */
@Slf4j
@AllArgsConstructor
public class ScimBaseSetupInitializer
{

  /**
   * the current keycloak session used to access the database
   */
  private final KeycloakSession keycloakSession;

  /**
   * will initialize the default resource types
   */
  protected void initializeResourceTypes()
  {
    // Schemas must be stored before any resource type, because linkResourceTypesWithSchemas loads
    // the main schema with getSingleResult, which throws NoResultException when no row with that
    // name exists.
    initializeResourceSchemas();

    // The definition is only passed to registerEndpoint inside createInitialResourceType, and only
    // the resulting ResourceType's name, description, endpoint and schemas are read from it, so
    // the handler built here serves to produce that metadata.
    createInitialResourceType(new KeycloakUserEndpointDefinition(new UserHandler(false,
                                                                                TableListStrategy.USER_ENTITY,
                                                                                false)));
    createInitialResourceType(new GroupEndpointDefinition(new GroupHandler(false,
                                                                           TableListStrategy.USER_ENTITY,
                                                                           false)));
    // Each of the three calls runs its own existence check, so a second startup inserts nothing
    // new unless a default type with that name was deleted.
    createInitialResourceType(new RealmRolesEndpointDefinition(new RealmRolesHandler(false, TableListStrategy.USER_ENTITY)));
  }

  /**
   * initializes the needed predefined schemas
   */
  protected void initializeResourceSchemas()
  {
    // Both locations are absolute classpath paths, so JsonHelper resolves the files from inside
    // the jars rather than from the file system.
    final String commonSchemaLocation = "/de/alrovia/scim/sdk/common/schemas/";
    final String keycloakSchemaLocation = "/de/alrovia/scim/sdk/keycloak/custom/resources/";
    // Every call checks independently by schema name, so the order of these four calls does not
    // affect the result, and running them again leaves the existing rows untouched.
    createInitialSchema(commonSchemaLocation + "users.json");
    createInitialSchema(commonSchemaLocation + "enterprise-user.json");
    createInitialSchema(commonSchemaLocation + "groups.json");
    createInitialSchema(keycloakSchemaLocation + "scim-keycloak-realm-role.json");

  }

  /**
   * saves a schema in the database if no schema with the same name exists yet
   */
  private void createInitialSchema(String schemaLocation)
  {
    // Each call fetches the entity manager from the session's JPA provider, so all persists in
    // this class go through that one session.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();

    // The schema document is parsed fully before the existence check, so a missing or malformed
    // file fails here even when the schema is already stored.
    JsonNode userSchemaNode = JsonHelper.loadJsonDocument(schemaLocation);
    Schema schema = new Schema(userSchemaNode);

    // Existence is decided by name and not by schema id. If the document has no name, null is
    // bound, and "= null" matches no row under SQL comparison rules, so the schema is inserted
    // every time.
    String jpql = "select count(s) from ScimSchemaEntity s where s.name = :name";
    Query query = entityManager.createQuery(jpql);
    query.setParameter("name", schema.getName().orElse(null));
    // JPQL count returns a Long, which the cast unboxes. Any count above zero means the schema is
    // already present, and the whole schema, attributes included, is skipped.
    long numberOfResults = (long)query.getSingleResult();
    if (numberOfResults > 0)
    {
      return;
    }

    // store the schema in the database
    Instant created = Instant.now();
    // The entity is marked not modifiable. created and lastModified share one Instant so that both
    // timestamps are equal for a fresh row.
    ScimSchemaEntity schemaEntity = ScimSchemaEntity.builder()
                                                    .schemaId(schema.getNonNullId())
                                                    .name(schema.getName().orElse(null))
                                                    .description(schema.getDescription().orElse(null))
                                                    .modifiable(false)
                                                    .created(created)
                                                    .lastModified(created)
                                                    .build();
    // The schema entity is persisted before its attributes, because each attribute entity refers
    // to it as its scimSchema.
    entityManager.persist(schemaEntity);
    // creates all schema attributes of the schema
    createInitialSchemaAttributes(entityManager, schemaEntity, schema);

  }

  /**
   * this method will create all attributes of the current schema
   */
  private void createInitialSchemaAttributes(EntityManager entityManager,
                                             ScimSchemaEntity parentSchema,
                                             Schema resourceSchema)
  {
    // Only two levels are stored: each top-level attribute with a null parent, then its direct
    // sub-attributes with that attribute as parent. Sub-attributes nested any deeper are not
    // written.
    for ( SchemaAttribute schemaAttribute : resourceSchema.getAttributes() )
    {
      ScimSchemaAttributeEntity newAttribute = createSchemaAttribute(entityManager,
                                                                     parentSchema,
                                                                     null,
                                                                     schemaAttribute);

      List<SchemaAttribute> subAttributes = schemaAttribute.getSubAttributes();
      if (!subAttributes.isEmpty())
      {
        for ( SchemaAttribute subAttribute : subAttributes )
        {
          // Sub-attributes keep the same owning schema as their parent attribute, so a query by
          // schema returns both levels.
          createSchemaAttribute(entityManager, parentSchema, newAttribute, subAttribute);
        }
      }
    }

  }

  /**
   * saves a schema attribute entity for the given schema attribute
   */
  private ScimSchemaAttributeEntity createSchemaAttribute(EntityManager entityManager,
                                                          ScimSchemaEntity parentSchema,
                                                          ScimSchemaAttributeEntity parentAttribute,
                                                          SchemaAttribute schemaAttribute)
  {
    // Each attribute takes its own timestamp, so attributes of one schema can differ slightly in
    // created time.
    Instant created = Instant.now();
    // Every optional constraint maps to null when absent. The min and max lengths are narrowed
    // from long with intValue, which keeps only the low 32 bits, so 4294967296 would be stored as
    // 0 and 2147483648 as -2147483648. The pattern is stored as its source string, not as the
    // compiled Pattern.
    ScimSchemaAttributeEntity attribute = ScimSchemaAttributeEntity.builder()
                                                                   .scimSchema(parentSchema)
                                                                   .parentAttribute(parentAttribute)
                                                                   .modifiable(false)
                                                                   .name(schemaAttribute.getName())
                                                                   .description(schemaAttribute.getDescription())
                                                                   .type(schemaAttribute.getType())
                                                                   .mutability(schemaAttribute.getMutability())
                                                                   .returned(schemaAttribute.getReturned())
                                                                   .uniqueness(schemaAttribute.getUniqueness())
                                                                   .multivalued(schemaAttribute.isMultiValued())
                                                                   .required(schemaAttribute.isRequired())
                                                                   .caseExact(schemaAttribute.isCaseExact())
                                                                   .referenceTypes(schemaAttribute.getReferenceTypes())
                                                                   .canonicalValues(schemaAttribute.getCanonicalValues())
                                                                   .minLength(schemaAttribute.getMinLength()
                                                                                             .map(Long::intValue)
                                                                                             .orElse(null))
                                                                   .maxLength(schemaAttribute.getMaxLength()
                                                                                             .map(Long::intValue)
                                                                                             .orElse(null))
                                                                   .minItems(schemaAttribute.getMinItems()
                                                                                            .orElse(null))
                                                                   .maxItems(schemaAttribute.getMaxItems()
                                                                                            .orElse(null))
                                                                   .pattern(schemaAttribute.getPattern()
                                                                                           .map(Pattern::pattern)
                                                                                           .orElse(null))
                                                                   .minimum(schemaAttribute.getMinimum().orElse(null))
                                                                   .maximum(schemaAttribute.getMaximum().orElse(null))
                                                                   .multipleOf(schemaAttribute.getMultipleOf()
                                                                                              .orElse(null))
                                                                   .notBefore(schemaAttribute.getNotBefore()
                                                                                             .orElse(null))
                                                                   .notAfter(schemaAttribute.getNotAfter()
                                                                                            .orElse(null))
                                                                   .created(created)
                                                                   .lastModified(created)
                                                                   .build();
    // The persisted entity is returned so that createInitialSchemaAttributes can use it as the
    // parent of the sub-attributes.
    entityManager.persist(attribute);
    return attribute;
  }

  /**
   * this method will persist a new ResourceType entity with all of its required relations if it does not yet exist in
   * the database
   *
   * @param endpointDefinition the endpoint definition from which the ResourceType is created
   */
  private void createInitialResourceType(EndpointDefinition endpointDefinition)
  {
    // The entity manager is fetched here, separately from createInitialSchema, and is then passed
    // to the helper methods below.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();

    // A ServiceProvider with a single authentication scheme whose name, description and type are
    // empty strings is enough to build the ResourceEndpoint used only within this call.
    List<AuthenticationScheme> authScheme = Arrays.asList(AuthenticationScheme.builder()
                                                                              .name("")
                                                                              .description("")
                                                                              .type("")
                                                                              .build());
    ResourceEndpoint resourceEndpoint = new ResourceEndpoint(ServiceProvider.builder()
                                                                            .authenticationSchemes(authScheme)
                                                                            .build());
    // registerEndpoint turns the endpoint definition into the ResourceType whose name, endpoint
    // and schema list drive the rest of this method.
    ResourceType resourceType = resourceEndpoint.registerEndpoint(endpointDefinition);

    // here we will check if its already existing
    boolean doesResourceTypeAlreadyExist = doesResourceTypeAlreadyExist(entityManager, resourceType);
    // Only a default resource type with the same name blocks creation. A non-default type with
    // that name does not, so a second default row can be added next to it.
    if (doesResourceTypeAlreadyExist)
    {
      return;
    }

    // The flags below make the new type default, enabled and requiring authentication. Auto
    // filtering, auto sorting and ETags are off, and no operation is disabled.
    Instant created = Instant.now();
    // storing the new resource type in the database
    ScimResourceTypeEntity resourceTypeEntity = ScimResourceTypeEntity.builder()
                                                                      .name(resourceType.getName())
                                                                      .isDefault(true)
                                                                      .enabled(true)
                                                                      .requireAuthentication(true)
                                                                      .description(resourceType.getDescription()
                                                                                               .orElse(null))
                                                                      .endpoint(resourceType.getEndpoint())
                                                                      .autoFiltering(false)
                                                                      .autoSorting(false)
                                                                      .etagEnabled(false)
                                                                      .disableCreate(false)
                                                                      .disableGet(false)
                                                                      .disableList(false)
                                                                      .disableUpdate(false)
                                                                      .disableDelete(false)
                                                                      .created(created)
                                                                      .lastModified(created)
                                                                      .build();
    entityManager.persist(resourceTypeEntity);
    log.info("Persisted new default ResourceType '{}'", resourceTypeEntity.getName());
    // The flush writes the pending insert to the database here, so an insert failure surfaces
    // before any schema mapping is created.
    entityManager.flush();

    // link the schemas for the resourceType
    List<ScimResourceTypeSchemaMapping> schemaMappings = linkResourceTypesWithSchemas(resourceType,
                                                                                      resourceTypeEntity,
                                                                                      entityManager);
    entityManager.flush();

    // retrieve all serviceProviders
    String jpqlGetProviders = "select SP from ScimServiceProviderEntity SP";
    List<ScimServiceProviderEntity> serviceProviderEntities = entityManager.createQuery(jpqlGetProviders,
                                                                                        ScimServiceProviderEntity.class)
                                                                           .getResultList();
    // With no service provider stored, the default resource type and its mappings stay persisted
    // and only the per-provider copies are skipped.
    if (serviceProviderEntities.isEmpty())
    {
      return;
    }

    linkResourceTypesWithServiceProviders(entityManager,
                                          resourceTypeEntity,
                                          serviceProviderEntities,
                                          schemaMappings);
    // This final flush writes all per-provider copies before control returns to
    // initializeResourceTypes for the next definition.
    entityManager.flush();
  }

  /**
   * will check if a default resource type with the same name already exists
   *
   * @param entityManager the database connection
   * @param resourceType the resource type that should be persisted
   * @return true if the resource type exists, false else
   */
  private boolean doesResourceTypeAlreadyExist(EntityManager entityManager, ResourceType resourceType)
  {
    // The count only considers rows flagged isDefault, which matches the isDefault(true) set on
    // the rows created in createInitialResourceType.
    String jpql = "select count(S) from ScimResourceTypeEntity S where S.isDefault = true"
                  + " and S.name = :resourceTypeName";
    TypedQuery<Long> query = entityManager.createQuery(jpql, Long.class)
                                          .setParameter("resourceTypeName", resourceType.getName());
    // The count comes back as a Long that is unboxed for the comparison. Any positive count,
    // including duplicates, means the type exists.
    return query.getSingleResult() > 0;
  }

  /**
   * adds a copy of the new resource type together with its schema mappings to each existing serviceProvider
   *
   * @param entityManager the database connection
   * @param resourceTypeEntity the resource type entity that should be mapped
   * @param serviceProviderEntities contains all existing serviceProvider
   * @param schemaMappings these are the schema mappings for the given new resource-type
   */
  private void linkResourceTypesWithServiceProviders(EntityManager entityManager,
                                                     ScimResourceTypeEntity resourceTypeEntity,
                                                     List<ScimServiceProviderEntity> serviceProviderEntities,
                                                     List<ScimResourceTypeSchemaMapping> schemaMappings)
  {
    for ( ScimServiceProviderEntity serviceProviderEntity : serviceProviderEntities )
    {
      String serviceProviderId = serviceProviderEntity.getId();
      // For each provider a separate resource type row is built from the default one plus the
      // provider id. This keeps the default type shared while each provider gets its own row to
      // change.
      ScimResourceTypeEntity providerResourceType = new ScimResourceTypeEntity(resourceTypeEntity, serviceProviderId);
      entityManager.persist(providerResourceType);

      // Every mapping, the main schema included, is copied against the provider's own resource
      // type. For example, with 2 providers and 1 main plus 2 extension mappings, this loop
      // persists 2 resource types and 6 mappings.
      for ( ScimResourceTypeSchemaMapping schemaMapping : schemaMappings )
      {
        entityManager.persist(new ScimResourceTypeSchemaMapping(schemaMapping, providerResourceType));
      }
    }
  }

  /**
   * will persist the schema mappings for the new created resourceType
   *
   * @param resourceType the resource type we created
   * @param resourceTypeEntity the resource type entity mirrored in the database
   * @param entityManager the database connection
   * @return the list of new created schema mappings
   */
  private List<ScimResourceTypeSchemaMapping> linkResourceTypesWithSchemas(ResourceType resourceType,
                                                                           ScimResourceTypeEntity resourceTypeEntity,
                                                                           EntityManager entityManager)
  {
    // Optional.get throws NoSuchElementException when an extension schema has no name, which
    // aborts the whole setup of this resource type.
    List<String> extensionNames = resourceType.getAllSchemaExtensions()
                                              .stream()
                                              .map(jsonNodes -> jsonNodes.getName().get())
                                              .collect(Collectors.toList());
    // fetch all needed extension schemas at once
    String jpqlExtensions = "select S from ScimSchemaEntity S where S.name in :schemaNames";
    // The IN query loads all extension schemas in one query. A name with no stored schema simply
    // yields no row, so that extension gets no mapping and no error is raised.
    List<ScimSchemaEntity> extensionEntities = entityManager.createQuery(jpqlExtensions, ScimSchemaEntity.class)
                                                            .setParameter("schemaNames", extensionNames)
                                                            .getResultList();

    // retrieve the base schema
    String jpqlMainSchema = "select S from ScimSchemaEntity S where S.name = :schemaName";
    // getSingleResult throws NoResultException if the main schema is missing and
    // NonUniqueResultException if two rows share its name. The name check in createInitialSchema
    // keeps the schemas created here unique.
    ScimSchemaEntity mainSchema = entityManager.createQuery(jpqlMainSchema, ScimSchemaEntity.class)
                                               .setParameter("schemaName", resourceType.getMainSchema().getName().get())
                                               .getSingleResult();

    // Unlike the extension mappings, the main mapping sets neither extension nor required, so
    // these take whatever defaults the builder gives.
    ScimResourceTypeSchemaMapping mainSchemaMapping = ScimResourceTypeSchemaMapping.builder()
                                                                                   .resourceType(resourceTypeEntity)
                                                                                   .schema(mainSchema)
                                                                                   .build();
    entityManager.persist(mainSchemaMapping);
    List<ScimResourceTypeSchemaMapping> schemaMappings = new ArrayList<>();
    for ( ScimSchemaEntity extensionEntity : extensionEntities )
    {
      // Extension mappings are flagged as extensions and not required, so resources of this type
      // are valid without the extension's attributes.
      ScimResourceTypeSchemaMapping extensionMapping = ScimResourceTypeSchemaMapping.builder()
                                                                                    .resourceType(resourceTypeEntity)
                                                                                    .schema(extensionEntity)
                                                                                    .extension(true)
                                                                                    .required(false)
                                                                                    .build();
      entityManager.persist(extensionMapping);
      schemaMappings.add(extensionMapping);
    }
    // The main mapping is added last but placed at index 0, so callers see it first. With one main
    // schema and two extensions the list has three entries, main first, then the extensions in
    // query order.
    schemaMappings.add(0, mainSchemaMapping);
    return schemaMappings;
  }
}
