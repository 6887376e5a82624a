package de.alrovia.scim.sdk.keycloak.administration.backend.import_export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.administration.backend.import_export.exceptions.PartialImportFailException;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.RemoteScimProviderToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes.ResourceTypesToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimServiceProvider;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakUriInfo;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * handles all imports that are done for the admin backend
 */
@Slf4j
public class ImportHandler implements KeycloakSessionHelper
{

  /**
   * parameter to replace already existing configurations in the database
   */
  public static final String REPLACE_EXISTING_KEY = "replaceExisting";

  public static final String SUCCESSFUL_SCHEMA_IMPORTS_KEY = "successfulSchemaImports";

  public static final String IGNORED_SCHEMA_IMPORTS_KEY = "ignoredSchemaImports";

  public static final String FAILED_SCHEMA_IMPORTS_KEY = "failedSchemaImports";

  public static final String SUCCESSFUL_SERVICE_PROVIDER_IMPORTS_KEY = "successfulServiceProviderImports";

  public static final String IGNORED_SERVICE_PROVIDER_IMPORTS_KEY = "ignoredServiceProviderImports";

  public static final String FAILED_SERVICE_PROVIDER_IMPORTS_KEY = "failedServiceProviderImports";

  public static final String SUCCESSFUL_REMOTE_PROVIDER_IMPORTS_KEY = "successfulRemoteProviderImports";

  public static final String IGNORED_REMOTE_PROVIDER_IMPORTS_KEY = "ignoredRemoteProviderImports";

  public static final String FAILED_REMOTE_PROVIDER_IMPORTS_KEY = "failedRemoteProviderImports";

  /**
   * the entity manager used to gain access to the database
   */
  private final EntityManager entityManager;

  /**
   * defines whether the logged-in user has the scim admin role in the master realm
   */
  private final boolean hasMasterRealmScimAdminRole;

  /**
   * the ids of the realms which the user can import or override (only relevant for
   * {@link ScimServiceProviderEntity} and {@link ScimRemoteProviderEntity})
   */
  private final Set<String> authorizedRealmIds;

  /**
   * if set to "true" the configurations from the import that already exist in the database will be replaced
   */
  private final boolean replaceExisting;

  /**
   * this node stores whether the individual import-actions were successful
   */
  private final ObjectNode responseNode;

  /**
   * this node must always exist and is used for the successful import of resources
   */
  private final ArrayNode successfulSchemaImports;

  /**
   * this node must always exist and is used for the failed import of resources
   */
  private final ArrayNode failedSchemaImports;

  /**
   * the names of ignored schemas are stored here (the import is ignored when a schema does already exist and
   * replacing existing configurations is not enabled)
   */
  private final ArrayNode ignoredSchemaImports;

  /**
   * this node must always exist and is used for successful imports of any ServiceProvider
   */
  private final ArrayNode successfulServiceProviderImports;

  /**
   * the names of ignored service-provider are stored here (the ServiceProvider for a realm is ignored if the realm
   * does not exist or a serviceProvider already exists)
   */
  private final ArrayNode ignoredServiceProviderImports;

  /**
   * this node must always exist and is used for the import failures
   */
  private final ArrayNode failedServiceProviderImports;

  /**
   * this node must always exist and is used for successful imports of any RemoteProvider
   */
  private final ArrayNode successfulRemoteProviderImports;

  /**
   * the names of ignored remote-provider are stored here (the RemoteProvider is ignored if a RemoteProvider with
   * the same name is already existing)
   */
  private final ArrayNode ignoredRemoteProviderImports;

  /**
   * this node must always exist and is used for the import failures
   */
  private final ArrayNode failedRemoteProviderImports;

  /**
   * the {@link ScimResourceTypeSchemaMapping}s of the default ResourceTypes. They will be assigned to a new
   * {@link ScimServiceProviderEntity} so that at least the default ResourceTypes exist
   */
  private final Map<String, List<ScimResourceTypeSchemaMapping>> defaultResourceTypeMappings;

  /**
   * will be true if the import is done on startup of the extension
   */
  private final boolean startupImport;

  public ImportHandler(KeycloakSession keycloakSession, Pair<Boolean, Set<String>> authenticationDetails,
                       boolean startupImport)
  {
    this.entityManager = getEntityManager(keycloakSession);
    this.hasMasterRealmScimAdminRole = authenticationDetails.getLeft();
    this.authorizedRealmIds = authenticationDetails.getRight();

    if (startupImport)
    {
      // The startup import never replaces existing configurations.
      replaceExisting = false;
    }
    else
    {
      // Outside of startup, replaceExisting comes from the request query parameter. A missing
      // context, missing URI, or missing parameter all default to false, and any value other than
      // "true" (case-insensitive) also gives false.
      MultivaluedMap<String, String> queryParams = Optional.ofNullable(keycloakSession.getContext())
        .map(KeycloakContext::getUri)
        .map(KeycloakUriInfo::getQueryParameters)
        .orElseGet(MultivaluedHashMap::new);
      this.replaceExisting = Optional.ofNullable(queryParams.getFirst(REPLACE_EXISTING_KEY))
        .map(Boolean::parseBoolean)
        .orElse(false);
    }

    // All result arrays are attached to the response up front, so every key appears in the
    // response even when its array stays empty.
    responseNode = new ObjectNode(JsonNodeFactory.instance);

    successfulSchemaImports = new ArrayNode(JsonNodeFactory.instance);
    ignoredSchemaImports = new ArrayNode(JsonNodeFactory.instance);
    failedSchemaImports = new ArrayNode(JsonNodeFactory.instance);
    responseNode.set(SUCCESSFUL_SCHEMA_IMPORTS_KEY, successfulSchemaImports);
    responseNode.set(IGNORED_SCHEMA_IMPORTS_KEY, ignoredSchemaImports);
    responseNode.set(FAILED_SCHEMA_IMPORTS_KEY, failedSchemaImports);

    successfulServiceProviderImports = new ArrayNode(JsonNodeFactory.instance);
    ignoredServiceProviderImports = new ArrayNode(JsonNodeFactory.instance);
    failedServiceProviderImports = new ArrayNode(JsonNodeFactory.instance);
    responseNode.set(SUCCESSFUL_SERVICE_PROVIDER_IMPORTS_KEY, successfulServiceProviderImports);
    responseNode.set(IGNORED_SERVICE_PROVIDER_IMPORTS_KEY, ignoredServiceProviderImports);
    responseNode.set(FAILED_SERVICE_PROVIDER_IMPORTS_KEY, failedServiceProviderImports);

    successfulRemoteProviderImports = new ArrayNode(JsonNodeFactory.instance);
    ignoredRemoteProviderImports = new ArrayNode(JsonNodeFactory.instance);
    failedRemoteProviderImports = new ArrayNode(JsonNodeFactory.instance);
    responseNode.set(SUCCESSFUL_REMOTE_PROVIDER_IMPORTS_KEY, successfulRemoteProviderImports);
    responseNode.set(IGNORED_REMOTE_PROVIDER_IMPORTS_KEY, ignoredRemoteProviderImports);
    responseNode.set(FAILED_REMOTE_PROVIDER_IMPORTS_KEY, failedRemoteProviderImports);

    // The default resource type mappings are loaded once per handler and reused for every service
    // provider that lacks User or Group.
    this.defaultResourceTypeMappings = getDefaultResourceTypeSchemaMappings();

    this.startupImport = startupImport;
  }

  /**
   * creates a handler for the import that is done on startup of the extension
   *
   * @param keycloakSession
   *         the current keycloak session
   */
  public ImportHandler(KeycloakSession keycloakSession)
  {
    // A startup import counts as holding the master realm scim admin role but has no authorized
    // realm ids. Realm checks rely on the startupImport flag instead.
    this(keycloakSession, Pair.of(true, Collections.emptySet()), true);
  }

  /**
   * imports something from the provided json configuration
   *
   * @param requestBody
   *         a json object with all or some configurations
   * @return a json object containing the results of the import for the individual resources
   */
  public JsonNode importConfiguration(String requestBody)
  {
    ObjectNode importNode = JsonHelper.readJsonDocument(requestBody, ObjectNode.class);
    // Each section is optional. A section present with a non-array value makes the cast fail, and
    // the whole request fails with it.
    ArrayNode importSchemaArray = (ArrayNode)importNode.get("schemas");
    if (importSchemaArray != null)
    {
      // Schemas are imported before service providers, so resource types in the same request can
      // reference newly imported schemas.
      importSchemas(importSchemaArray, new ServerSchemaImportHandler());
    }
    ArrayNode importServiceProviderArray = (ArrayNode)importNode.get("serviceProviders");
    if (importServiceProviderArray != null)
    {
      importServiceProviders(importServiceProviderArray);
    }
    ArrayNode remoteProvidersArray = (ArrayNode)importNode.get("remoteScimProviders");
    if (remoteProvidersArray != null)
    {
      RemoteProviderImportHandler remoteProviderImportHandler = new RemoteProviderImportHandler();
      remoteProviderImportHandler.importRemoteProviders(remoteProvidersArray);
    }
    return responseNode;
  }

  /**
   * validates the given schemas and adds the valid ones into the database
   */
  private Collection<ScimSchemaEntity> importSchemas(ArrayNode importSchemaArray,
                                                     SchemaImportHandler schemaImportHandler)
  {
    // Only a user with the master realm scim admin role may import schemas. Without it, the whole
    // non-empty array is rejected with one failure entry and nothing is validated. An empty array
    // passes through and imports nothing.
    if (!importSchemaArray.isEmpty() && !(hasMasterRealmScimAdminRole))
    {
      addFailedSchema("all schemas", "Missing required authorization role.");
      return Collections.emptyList();
    }
    Map<String, ScimResourceSchema> importSchemaMap = new HashMap<>();
    for (JsonNode importSchemaNode : importSchemaArray)
    {
      ScimResourceSchema scimResourceSchema = JsonHelper.copyResourceToObject(importSchemaNode,
                                                                              ScimResourceSchema.class);
      String schemaName = scimResourceSchema.getName();
      try
      {
        schemaImportHandler.validateSchema(scimResourceSchema);
      }
      catch (Exception ex)
      {
        schemaImportHandler.handleImportFailure(ex, ResultType.FAILURE, scimResourceSchema, ex.getMessage());
        continue;
      }
      // Schemas with the same name overwrite earlier ones, so only the last schema with a given
      // name in the array is imported.
      importSchemaMap.put(schemaName, scimResourceSchema);
    }
    Map<String, ScimSchemaEntity> alreadyExistingSchemas = schemaImportHandler.getAlreadyExistingSchemas(importSchemaMap);
    return addSchemas(alreadyExistingSchemas, importSchemaMap, schemaImportHandler);
  }

  /**
   * add the schemas that are validated in {@link #importSchemas(ArrayNode, SchemaImportHandler)} into the database
   *
   * @param alreadyExistingSchemas
   *         the schemas that already exist in the database
   * @param importSchemaMap
   *         the schemas that should be imported
   * @param schemaImportHandler
   *         contains logic that differs in the context of a RemoteProvider-import and a server-schema-import
   * @return the new and updated database entities
   */
  private Collection<ScimSchemaEntity> addSchemas(Map<String, ScimSchemaEntity> alreadyExistingSchemas,
                                                  Map<String, ScimResourceSchema> importSchemaMap,
                                                  SchemaImportHandler schemaImportHandler)
  {
    List<ScimSchemaEntity> addedSchemas = new ArrayList<>();
    Set<String> schemaNameSet = importSchemaMap.keySet();
    for (String schemaName : schemaNameSet)
    {
      ScimSchemaEntity schemaEntity = alreadyExistingSchemas.get(schemaName);
      ScimResourceSchema scimResourceSchema = importSchemaMap.get(schemaName);
      try
      {
        boolean isNew = false;
        if (schemaEntity == null)
        {
          schemaEntity = new ScimSchemaEntity();
          schemaEntity.setCreated(Instant.now());
          isNew = true;
        }
        else if (!replaceExisting)
        {
          log.info("Ignoring schema-import for already existing schema with name '{}' because {} is 'false'",
                   schemaName, REPLACE_EXISTING_KEY);
          schemaImportHandler.handleImportFailure(null, ResultType.IGNORED, scimResourceSchema,
                                                  REPLACE_EXISTING_KEY + " is false and schema does already exist.");
          continue;
        }
        valuesToSchemaEntity(schemaEntity, scimResourceSchema);
        if (isNew)
        {
          entityManager.persist(schemaEntity);
          log.info("Created new schema '{}'", schemaName);
        }
        else
        {
          schemaEntity = entityManager.merge(schemaEntity);
          log.info("Updated existing schema '{}'", schemaName);
        }
        // Attributes are written after the schema has been persisted or merged, because each
        // attribute references the managed schema entity.
        addSchemaAttributes(schemaEntity, scimResourceSchema, isNew);
        schemaImportHandler.handleImportSuccess(scimResourceSchema);
      }
      catch (Exception ex)
      {
        log.trace(ex.getMessage(), ex);
        schemaImportHandler.handleImportFailure(ex, ResultType.FAILURE, scimResourceSchema, ex.getMessage());
      }
      // The entity is added even when the import failed, because only the ignored path uses
      // continue. For a new schema that failed before persist, this entity was never stored.
      addedSchemas.add(schemaEntity);
    }
    return addedSchemas;
  }

  private void valuesToSchemaEntity(ScimSchemaEntity schemaEntity, ScimResourceSchema scimResourceSchema)
  {
    schemaEntity.setSchemaId(scimResourceSchema.getSchemaId());
    schemaEntity.setDescription(scimResourceSchema.getDescription().orElse(null));
    schemaEntity.setName(scimResourceSchema.getName());
    schemaEntity.setLastModified(Instant.now());
    schemaEntity.setModifiable(true);
  }

  /**
   * add the schema attributes and overrides existing attributes that have the same name
   *
   * @param schemaEntity
   *         an existing schema entity
   * @param scimResourceSchema
   *         the schema that should be imported
   * @param isNew
   *         if the schema-entity is newly created there are no existing attributes to be loaded
   */
  private void addSchemaAttributes(ScimSchemaEntity schemaEntity, ScimResourceSchema scimResourceSchema, boolean isNew)
  {
    ArrayNode attributeArray = (ArrayNode)scimResourceSchema.get("attributes");
    if (attributeArray == null)
    {
      return;
    }
    Map<String, ScimSchemaAttributeEntity> existingAttributes = new HashMap<>();
    if (!isNew)
    {
      existingAttributes = getAttributesOfSchema(schemaEntity);
    }
    for (JsonNode scimAttributeNode : attributeArray)
    {
      ScimResourceSchemaAttribute scimAttribute = JsonHelper.copyResourceToObject(scimAttributeNode,
                                                                                  ScimResourceSchemaAttribute.class);
      final String attributeScimNodeName = scimAttribute.getName();
      ScimSchemaAttributeEntity attribute = Optional.ofNullable(existingAttributes.get(attributeScimNodeName))
        .orElseGet(ScimSchemaAttributeEntity::new);
      // Existing attribute entities always carry a name, so a null name identifies the fresh
      // entity created by orElseGet.
      boolean isAttributeNew = attribute.getName() == null;
      attribute = createNewAttribute(schemaEntity, null, attribute, scimAttribute);
      if (isAttributeNew)
      {
        entityManager.persist(attribute);
      }
      else
      {
        entityManager.merge(attribute);
      }
      if (Type.COMPLEX.equals(scimAttribute.getType()))
      {
        ArrayNode subAttributeArray = (ArrayNode)scimAttribute.get("subAttributes");

        // This assumes a complex attribute has sub-attributes. The validators reject a complex
        // attribute with a missing or empty list before this point.
        for (JsonNode subAttributeNode : subAttributeArray)
        {
          ScimResourceSchemaAttribute scimSubAttribute = JsonHelper.copyResourceToObject(subAttributeNode,
                                                                                         ScimResourceSchemaAttribute.class);
          // Sub-attributes are keyed as "parent.child", and this must match getScimNodeName of the
          // stored entities, or existing sub-attributes would be recreated and the old ones
          // deleted.
          final String subAttributeScimNodeName = attributeScimNodeName + "." + scimSubAttribute.getName();
          ScimSchemaAttributeEntity subAttribute = Optional.ofNullable(existingAttributes.get(subAttributeScimNodeName))
            .orElseGet(ScimSchemaAttributeEntity::new);
          final boolean isSubAttributeNew = subAttribute.getName() == null;
          subAttribute = createNewAttribute(schemaEntity, attribute, subAttribute, scimSubAttribute);
          if (isSubAttributeNew)
          {
            entityManager.persist(subAttribute);
          }
          else
          {
            entityManager.merge(subAttribute);
          }
          // Every attribute that appears in the import is removed from the map, so whatever
          // remains afterwards was dropped from the schema and is deleted.
          existingAttributes.remove(subAttributeScimNodeName);
        }
      }
      existingAttributes.remove(attributeScimNodeName);
    }
    // For a new schema, or when every existing attribute was reused, the id list is empty and the
    // delete affects no rows.
    deleteOldAttributes(existingAttributes.values());
  }

  /**
   * adds the content from the {@code scimAttribute} that is to be imported into the new or existing
   * {@code attribute} entity
   *
   * @param schemaEntity
   *         the parent schema-entity object
   * @param parentAttribute
   *         the parent-attribute if defined. This is the case if the {@code scimAttribute} is a
   *         sub-attribute
   * @param attribute
   *         either the newly created attribute entity or the existing attribute entity
   * @param scimAttribute
   *         the attribute that is to be imported
   * @return the new and updated database entity
   */
  private ScimSchemaAttributeEntity createNewAttribute(ScimSchemaEntity schemaEntity,
                                                       ScimSchemaAttributeEntity parentAttribute,
                                                       ScimSchemaAttributeEntity attribute,
                                                       ScimResourceSchemaAttribute scimAttribute)
  {
    // A new attribute has no created timestamp, so it gets now, and lastModified equals created.
    // An existing attribute keeps its created timestamp and gets a fresh lastModified.
    Instant created = Optional.ofNullable(attribute.getCreated()).orElseGet(Instant::now);
    Instant lastModified = attribute.getCreated() == null ? created : Instant.now();
    attribute.setModifiable(true);
    attribute.setScimSchema(schemaEntity);
    // Top-level attributes receive null, which also clears a parent that an existing attribute
    // previously had.
    attribute.setParentAttribute(parentAttribute);
    attribute.setName(scimAttribute.getName());
    attribute.setDescription(scimAttribute.getDescription().orElse(null));
    attribute.setType(scimAttribute.getType());
    attribute.setMutability(scimAttribute.getMutability());
    attribute.setReturned(scimAttribute.getReturned());
    attribute.setReferenceTypes(scimAttribute.getReferenceTypes());
    attribute.setCanonicalValues(scimAttribute.getCanonicalValues());
    attribute.setUniqueness(scimAttribute.getUniqueness());
    attribute.setMultivalued(scimAttribute.isMultiValued());
    attribute.setRequired(scimAttribute.isRequired());
    attribute.setCaseExact(scimAttribute.isCaseExact());
    attribute.setMultipleOf(scimAttribute.getMultipleOf().orElse(null));
    attribute.setMinimum(scimAttribute.getMinimum().orElse(null));
    attribute.setMaximum(scimAttribute.getMaximum().orElse(null));
    // Lengths and item counts arrive as Long and are narrowed with intValue, so values outside the
    // int range wrap around.
    attribute.setMinLength(scimAttribute.getMinLength().map(Long::intValue).orElse(null));
    attribute.setMaxLength(scimAttribute.getMaxLength().map(Long::intValue).orElse(null));
    attribute.setPattern(scimAttribute.getPattern().orElse(null));
    attribute.setNotBefore(scimAttribute.getNotBefore().orElse(null));
    attribute.setNotAfter(scimAttribute.getNotAfter().orElse(null));
    attribute.setMinItems(scimAttribute.getMinItems().map(Long::intValue).orElse(null));
    attribute.setMaxItems(scimAttribute.getMaxItems().map(Long::intValue).orElse(null));
    attribute.setIgnoreInFilterExpressions(scimAttribute.isIgnoreInFilterExpressions());
    attribute.setDefaultValue(scimAttribute.getDefaultValue().orElse(null));
    attribute.setCustomAttributeName(scimAttribute.getCustomAttributeName().orElse(null));
    attribute.setCreated(created);
    attribute.setLastModified(lastModified);
    return attribute;
  }

  /**
   * deletes the attributes of a schema that were not part of the import
   *
   * @param attributesToDelete
   *         the attributes from a schema that have not been updated in any way
   */
  private void deleteOldAttributes(Collection<ScimSchemaAttributeEntity> attributesToDelete)
  {
    String jpql = "delete from ScimSchemaAttributeEntity A where A.id in :attributeIds";
    entityManager.createQuery(jpql)
      .setParameter("attributeIds", attributesToDelete.stream().map(ScimSchemaAttributeEntity::getId).toList())
      .executeUpdate();
  }

  /**
   * @param schema
   *         the schema for which all attributes must be returned
   * @return all attributes of the provided {@code schema}
   */
  private Map<String, ScimSchemaAttributeEntity> getAttributesOfSchema(ScimSchemaEntity schema)
  {
    String jpql = "select A from ScimSchemaAttributeEntity A where A.scimSchema.id = :schemaId";
    return entityManager.createQuery(jpql, ScimSchemaAttributeEntity.class)
      .setParameter("schemaId", schema.getId())
      .getResultStream()
      .collect(Collectors.toMap(ScimSchemaAttributeEntity::getScimNodeName, o -> o));
  }

  /**
   * @param schemaNames
   *         the names of the schemas that are searched
   * @return a {@link Map} containing the found database entities for the provided {@code schemaNames}
   */
  private Map<String, ScimSchemaEntity> getSchemas(Set<String> schemaNames)
  {
    // Only server schemas (without a remote provider) are searched, so remote provider schemas
    // with the same name never match here.
    String jpql = "select S from ScimSchemaEntity S\n" + " where S.scimRemoteProviderId is null\n"
                  + "   and S.name in (:schemaNames)";
    return entityManager.createQuery(jpql, ScimSchemaEntity.class)
      .setParameter("schemaNames", schemaNames)
      .getResultStream()
      .collect(Collectors.toMap(ScimSchemaEntity::getName, schema -> schema));
  }

  /**
   * adds a successfully imported schema to the import-response
   *
   * @param schemaName
   *         the name of the successfully imported schema
   */
  private void addSuccessSchema(String schemaName)
  {
    successfulSchemaImports.add(schemaName);
  }

  /**
   * adds a schema that could not be imported
   *
   * @param schemaName
   *         the name of the schema that could not be imported
   * @param detail
   *         the reason why the import could not be done successfully
   */
  private void addFailedSchema(String schemaName, String detail)
  {
    ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
    objectNode.set("name", new TextNode(schemaName));
    objectNode.set("detail", new TextNode(detail));
    failedSchemaImports.add(objectNode);
  }

  /**
   * adds a schema that was ignored during import
   *
   * @param schemaName
   *         the name of the schema that was ignored
   * @param detail
   *         the reason why the import was ignored
   */
  private void addIgnoredSchema(String schemaName, String detail)
  {
    ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
    objectNode.set("name", new TextNode(schemaName));
    objectNode.set("detail", new TextNode(detail));
    ignoredSchemaImports.add(objectNode);
  }

  /**
   * imports one or many {@link ScimServiceProviderEntity} configurations
   *
   * @param serviceProviderArray
   *         the json array with service providers
   */
  private void importServiceProviders(ArrayNode serviceProviderArray)
  {
    // step 1 get and map the realms of the import
    Map<String, ScimServiceProvider> realmNamesServiceProviderMap = new HashMap<>();
    for (JsonNode serviceProviderNode : serviceProviderArray)
    {
      ScimServiceProvider scimServiceProvider = JsonHelper.copyResourceToObject(serviceProviderNode,
                                                                                ScimServiceProvider.class);
      final String realmName = scimServiceProvider.getRealm()
        .map(ScimServiceProvider.Realm::getName)
        .orElseThrow(() -> new BadRequestException("Missing attribute 'realm.name' in ServiceProvider configuration"));
      // If two entries name the same realm, the later one replaces the earlier. A missing realm
      // name aborts the whole request with BadRequestException rather than failing a single entry.
      realmNamesServiceProviderMap.put(realmName, scimServiceProvider);
    }
    // step 2: get the realm names and corresponding serviceProviders
    final Set<String> realmNames = realmNamesServiceProviderMap.keySet();
    // the key is a pair of realmId, realmName
    final Map<Pair<String, String>, ScimServiceProviderEntity> serviceProviders = getServiceProviders(realmNames);
    // Realms named in the import that the join query did not return do not exist. The left join
    // returns every existing realm, even one without a service provider, so only truly missing
    // realms land here.
    Set<String> ignoredImports = new HashSet<>(realmNames);
    ignoredImports.removeAll(serviceProviders.keySet().stream().map(Pair::getRight).collect(Collectors.toSet()));
    ignoredImports.forEach(realmName -> addIgnoredServiceProvider(realmName, "Realm does not exist."));

    for (Map.Entry<Pair<String, String>, ScimServiceProviderEntity> entry : serviceProviders.entrySet())
    {
      final Pair<String, String> realmDataPair = entry.getKey();
      ScimServiceProviderEntity serviceProvider = entry.getValue();
      final String realmId = realmDataPair.getLeft();
      final String realmName = realmDataPair.getRight();

      // authorized if the import was called during the startup-routine of the module or because the user is
      // authorized to use the realm
      final boolean isAuthorizedForImport = startupImport || authorizedRealmIds.contains(realmId);
      if (!isAuthorizedForImport)
      {
        addFailedServiceProvider(realmName, String.format("Not authorized to import SCIM-config into realm '%s'",
                                                          realmName));
        continue;
      }

      final ScimServiceProvider scimServiceProvider = realmNamesServiceProviderMap.get(realmName);
      // A null serviceProvider means the realm exists but has no configuration yet, so creation is
      // always allowed. Only overwriting is gated by replaceExisting.
      if (!replaceExisting && serviceProvider != null)
      {
        addIgnoredServiceProvider(realmName,
                                  "ServiceProvider does already exist and " + REPLACE_EXISTING_KEY + " is 'false'");
        continue;
      }

      // PART 1: Operations on the ScimServiceProviderEntity
      final List<Runnable> databaseOperations = new ArrayList<>();
      try
      {
        serviceProvider = importServiceProviderData(databaseOperations, realmId, serviceProvider, scimServiceProvider);

        // PART 2: Operations on the ScimResourceTypeEntity
        createResourceTypes(databaseOperations, serviceProvider, scimServiceProvider);

        // PART 3: Execute the above collected database operations
        // the database operations are only executed if the preparation above did not fail
        databaseOperations.forEach(Runnable::run);
        addSuccessServiceProvider(realmName);
      }
      catch (Exception ex)
      {
        log.warn(ex.getMessage(), ex);
        addFailedServiceProvider(realmName, ex.getMessage());
      }
    }
  }

  /**
   * creates or updates the serviceProvider entity and registers the database operation that persists or merges it
   *
   * @param databaseOperations
   *         the database operations that will be executed in the end
   * @param realmId
   *         the id of the realm into which a {@link ScimServiceProviderEntity} was imported
   * @param serviceProvider
   *         the service provider from the database or null if no entry for the provided realm-id does exist
   * @param scimServiceProvider
   *         the serviceProvider configuration that is to be imported
   * @return the updated or newly created serviceProvider
   */
  private ScimServiceProviderEntity importServiceProviderData(List<Runnable> databaseOperations, String realmId,
                                                              ScimServiceProviderEntity serviceProvider,
                                                              ScimServiceProvider scimServiceProvider)
  {
    final ScimServiceProviderEntity serviceProviderEntity;
    final boolean isNewServiceProvider;
    if (serviceProvider == null)
    {
      serviceProviderEntity = new ScimServiceProviderEntity();
      serviceProviderEntity.setRealmId(realmId);
      serviceProviderEntity.setCreated(Instant.now());
      serviceProviderEntity.setLastModified(serviceProviderEntity.getCreated());
      isNewServiceProvider = true;
    }
    else
    {
      serviceProviderEntity = serviceProvider;
      serviceProviderEntity.setLastModified(Instant.now());
      isNewServiceProvider = false;
    }

    setValuesOfServiceProvider(serviceProviderEntity, scimServiceProvider);

    if (isNewServiceProvider)
    {
      databaseOperations.add(() -> entityManager.persist(serviceProviderEntity));
    }
    else
    {
      databaseOperations.add(() -> entityManager.merge(serviceProviderEntity));
    }
    return serviceProviderEntity;
  }

  /**
   * copies the values of the imported {@link ScimServiceProvider} configuration into the serviceProvider entity
   *
   * @param serviceProvider
   *         the entity objects that will be persisted
   * @param scimServiceProvider
   *         the imported configuration
   */
  private void setValuesOfServiceProvider(ScimServiceProviderEntity serviceProvider,
                                          ScimServiceProvider scimServiceProvider)
  {
    serviceProvider.setEnabled(scimServiceProvider.isActive());
    serviceProvider.setUserStorageProviderInUse(scimServiceProvider.isUserStorageProviderInUse());
    // A missing strategy defaults to USER_ENTITY. An unknown name makes valueOf throw, which fails
    // the import for this realm.
    serviceProvider.setTableListStrategy(scimServiceProvider.getTableListStrategy()
                                           .map(TableListStrategy::valueOf)
                                           .orElse(TableListStrategy.USER_ENTITY));

    serviceProvider.setValidateAttributesCaseInsensitive(scimServiceProvider.isCaseInsensitiveValidation());
    serviceProvider.setUseDefaultValuesOnRequest(scimServiceProvider.isUseDefaultValuesOnRequest());
    serviceProvider.setUseDefaultValuesOnResponse(scimServiceProvider.isUseDefaultValuesOnResponse());
    serviceProvider.setUseOrganizations(scimServiceProvider.isUseOrganizations());
    serviceProvider.setLimitClientAccess(scimServiceProvider.isLimitClientAccess());

    serviceProvider.setFilterSupported(scimServiceProvider.getFilterConfig().isSupported());
    serviceProvider.setFilterMaxResults(scimServiceProvider.getFilterConfig().getMaxResults());

    serviceProvider.setSortSupported(scimServiceProvider.getSortConfig().isSupported());

    serviceProvider.setPatchSupported(scimServiceProvider.getPatchConfig().isSupported());
    serviceProvider.setPatchIgnoreUnknownAttribute(scimServiceProvider.getPatchConfig().isIgnoreUnknownAttributes());
    serviceProvider.setSailsPointWorkaroundActive(scimServiceProvider.getPatchConfig()
                                                    .isSailsPointWorkaroundActive());
    serviceProvider.setMsAzureFilterWorkaroundActive(scimServiceProvider.getPatchConfig()
                                                       .isMsAzureFilterWorkaroundActive());
    serviceProvider.setMsAzureValueSubAttributeWorkaroundActive(scimServiceProvider.getPatchConfig()
                                                                  .isMsAzureValueSubAttributeWorkaroundActive());
    serviceProvider.setMsAzureComplexSimpleValueWorkaroundActive(scimServiceProvider.getPatchConfig()
                                                                   .isMsAzureComplexSimpleValueWorkaroundActive());

    serviceProvider.setChangePasswordSupported(scimServiceProvider.getChangePasswordConfig().isSupported());
    serviceProvider.setEtagSupported(scimServiceProvider.getETagConfig().isSupported());

    serviceProvider.setBulkSupported(scimServiceProvider.getBulkConfig().isSupported());
    serviceProvider.setBulkMaxOperations(scimServiceProvider.getBulkConfig().getMaxOperations());
    serviceProvider.setBulkMaxPayloadSize(scimServiceProvider.getBulkConfig().getMaxPayloadSize());
    serviceProvider.setSupportBulkGet(scimServiceProvider.getBulkConfig().isSupportBulkGet());
    serviceProvider.setBulkReturnResourcesEnabled(scimServiceProvider.getBulkConfig().isReturnResourcesEnabled());
    serviceProvider.setBulkReturnResourcesByDefault(scimServiceProvider.getBulkConfig().isReturnResourcesByDefault());


    // PART ONE (apply the authorization to the serviceProvider)
    final List<String> authorizedClientIds = scimServiceProvider.getAuthorizedClients()
      .stream()
      .map(ScimServiceProvider.AuthorizedClient::getClientId)
      .toList();
    final List<ClientEntity> authorizedClients = getAuthorizedClients(serviceProvider.getRealmId(), authorizedClientIds);
    // The query returns only clients that exist in this realm. A size mismatch means at least one
    // requested clientId was not found, and those ids are listed in the message. For example,
    // requesting [a,b] when only a exists reports [b].
    if (authorizedClientIds.size() != authorizedClients.size())
    {
      List<String> illegalClientIds = new ArrayList<>(authorizedClientIds);
      illegalClientIds.removeAll(authorizedClients.stream().map(ClientEntity::getClientId).toList());
      throw new PartialImportFailException(String.format("Cannot reference clients with clientIds %s because they do not exist",
                                                         illegalClientIds));
    }
    serviceProvider.setAuthorizedClients(authorizedClients);
  }

  /**
   * will prepare all changes that are to be made to the {@link ScimResourceTypeEntity} entities regarding creation and
   * update. All changes will be written to the database in the last step
   *
   * @param databaseOperations
   *         consists of {@link Runnable} implementations that do all updates to the database record
   * @param serviceProvider
   *         the newly added or imported serviceProviderEntity
   * @param scimServiceProvider
   *         the serviceProvider that was used to import the config
   */
  private void createResourceTypes(List<Runnable> databaseOperations, ScimServiceProviderEntity serviceProvider,
                                   ScimServiceProvider scimServiceProvider)
  {
    ArrayNode resourceTypesArray = (ArrayNode)scimServiceProvider.get("resourceTypes");
    final Map<String, ScimResourceType> importResourceTypesMap = validateAndGetResourceTypeDetails(resourceTypesArray);
    final Map<String, ScimResourceTypeEntity> existingResourceTypesMap = getResourceTypesOfServiceProvider(serviceProvider);

    // add the default resource types if they were neither imported nor do already exist
    for (String resourceTypeName : List.of("User", "Group"))
    {
      final ScimResourceType importResourceType = importResourceTypesMap.get(resourceTypeName);
      final ScimResourceTypeEntity existingResourceType = existingResourceTypesMap.get(resourceTypeName);
      if (importResourceType == null && existingResourceType == null)
        addDefaultResourceType(databaseOperations, resourceTypeName, serviceProvider, defaultResourceTypeMappings);
    }

    // create and update the imported resource types
    for (ScimResourceType importResourceType : importResourceTypesMap.values())
    {
      final ScimResourceTypeEntity existingResourceType = existingResourceTypesMap.get(importResourceType.getName());
      final boolean isNewConfig = existingResourceType == null;
      final ScimResourceTypeEntity resourceTypeEntity = Optional.ofNullable(existingResourceType)
        .orElseGet(ScimResourceTypeEntity::new);
      resourceTypeEntity.setEnabled(importResourceType.isActive());
      resourceTypeEntity.setServiceProviderId(serviceProvider.getId());
      resourceTypeEntity.setRequireAuthentication(importResourceType.isRequireAuthentication());
      resourceTypeEntity.setName(importResourceType.getName());
      resourceTypeEntity.setDescription(importResourceType.getDescription().orElse(null));
      resourceTypeEntity.setEndpoint(importResourceType.getEndpoint());
      resourceTypeEntity.setAutoFiltering(importResourceType.isAutoFiltering());
      resourceTypeEntity.setAutoSorting(importResourceType.isAutoSorting());
      resourceTypeEntity.setEtagEnabled(importResourceType.isEtagEnabled());

      resourceTypeEntity.setDisableCreate(importResourceType.isDisableCreate());
      resourceTypeEntity.setDisableGet(importResourceType.isDisableGet());
      resourceTypeEntity.setDisableList(importResourceType.isDisableList());
      resourceTypeEntity.setDisableUpdate(importResourceType.isDisableUpdate());
      resourceTypeEntity.setDisableDelete(importResourceType.isDisableDelete());

      resourceTypeEntity.setOrOnRoles(importResourceType.isOrOnRoles());

      // Despite its name, this function resolves role names to role entities of the service
      // provider's realm. It throws when any role name cannot be found.
      Function<List<ScimResourceType.RealmRole>, List<RoleEntity>> toNameList = realmRoleList -> {
        List<String> roleNames = realmRoleList.stream().map(ScimResourceType.RealmRole::getName).toList();
        List<RoleEntity> roleEntities = getRoleEntities(serviceProvider.getRealmId(), roleNames);
        // The same size comparison is used for realm roles. Only realm roles, never client roles,
        // are looked up, so a client role with a matching name still counts as missing.
        if (roleNames.size() != roleEntities.size())
        {
          List<String> listWithMissingRoles = new ArrayList<>(roleNames);
          listWithMissingRoles.removeAll(roleEntities.stream().map(RoleEntity::getName).toList());
          throw new PartialImportFailException(String.format("The realm-roles with the names %s cannot be referenced because they do not exist",
                                                             listWithMissingRoles));
        }
        return roleEntities;
      };
      final List<RoleEntity> endpointRoles = toNameList.apply(importResourceType.getEndpointRoles());
      final List<RoleEntity> createRoles = toNameList.apply(importResourceType.getCreateRoles());
      final List<RoleEntity> getRoles = toNameList.apply(importResourceType.getGetRoles());
      final List<RoleEntity> listRoles = toNameList.apply(importResourceType.getListRoles());
      final List<RoleEntity> updateRoles = toNameList.apply(importResourceType.getUpdateRoles());
      final List<RoleEntity> deleteRoles = toNameList.apply(importResourceType.getDeleteRoles());

      resourceTypeEntity.setEndpointRoles(endpointRoles);
      resourceTypeEntity.setCreateRoles(createRoles);
      resourceTypeEntity.setGetRoles(getRoles);
      resourceTypeEntity.setListRoles(listRoles);
      resourceTypeEntity.setUpdateRoles(updateRoles);
      resourceTypeEntity.setDeleteRoles(deleteRoles);

      // created and lastModified are reset to now for both new and existing resource types.
      resourceTypeEntity.setCreated(Instant.now());
      resourceTypeEntity.setLastModified(resourceTypeEntity.getCreated());
      if (isNewConfig)
      {
        databaseOperations.add(() -> entityManager.persist(resourceTypeEntity));
      }
      else
      {
        databaseOperations.add(() -> {
          // Old schema mappings of an existing resource type are deleted inside the deferred
          // operation rather than immediately. If preparation fails later, the existing mappings
          // stay untouched.
          removeResourceTypeSchemaMappings(resourceTypeEntity);
          entityManager.merge(resourceTypeEntity);
        });
      }
      // The flush is queued right after the resource type is persisted or merged, so its generated
      // id exists before the schema-mapping persists queued next refer to it.
      databaseOperations.add(entityManager::flush);

      addResourceTypeSchemaMappings(databaseOperations, importResourceType, resourceTypeEntity, this::getSchemas);
    }
    databaseOperations.add(entityManager::flush);
  }

  /**
   * Maps the main schema and the extension schemas of the {@code importResourceType} to the
   * {@code resourceTypeEntity} with {@link ScimResourceTypeSchemaMapping}s
   *
   * @param databaseOperations
   *         list of database operations that will be executed in the end
   * @param importResourceType
   *         the resourceType to be imported
   * @param resourceTypeEntity
   *         the resourceType from the database that is referenced to relate the schemas with the
   *         resourceType
   * @param schemaSupplier
   *         returns the schema entities for the given schema names
   */
  private void addResourceTypeSchemaMappings(List<Runnable> databaseOperations,
                                             ScimResourceType importResourceType,
                                             ScimResourceTypeEntity resourceTypeEntity,
                                             Function<Set<String>, Map<String, ScimSchemaEntity>> schemaSupplier)
  {
    // The mappings capture the schema entities as they exist at this moment. For remote providers,
    // importRemoteProviderSchemas must run before this call so the schemas can be found.
    String mainSchemaName = importResourceType.getSchema().getName();
    final Map<String, ScimSchemaEntity> schemaEntityMap = schemaSupplier.apply(Set.of(mainSchemaName));
    final ScimSchemaEntity mainSchema = schemaEntityMap.get(mainSchemaName);
    ScimResourceTypeSchemaMapping resourceTypeSchemaMapping = new ScimResourceTypeSchemaMapping();
    resourceTypeSchemaMapping.setResourceType(resourceTypeEntity);
    resourceTypeSchemaMapping.setSchema(mainSchema);
    resourceTypeSchemaMapping.setRequired(false);
    resourceTypeSchemaMapping.setExtension(false);
    databaseOperations.add(() -> {
      entityManager.persist(resourceTypeSchemaMapping);
    });
    Map<String, ScimResourceType.ResourceTypeSchema> extensions = importResourceType.getSchemaExtensions()
      .stream()
      .collect(Collectors.toMap(ScimResourceType.ResourceTypeSchema::getName, rts -> rts));
    final Map<String, ScimSchemaEntity> extensionSchemaEntityMap = schemaSupplier.apply(extensions.keySet());
    // Only extensions found by the supplier become mappings. An extension name with no matching
    // schema is skipped silently here; for server imports, validateSchemaIds has already rejected
    // it.
    extensionSchemaEntityMap.forEach((schemaName, schema) -> {
      ScimResourceType.ResourceTypeSchema resourceTypeSchema = extensions.get(schemaName);
      ScimResourceTypeSchemaMapping extensionSchemaMapping = new ScimResourceTypeSchemaMapping();
      extensionSchemaMapping.setResourceType(resourceTypeEntity);
      extensionSchemaMapping.setSchema(schema);
      extensionSchemaMapping.setRequired(resourceTypeSchema.isRequired());
      extensionSchemaMapping.setExtension(true);
      databaseOperations.add(() -> {
        entityManager.persist(extensionSchemaMapping);
      });
    });
  }

  /**
   * will validate the resourceTypes that have been imported. as well as check whether any unsupported
   * extensionSchemas or main-schemas are attempted to be assigned to the ResourceType
   *
   * @param resourceTypesArray
   *         the resourceTypes of the import
   * @return the imported ResourceTypes mapped by their names. They can only be Group, User and RealmRoles
   */
  private Map<String, ScimResourceType> validateAndGetResourceTypeDetails(ArrayNode resourceTypesArray)
  {
    // Only User, Group and RealmRoles are accepted, so more than three entries can never be valid.
    // This early check rejects them before any database lookups happen.
    if (resourceTypesArray.size() > 3)
    {
      throw new PartialImportFailException(String.format("Too many ResourceTypes in import. Only the '%s' , '%s' and '%s' ResourceType can be imported",
                                                         "User",
                                                         "Group",
                                                         "RealmRoles"));
    }
    Map<String, ScimResourceType> scimResourceTypeList = new HashMap<>();
    List<String> resourceTypeNameList = new ArrayList<>();
    Set<String> resourceTypeNameSet = new HashSet<>();
    for (JsonNode resourceTypeNode : resourceTypesArray)
    {
      ScimResourceType scimResourceType = JsonHelper.copyResourceToObject(resourceTypeNode, ScimResourceType.class);
      validateSchemaIds(scimResourceType);
      final String resourceTypeName = scimResourceType.getName();
      if (!"Group".equals(resourceTypeName) && !"User".equals(resourceTypeName)
          && !"RealmRoles".equals(resourceTypeName))
      {
        throw new PartialImportFailException(String.format("Invalid ResourceType name. Must be '%s', '%s' or '%s' but was '%s'",
                                                           "User",
                                                           "Group",
                                                           "RealmRoles",
                                                           resourceTypeName));
      }
      scimResourceTypeList.put(scimResourceType.getName(), scimResourceType);
      resourceTypeNameSet.add(scimResourceType.getName());
      resourceTypeNameList.add(scimResourceType.getName());
    }

    // duplicate resourceTypes are not allowed
    if (resourceTypeNameSet.size() != resourceTypeNameList.size())
    {
      throw new PartialImportFailException(String.format("Duplicate ResourceType names are not allowed in one ServiceProvider. "
                                                         + "Detected the following ResourceTypes %s",
                                                         resourceTypeNameList));
    }
    return scimResourceTypeList;
  }

  /**
   * validates that every schema is referenced only once (either CoreSchema or Extension). furthermore we check that all
   * the schemas exist in our installation
   *
   * @param scimResourceType
   *         the resource type whose schemas are to be validated
   */
  private void validateSchemaIds(ScimResourceType scimResourceType)
  {
    final String mainSchemaName = Optional.ofNullable(scimResourceType.getSchema())
      .map(ScimResourceType.ResourceTypeSchema::getName)
      .orElseThrow(() -> new PartialImportFailException("Missing required main-schema"));
    Set<String> schemaNamesList = new HashSet<>(scimResourceType.getSchemaExtensions()
                                                  .stream()
                                                  .map(ScimResourceType.ResourceTypeSchema::getName)
                                                  .collect(Collectors.toSet()));
    schemaNamesList.add(mainSchemaName);

    // first scenario all schema ids must exist only once in this import
    final int numberOfExtensions = scimResourceType.getSchemaExtensions().size();
    // Detects a schema listed twice across main schema and extensions. For example, main "A" plus
    // extensions ["B","A"] gives a set size of 2 instead of 3. An empty extension list skips the
    // check because the set then holds only the main schema.
    if (numberOfExtensions > 0 && (numberOfExtensions + 1) != schemaNamesList.size())
    {
      throw new PartialImportFailException("SchemaId conflict detected");
    }
    // this check is necessary because the schemaIds should be unique. the check before was done to assure that the
    // same schemaName is not assigned twice accidentally
    final Map<String, ScimSchemaEntity> schemaEntityMap = getSchemas(schemaNamesList);
    final Set<String> schemaUris = schemaEntityMap.values()
      .stream()
      .map(ScimSchemaEntity::getSchemaId)
      .collect(Collectors.toSet());
    // second scenario each schemaId must exist uniquely in this installation (e.g. if an extension schema is assigned
    // as the main schema)
    if (schemaUris.size() != schemaEntityMap.size())
    {
      throw new PartialImportFailException("SchemaId conflict detected");
    }

    // third scenario each schema should exist in this installation
    for (String schemaName : schemaNamesList)
    {
      // Names found by getSchemas are only server schemas (no remote provider id). Any name that
      // is absent means the referenced schema does not exist in this installation.
      final boolean isSchemaMissing = schemaEntityMap.get(schemaName) == null;
      if (isSchemaMissing)
      {
        throw new PartialImportFailException(String.format("The schema with name '%s' cannot be referenced because it does not exist",
                                                           schemaName));
      }
    }
  }

  /**
   * fetches the {@link ScimResourceTypeSchemaMapping}s of the default {@link ScimResourceTypeEntity}s grouped by the
   * name of the resourceType
   */
  private Map<String, List<ScimResourceTypeSchemaMapping>> getDefaultResourceTypeSchemaMappings()
  {
    String jpql = "select distinct DRT from ScimResourceTypeSchemaMapping DRT where DRT.resourceType.isDefault = true";
    TypedQuery<ScimResourceTypeSchemaMapping> query = entityManager.createQuery(jpql,
                                                                                ScimResourceTypeSchemaMapping.class);

    // The mappings are grouped by resource type name, such as "User" or "Group", to serve as
    // templates for copies.
    final Map<String, List<ScimResourceTypeSchemaMapping>> defaultResourceTypeSchemaMappings = query.getResultStream()
      .collect(Collectors.groupingBy(scimResourceTypeSchemaMapping -> scimResourceTypeSchemaMapping.getResourceType()
        .getName()));
    return defaultResourceTypeSchemaMappings;
  }

  /**
   * adds a copy of the default {@link ScimResourceTypeEntity} with the given name and its schema mappings to the
   * given {@link ScimServiceProviderEntity}
   *
   * @param resourceTypeName
   *         the name of the default resource type
   * @param createdServiceProvider
   *         the new service provider that is expected to have certain resource types
   * @param defaultResourceTypeSchemaMappings
   *         the mappings from the default resource type
   */
  private void addDefaultResourceType(List<Runnable> databaseOperations, String resourceTypeName,
                                      ScimServiceProviderEntity createdServiceProvider,
                                      Map<String, List<ScimResourceTypeSchemaMapping>> defaultResourceTypeSchemaMappings)
  {
    final List<ScimResourceTypeSchemaMapping> defaultSchemaMappings = defaultResourceTypeSchemaMappings.get(resourceTypeName);
    // All mappings in one group share the same default resource type, so the first entry is enough
    // to reach it. This assumes the default mappings for User and Group exist; otherwise the
    // lookup yields null and the realm import fails.
    final ScimResourceTypeEntity resourceTypeEntity = defaultSchemaMappings.get(0).getResourceType();
    ScimResourceTypeEntity copiedResourceType = new ScimResourceTypeEntity(resourceTypeEntity,
                                                                           createdServiceProvider.getId());
    // Sets the owning service provider again after the copy constructor. For a new provider, the
    // id may still be null here because its persist is only queued.
    copiedResourceType.setServiceProviderId(createdServiceProvider.getId());
    databaseOperations.add(() -> entityManager.persist(copiedResourceType));
    for (ScimResourceTypeSchemaMapping defaultSchemaMapping : defaultSchemaMappings)
    {
      ScimResourceTypeSchemaMapping copiedSchemaMapping = new ScimResourceTypeSchemaMapping(defaultSchemaMapping,
                                                                                            copiedResourceType);
      databaseOperations.add(() -> entityManager.persist(copiedSchemaMapping));
    }
  }

  /**
   * @param realmId
   *         the realm where the roles are located
   * @param roleNames
   *         the names of the roleEntities that are searched
   * @return a List with all roleEntities that were found for the provided {@code realmId} and {@code roleNames}
   */
  private List<RoleEntity> getRoleEntities(String realmId, List<String> roleNames)
  {
    String jpql = "select R from RoleEntity R\n" + " where R.realmId = :realmId\n" + "   and R.clientRole = false\n"
                  + "   and R.name in (:roleNames)\n";
    return entityManager.createQuery(jpql, RoleEntity.class)
      .setParameter("realmId", realmId)
      .setParameter("roleNames", roleNames)
      .getResultList();
  }

  /**
   * @param realmId
   *         the realmId where these clientIds can be found
   * @param authorizedClientIds
   *         the clientIds that should be found
   * @return the list with {@link ClientEntity} that were found for the provided {@code realmId} and
   *         {@code authorizedClientIds}
   */
  private List<ClientEntity> getAuthorizedClients(String realmId, List<String> authorizedClientIds)
  {
    String jpql = "select C from ClientEntity C where C.realmId = :realmId and C.clientId in (:clientIds)";
    return entityManager.createQuery(jpql, ClientEntity.class)
      .setParameter("realmId", realmId)
      .setParameter("clientIds", authorizedClientIds)
      .getResultList();
  }

  /**
   * @param realmNames
   *         the realms for which the {@link ScimServiceProviderEntity} are searched
   * @return a {@link Map} containing the found database entity objects or null if no serviceProvider was found for a
   *         realm. The entry-keys are a pair of the realmId with the realmName
   */
  private Map<Pair<String, String>, ScimServiceProviderEntity> getServiceProviders(Set<String> realmNames)
  {
    // The left join returns existing realms without a service provider as well, with S as null.
    // The result map then holds null values for realms that still need a new provider.
    String jpql = "select S, R.id, R.name from RealmEntity R\n" + "left join ScimServiceProviderEntity S on "
                  + "S.realmId = R.id\n" + "where R.name in (:realmNames)\n" + "order by R.name asc\n";
    Map<Pair<String, String>, ScimServiceProviderEntity> resultMap = new HashMap<>();
    entityManager.createQuery(jpql)
      .setParameter("realmNames", realmNames)
      .getResultStream()
      .forEach(objectArray -> {
        final String realmId = (String)((Object[])objectArray)[1];
        final String realmName = (String)((Object[])objectArray)[2];
        final ScimServiceProviderEntity serviceProviderEntity = (ScimServiceProviderEntity)((Object[])objectArray)[0];
        resultMap.put(Pair.of(realmId, realmName), serviceProviderEntity);
      });
    return resultMap;
  }

  /**
   * @param serviceProvider
   *         the {@link ScimServiceProviderEntity} for which all associated {@link ScimResourceTypeEntity}s should be
   *         returned
   * @return the {@link ScimResourceTypeEntity}s that were found for the provided {@code serviceProvider} mapped by
   *         their names
   */
  private Map<String, ScimResourceTypeEntity> getResourceTypesOfServiceProvider(ScimServiceProviderEntity serviceProvider)
  {
    String jpql = "select RT from ScimResourceTypeEntity RT\n" + "where RT.serviceProviderId = :serviceProviderId\n";
    return entityManager.createQuery(jpql, ScimResourceTypeEntity.class)
      .setParameter("serviceProviderId", serviceProvider.getId())
      .getResultStream()
      .collect(Collectors.toMap(ScimResourceTypeEntity::getName, o -> o));
  }

  /**
   * removes all mappings between the given {@code resourceType} and its {@link ScimSchemaEntity}s. The ids of the
   * mappings are fetched first and then deleted
   *
   * @param resourceType
   *         the resourceType for which the schema-mappings must be removed
   */
  private void removeResourceTypeSchemaMappings(ScimResourceTypeEntity resourceType)
  {
    // The mapping ids are selected first and then deleted by id. If the resource type has no
    // mappings, the id list is empty.
    String jpql = "select SRM2.id from ScimResourceTypeSchemaMapping SRM2\n"
                  + " inner join ScimResourceTypeEntity RT on RT.id = SRM2.resourceType.id\n"
                  + "                                     and RT.id = :resourceTypeId\n";
    List<String> resourceTypeSchemaMappingIds = entityManager.createQuery(jpql, String.class)
      .setParameter("resourceTypeId", resourceType.getId())
      .getResultList();
    String jpql1 = "delete from ScimResourceTypeSchemaMapping SRM\n" + "where SRM.id in (:ids)\n";
    entityManager.createQuery(jpql1)
      .setParameter("ids", resourceTypeSchemaMappingIds)
      .executeUpdate();
  }

  /**
   * adds a successfully imported serviceProvider to the import-response
   *
   * @param realmName
   *         the realm into which the serviceProvider was added
   */
  private void addSuccessServiceProvider(String realmName)
  {
    successfulServiceProviderImports.add(realmName);
  }

  /**
   * adds a {@link ScimServiceProviderEntity} that could not be imported
   *
   * @param realmName
   *         the realm for which no serviceProvider was imported
   * @param detail
   *         the reason why the import could not be done successfully
   */
  private void addFailedServiceProvider(String realmName, String detail)
  {
    ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
    objectNode.set("name", new TextNode(realmName));
    objectNode.set("detail", new TextNode(detail));
    failedServiceProviderImports.add(objectNode);
  }

  /**
   * adds a {@link ScimServiceProviderEntity} that was ignored during import
   *
   * @param realmName
   *         the realm for which no serviceProvider was imported
   * @param detail
   *         the reason why the import was ignored
   */
  private void addIgnoredServiceProvider(String realmName, String detail)
  {
    ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
    objectNode.set("name", new TextNode(realmName));
    objectNode.set("detail", new TextNode(detail));
    ignoredServiceProviderImports.add(objectNode);
  }


  enum ResultType
  {
    SUCCESS, IGNORED, FAILURE

  }

  abstract class SchemaImportHandler
  {

    public abstract void validateSchema(ScimResourceSchema schema);

    public abstract void handleImportSuccess(ScimResourceSchema scimResourceSchema);

    public abstract void handleImportFailure(Exception ex, ResultType failureType, ScimResourceSchema schema,
                                             String message);

    public abstract Map<String, ScimSchemaEntity> getAlreadyExistingSchemas(Map<String, ScimResourceSchema> importSchemaMap);

    /**
     * verifies that the attribute has a name
     *
     * @param attribute
     *         the attribute to verify
     */
    protected void validateAttributeContent(ScimResourceSchemaAttribute attribute)
    {
      String attributeName = attribute.getName();
      if (StringUtils.isBlank(attributeName))
      {
        throw new PartialImportFailException("Any attribute has no name assigned to it");
      }
    }
  }

  class ServerSchemaImportHandler extends SchemaImportHandler
  {

    @Override
    public void validateSchema(ScimResourceSchema scimResourceSchema)
    {
      final String schemaName = scimResourceSchema.getName();
      if (StringUtils.isBlank(schemaName))
      {
        throw new PartialImportFailException("Schema with missing name");
      }
      // The built-in User, Group and EnterpriseUser schemas are not modifiable, so they are
      // rejected by name before any further checks.
      if (schemaName.equals("User") || schemaName.equals("Group") || schemaName.equals("EnterpriseUser"))
      {
        log.info(String.format("Failed to import unmodifiable schema with Name '%s'", schemaName));
        throw new PartialImportFailException("Schema is unmodifiable");
      }

      // for the basic schema import the schema-id must be defined and the scimRemoteProviderId must be missing
      if (StringUtils.isBlank(scimResourceSchema.getSchemaId()))
      {
        throw new PartialImportFailException("Missing attribute 'schemaId'");
      }
      // Server schemas must not belong to a remote provider. Schemas of remote providers are
      // imported only through RemoteProviderSchemaImportHandler.
      if (StringUtils.isNotBlank(scimResourceSchema.getScimRemoteProviderId().orElse(null)))
      {
        throw new PartialImportFailException("Unsupported attribute 'scimRemoteProviderId'");
      }

      ArrayNode attributeArray = (ArrayNode)scimResourceSchema.get("attributes");
      if (attributeArray == null)
      {
        return;
      }
      for (JsonNode attributeNode : attributeArray)
      {
        ScimResourceSchemaAttribute attribute = JsonHelper.copyResourceToObject(attributeNode,
                                                                                ScimResourceSchemaAttribute.class);
        validateAttributeContent(attribute);
        if (Type.COMPLEX.equals(attribute.getType()))
        {
          ArrayNode subAttributes = (ArrayNode)attribute.get("subAttributes");
          if (subAttributes == null || subAttributes.isEmpty())
          {
            throw new PartialImportFailException(String.format("The attribute with the name '%s' is complex but has no subAttributes",
                                                               attribute.getName()));
          }

          for (JsonNode subAttributeNode : subAttributes)
          {
            ScimResourceSchemaAttribute subAttribute = JsonHelper.copyResourceToObject(subAttributeNode,
                                                                                       ScimResourceSchemaAttribute.class);
            validateAttributeContent(subAttribute);
          }
        }
      }
    }

    @Override
    public void handleImportSuccess(ScimResourceSchema scimResourceSchema)
    {
      addSuccessSchema(scimResourceSchema.getName());
    }

    @Override
    public void handleImportFailure(Exception ex, ResultType failureType, ScimResourceSchema schema, String message)
    {
      if (ex != null)
      {
        log.trace(ex.getMessage(), ex);
      }
      if (failureType.equals(ResultType.IGNORED))
      {
        // Schemas without a name are reported as "---" so that the response entry still has a
        // name.
        addIgnoredSchema(Optional.ofNullable(schema.getName()).orElse("---"), message);
      }
      else
      {
        addFailedSchema(Optional.ofNullable(schema.getName()).orElse("---"), message);
      }
    }

    @Override
    public Map<String, ScimSchemaEntity> getAlreadyExistingSchemas(Map<String, ScimResourceSchema> importSchemaMap)
    {
      // Only modifiable server schemas count as existing. A non-modifiable schema with the same
      // name is treated as new, so persisting it may collide with the stored one.
      String jpql = "select S from ScimSchemaEntity S\n" + " where S.modifiable = true\n"
                    + "   and S.scimRemoteProviderId is null\n" + "   and S.name in (:schemaNames)\n";
      return entityManager.createQuery(jpql, ScimSchemaEntity.class)
        .setParameter("schemaNames", importSchemaMap.keySet())
        .getResultStream()
        .collect(Collectors.toMap(ScimSchemaEntity::getName, schema -> schema));
    }
  }

  class RemoteProviderImportHandler
  {

    private void addSuccessRemoteProvider(String remoteProviderName)
    {
      successfulRemoteProviderImports.add(remoteProviderName);
    }

    private void addIgnoredRemoteProvider(String providerName, String detail)
    {
      ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
      objectNode.set("name", new TextNode(providerName));
      objectNode.set("detail", new TextNode(detail));
      ignoredRemoteProviderImports.add(objectNode);
    }

    private void addFailedRemoteProvider(String providerName, String detail)
    {
      ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
      objectNode.set("name", new TextNode(providerName));
      objectNode.set("detail", new TextNode(detail));
      failedRemoteProviderImports.add(objectNode);
    }

    private void importRemoteProviders(ArrayNode remoteProvidersArray)
    {
      // An empty authorizedRealmIds set outside of startup means the user may not touch any realm,
      // so every remote provider in the request is refused with a single failure entry.
      if (authorizedRealmIds.isEmpty() && !startupImport)
      {
        addFailedRemoteProvider("all remote providers", "This user is unauthorized to import any SCIM Clients");
        return;
      }
      for (JsonNode jsonNode : remoteProvidersArray)
      {
        ScimRemoteProvider scimRemoteProvider = JsonHelper.copyResourceToObject(jsonNode, ScimRemoteProvider.class);
        SingleRemoteProviderImportHandler importHandler = new SingleRemoteProviderImportHandler(scimRemoteProvider);
        Optional<ScimRemoteProviderEntity> optionalRemoteProvider = importHandler.importRemoteProvider();
        optionalRemoteProvider.ifPresent(remoteProvider -> {
          try
          {
            importHandler.importResourceTypesAndSchemas(remoteProvider, scimRemoteProvider);
            addSuccessRemoteProvider(scimRemoteProvider.getName());
          }
          catch (Exception ex)
          {
            log.debug(ex.getMessage(), ex);
            RemoteScimProviderToDatabaseConverter.deleteAssociatedResources(remoteProvider, entityManager);
            // The provider row was already merged and flushed by importRemoteProvider, so a
            // failure while importing its resource types or schemas removes the associated
            // resources and the provider itself again. The import of one remote provider therefore
            // either succeeds completely or leaves nothing behind. The provider entity may be
            // detached at this point, which is why it is merged before remove.
            entityManager.remove(entityManager.merge(remoteProvider));
            addFailedRemoteProvider(scimRemoteProvider.getName(), ex.getMessage());
          }
        });
      }
    }

    @RequiredArgsConstructor
    class SingleRemoteProviderImportHandler
    {

      private final ScimRemoteProvider scimRemoteProvider;

      /**
       * imports one {@link ScimRemoteProvider} and saves it to the database
       */
      private Optional<ScimRemoteProviderEntity> importRemoteProvider()
      {
        try
        {
          // Validation failures are already recorded in the response, so an empty Optional just
          // tells the caller to skip this provider.
          boolean isImportable = verifyConfigurationValidity(scimRemoteProvider);
          if (!isImportable)
          {
            return Optional.empty();
          }

          final Optional<ScimRemoteProviderEntity> optionalRemoteProvider = getRemoteProviderByName(scimRemoteProvider.getName());
          ScimRemoteProviderEntity remoteProvider;
          if (optionalRemoteProvider.isPresent())
          {
            // if the import should not be replaced if a configuration with the given name does already exist
            if (!replaceExisting)
            {
              // An existing provider is kept when replacing is disabled. It is reported as
              // ignored, not as failed.
              addIgnoredRemoteProvider(scimRemoteProvider.getName(), "A configuration with this name does already exist");
              return Optional.empty();
            }

            remoteProvider = optionalRemoteProvider.get();
            // When an existing provider is replaced, its associated resources are deleted and
            // flushed first. The conversion below then starts from an empty set of dependents.
            RemoteScimProviderToDatabaseConverter.deleteAssociatedResources(remoteProvider, entityManager);
            entityManager.flush();
          }
          else
          {
            remoteProvider = new ScimRemoteProviderEntity();
          }
          // Authentication ids are cleared so that the converter creates new authentication rows
          // instead of reusing ids taken from the export.
          scimRemoteProvider.getAuthenticationList().forEach(authentication -> authentication.setId(null));
          remoteProvider = RemoteScimProviderToDatabaseConverter.toDatabaseRepresentation(scimRemoteProvider,
                                                                                          remoteProvider,
                                                                                          entityManager);
          Optional.ofNullable(remoteProvider.getRealmMapping())
                  .ifPresent(realmMapping -> ScimClientConfigProvider.configChanged(realmMapping.getId()));
          entityManager.merge(remoteProvider);
          entityManager.flush();
          return Optional.of(remoteProvider);
        }
        catch (Exception ex)
        {
          log.warn(ex.getMessage(), ex);
          addFailedRemoteProvider(Optional.ofNullable(scimRemoteProvider.getName()).orElse("---"), ex.getMessage());
          return Optional.empty();
        }
      }

      /**
       * verifies that the remote provider has a name and a valid url and that the user is authorized for the
       * assigned realm and for overriding an existing configuration
       */
      private boolean verifyConfigurationValidity(ScimRemoteProvider remoteProvider)
      {
        if (StringUtils.isBlank(remoteProvider.getName()))
        {
          // "?" is used as the name because the provider has none to report.
          addFailedRemoteProvider("?", "Cannot import RemoteProvider configuration without a name");
          return false;
        }
        if (StringUtils.isBlank(remoteProvider.getBaseUrl()))
        {
          addFailedRemoteProvider(remoteProvider.getName(),
                                  String.format("Missing required field '%s'", "baseUrl"));
          return false;
        }
        if (!isUrl(remoteProvider.getBaseUrl()))
        {
          addFailedRemoteProvider(remoteProvider.getName(),
                                  String.format("Field '%s' is not a valid URL",
                                                "baseUrl"));
          return false;
        }
        ScimRemoteProvider.AssignedRealm assignedRealm = remoteProvider.getAssignedRealm().orElse(null);
        if (assignedRealm != null)
        {
          // the realm is looked up by the name of the assigned realm
          final RealmEntity realm = RemoteScimProviderToDatabaseConverter.getRealmEntityByName(assignedRealm.getRealmName(),
                                                                                               entityManager);

          // At startup every realm is allowed. Otherwise the realm is checked by the id of the
          // realm found by name. If no realm with that name exists, the realmId given in the
          // import is checked instead, and a missing id is refused.
          final boolean isRealmAccessAuthorized = startupImport
                                                  || (realm != null ? authorizedRealmIds.contains(realm.getId())
                                                      : (assignedRealm.getRealmId() != null
                                                         && authorizedRealmIds.contains(assignedRealm.getRealmId())));
          if (!isRealmAccessAuthorized)
          {
            addFailedRemoteProvider(remoteProvider.getName(), "Import failed for missing authorization to assigned realm");
            return false;
          }
        }

        final ScimRemoteProviderEntity remoteProviderEntity = getRemoteProviderByName(remoteProvider.getName()).orElse(null);
        if (remoteProviderEntity != null)
        {
          // either there is no assigned realm,
          // or we have the scim admin role of the master realm,
          // or the provider with the given name has an assigned realm to which we have access to
          final boolean isAuthorizedForEdit = remoteProviderEntity.getRealmMapping() == null
                                              || hasMasterRealmScimAdminRole
                                              || authorizedRealmIds.contains(remoteProviderEntity.getRealmMapping()
                                                                               .getId());
          if (!isAuthorizedForEdit)
          {
            addFailedRemoteProvider(remoteProvider.getName(), "You cannot override a configuration that was assigned"
                                                              + " a realm you have no access to");
            return false;
          }
        }
        return true;
      }

      /**
       * imports the resource types of the remote scim provider together with their schemas
       */
      private void importResourceTypesAndSchemas(ScimRemoteProviderEntity remoteProviderEntity,
                                                 ScimRemoteProvider remoteProvider)
      {
        final ArrayNode resourceTypesArray = (ArrayNode)remoteProvider.get("resourceTypes");
        if (resourceTypesArray == null)
        {
          return;
        }
        for (JsonNode resourceTypeNode : resourceTypesArray)
        {
          final ScimResourceType scimResourceType = JsonHelper.copyResourceToObject(resourceTypeNode,
                                                                                    ScimResourceType.class);
          // Resource types of a remote provider are created anew on every import, and role
          // assignments do not apply to them. The id and all role lists are therefore dropped
          // before conversion.
          scimResourceType.setId(null);
          scimResourceType.setEndpointRoles(null);
          scimResourceType.setCreateRoles(null);
          scimResourceType.setGetRoles(null);
          scimResourceType.setListRoles(null);
          scimResourceType.setUpdateRoles(null);
          scimResourceType.setDeleteRoles(null);

          final ScimResourceTypeEntity resourceType = ResourceTypesToDatabaseConverter.toDatabaseRepresentation(scimResourceType,
                                                                                                                entityManager);
          resourceType.setScimRemoteProviderId(remoteProviderEntity.getId());
          resourceType.setResourceAssignment(scimResourceType.getScimResourceAssignment()
                                               .orElse(ResourceAssignment.NONE));
          resourceType.setPatchAttributeNamingStrategy(scimResourceType.getPatchAttributeNamingStrategy()
                                                         .orElse(AttributeNameMappingStrategyType.FULL_NAME));
          resourceType.setScimClientUpdateStrategy(scimResourceType.getScimRemoteUpdateStrategy()
                                                     .orElse(ScimClientUpdateStrategy.FULL_UPDATE));
          resourceType.setScimRemoteProviderId(remoteProviderEntity.getId());
          entityManager.persist(resourceType);
          // The flush ensures the resource type has its id and row before its schemas and mappings
          // are written.
          entityManager.flush();

          // now that the resourceType was persisted we import the scim-schemas of the resourceType
          importRemoteProviderSchemas(resourceType, scimResourceType);

          // map the imported schemas to the resourceType
          final List<Runnable> databaseOperations = new ArrayList<>();
          addResourceTypeSchemaMappings(databaseOperations,
                                        scimResourceType,
                                        resourceType,
                                        schemaNameSet -> getRemoteProviderSchemas(remoteProviderEntity.getId(),
                                                                                  schemaNameSet));
          databaseOperations.forEach(Runnable::run);
        }
      }

      /**
       * @param remoteProviderId
       *         the remote-provider id for which the scimSchemas must be returned
       * @param schemaNames
       *         the names of the schemas that should exist
       * @return the schemas that already exist
       */
      private Map<String, ScimSchemaEntity> getRemoteProviderSchemas(String remoteProviderId, Set<String> schemaNames)
      {
        String jpql = "select S from ScimSchemaEntity S\n" + " where S.scimRemoteProviderId = :remoteProviderId\n"
                      + "   and S.name in (:schemaNames)";
        return entityManager.createQuery(jpql, ScimSchemaEntity.class)
          .setParameter("remoteProviderId", remoteProviderId)
          .setParameter("schemaNames", schemaNames)
          .getResultStream()
          .collect(Collectors.toMap(ScimSchemaEntity::getName, schema -> schema));
      }

      /**
       * imports the main schema and the extension schemas of the given resourceType for the remote provider
       */
      private void importRemoteProviderSchemas(ScimResourceTypeEntity resourceTypeEntity,
                                               ScimResourceType scimResourceType)
      {
        // The main schema node is required because mappings are built from it. The extension
        // schemas are optional and are appended after it, so a missing "schemaExtensions" array
        // leaves only the main schema.
        ObjectNode mainSchemaNode = (ObjectNode)scimResourceType.get("mainSchema");

        if (mainSchemaNode == null || mainSchemaNode.isNull())
        {
          throw new PartialImportFailException(String.format("Main schema for resourceType '%s' is missing",
                                                             resourceTypeEntity.getName()));
        }

        ArrayNode extensionSchemaNodes = (ArrayNode)scimResourceType.get("schemaExtensions");

        final String remoteProviderId = resourceTypeEntity.getScimRemoteProviderId();

        ArrayNode schemasArrayNode = new ArrayNode(JsonNodeFactory.instance);
        schemasArrayNode.add(mainSchemaNode);
        if (extensionSchemaNodes != null)
        {
          schemasArrayNode.addAll(extensionSchemaNodes);
        }
        SchemaImportHandler schemaImportHandler = new RemoteProviderSchemaImportHandler(remoteProviderId);
        // Remote provider schemas go through the same importSchemas and addSchemas path as server
        // schemas. Lookups and result reporting are scoped to this provider id by the handler, and
        // afterwards every returned entity is stamped with the provider id.
        Collection<ScimSchemaEntity> schemaEntities = importSchemas(schemasArrayNode, schemaImportHandler);
        for (ScimSchemaEntity schema : schemaEntities)
        {
          schema.setScimRemoteProviderId(remoteProviderId);
        }
      }

      /**
       * @param name
       *         the remote provider name that is searched
       * @return the remote provider entity or an empty optional if no remote provider could be found for the
       *         provided {@code name}
       */
      private Optional<ScimRemoteProviderEntity> getRemoteProviderByName(String name)
      {
        String jpql = "select rm from ScimRemoteProviderEntity rm\n" + " where rm.name = :name\n";
        try
        {
          // getSingleResult throws NonUniqueResultException if several providers share a name. In
          // importRemoteProvider that lands in the catch block and is reported as a failure.
          return Optional.of(entityManager.createQuery(jpql, ScimRemoteProviderEntity.class)
                               .setParameter("name", name)
                               .getSingleResult());
        }
        catch (NoResultException ex)
        {
          return Optional.empty();
        }
      }

      /**
       * Checks if {@code url} is a URL.
       *
       * @param url
       *         the url to check
       * @return true if {@code url} represents a URL, false otherwise.
       */
      private boolean isUrl(String url)
      {
        try
        {
          // The URL constructor only checks the syntax and a known protocol. It does not contact
          // the address.
          new URL(url);
          return true;
        }
        catch (MalformedURLException e)
        {
          return false;
        }
      }
    }

    class RemoteProviderSchemaImportHandler extends SchemaImportHandler
    {

      private final String scimRemoteProviderId;

      public RemoteProviderSchemaImportHandler(String scimRemoteProviderId)
      {
        this.scimRemoteProviderId = scimRemoteProviderId;
      }

      @Override
      public void validateSchema(ScimResourceSchema schema)
      {
        if (StringUtils.isBlank(schema.getName()))
        {
          throw new PartialImportFailException("Schema with missing name");
        }
        if (StringUtils.isBlank(schema.getSchemaId()))
        {
          throw new PartialImportFailException(String.format("Missing attribute 'schemaId' on schema with name '%s'",
                                                             schema.getName()));
        }

        ArrayNode attributeArray = (ArrayNode)schema.get("attributes");
        if (attributeArray == null)
        {
          return;
        }
        for (JsonNode attributeNode : attributeArray)
        {
          ScimResourceSchemaAttribute attribute = JsonHelper.copyResourceToObject(attributeNode,
                                                                                  ScimResourceSchemaAttribute.class);
          validateAttributeContent(attribute);
          if (Type.COMPLEX.equals(attribute.getType()))
          {
            ArrayNode subAttributes = (ArrayNode)attribute.get("subAttributes");
            if (subAttributes == null || subAttributes.isEmpty())
            {
              throw new PartialImportFailException(String.format("The attribute with the name '%s' is complex but has no subAttributes",
                                                                 attribute.getName()));
            }

            for (JsonNode subAttributeNode : subAttributes)
            {
              ScimResourceSchemaAttribute subAttribute = JsonHelper.copyResourceToObject(subAttributeNode,
                                                                                         ScimResourceSchemaAttribute.class);
              validateAttributeContent(subAttribute);
            }
          }
        }
      }

      @Override
      public void handleImportSuccess(ScimResourceSchema scimResourceSchema)
      {
        // Noop
      }

      @Override
      public void handleImportFailure(Exception ex, ResultType failureType, ScimResourceSchema schema, String message)
      {
        // For remote providers, any schema validation failure or ignored schema is rethrown. It
        // travels up through importResourceTypesAndSchemas to the catch in importRemoteProviders,
        // which rolls back the whole provider. This differs from server schemas, where one bad
        // schema only adds an entry to the response.
        throw new PartialImportFailException(message, ex);
      }

      @Override
      public Map<String, ScimSchemaEntity> getAlreadyExistingSchemas(Map<String, ScimResourceSchema> importSchemaMap)
      {
        String jpql = "select S from ScimSchemaEntity S\n" + " where S.scimRemoteProviderId = :remoteProviderId\n"
                      + "   and S.name in (:schemaNames)\n";
        return entityManager.createQuery(jpql, ScimSchemaEntity.class)
          .setParameter("remoteProviderId", scimRemoteProviderId)
          .setParameter("schemaNames", importSchemaMap.keySet())
          .getResultStream()
          .collect(Collectors.toMap(ScimSchemaEntity::getName, schema -> schema));
      }
    }
  }
}
