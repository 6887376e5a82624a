/*
 * Replaces the stored configuration of one remote SCIM provider with the meta-configuration read
 * from it. importRemoteProviderConfiguration runs a fixed sequence. It deletes the provider's
 * previous schema mappings, resource types, schema attributes and schemas with bulk JPQL
 * statements, then copies the service-provider feature flags onto the provider entity. Next it
 * persists each non-meta schema with its attributes, and finally each non-meta resource type with
 * mappings to those schemas. The schema step returns a map keyed by schema id, and the
 * resource-type step resolves every main schema and extension through it, so schemas must be
 * created first. All reads and writes go through the single EntityManager passed to the
 * constructor.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.remoteprovider;

import de.alrovia.scim.sdk.client.builder.config.MetaConfigRequestDetails;
import de.alrovia.scim.sdk.client.resources.MetaConfiguration;
import de.alrovia.scim.sdk.client.resources.ResourceType;
import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.constants.enums.Uniqueness;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas.ResourceSchemaToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes.ResourceTypesToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes.SchemaAttributeToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no state besides the EntityManager, so every import works through the same persistence
 * context the caller supplied.
 */
@Slf4j
public class RemoteProviderConfigHandler
{

  private final EntityManager entityManager;

  public RemoteProviderConfigHandler(EntityManager entityManager)
  {
    this.entityManager = entityManager;
  }

  public void importRemoteProviderConfiguration(ScimRemoteProviderEntity remoteProvider,
                                                MetaConfiguration metaConfiguration)
  {
    // A null configuration logs and returns before any delete, so the provider's previously stored
    // schemas and resource types stay in place.
    if (metaConfiguration == null)
    {
      log.info("No meta-configuration found at remote provider '{}'", remoteProvider.getName());
      return;
    }
    // Deletion has to come first: the delete statements match every row carrying this provider's
    // id, so running them after the create steps would also remove the rows just imported.
    deletePreviousConfig(remoteProvider);
    setRemoteServiceProviderValues(metaConfiguration, remoteProvider);
    // The returned map is the only way the resource-type step finds schema entities, so this call
    // must precede createRemoteProviderResourceTypes.
    Map<String, ScimSchemaEntity> createdSchemasMap = createRemoteProviderSchemas(remoteProvider, metaConfiguration);
    createRemoteProviderResourceTypes(remoteProvider, metaConfiguration, createdSchemasMap);
    // Writes the inserts still pending, such as the schema attributes and synthetic externalId
    // entries, which are persisted without a flush of their own.
    entityManager.flush();
  }

  /**
   * Removes child rows before the rows they reference: mappings before resource types, and
   * attributes before schemas. These are JPQL bulk statements, so they act on the database
   * directly and do not update entities already loaded in the persistence context.
   */
  private void deletePreviousConfig(ScimRemoteProviderEntity remoteProvider)
  {
    // delete previous configuration of remote provider
    log.info("Deleting previous config of remote provider {}", remoteProvider.getName());

    // delete previous schema-resourceType mappings
    final String FIND_SCHEMA_RESOURCTYPE_MAPPINGS = """
      select RTSM2.id from ScimResourceTypeEntity RT
       inner join ScimResourceTypeSchemaMapping RTSM2 on RTSM2.resourceType.id = RT.id
       where RT.scimRemoteProviderId = :remoteProviderId
      """;
    // Mapping ids are selected with a join first and deleted by id afterwards, because a JPQL
    // delete names a single entity and cannot join to the resource type that holds the provider
    // id.
    List<String> resourceTypeSchemaMappingIds = entityManager.createQuery(FIND_SCHEMA_RESOURCTYPE_MAPPINGS,
                                                                         String.class)
      .setParameter("remoteProviderId", remoteProvider.getId())
      .getResultList();

    final String DELETE_SCHEMA_RESOURCTYPE_MAPPINGS = """
      delete from ScimResourceTypeSchemaMapping RTSM
       where RTSM.id in (:ids)
      """;
    entityManager.createQuery(DELETE_SCHEMA_RESOURCTYPE_MAPPINGS)
      .setParameter("ids", resourceTypeSchemaMappingIds)
      .executeUpdate();

    // delete previous resource-types
    final String DELETE_RESOURCETYPES = "delete from ScimResourceTypeEntity RT where RT.scimRemoteProviderId = :remoteProviderId";
    // Resource types are removed only after the mappings pointing to them were deleted above.
    entityManager.createQuery(DELETE_RESOURCETYPES)
      .setParameter("remoteProviderId", remoteProvider.getId())
      .executeUpdate();

    // delete previous schema attribute
    final String FIND_ATTRIBUTE_IDS = """
      select SA2.id from ScimSchemaEntity S
       inner join ScimSchemaAttributeEntity SA2 on SA2.scimSchema.id = S.id
       where S.scimRemoteProviderId = :remoteProviderId
      """;
    // Same two-step pattern as the mappings: the query reaches the provider id through each
    // attribute's schema.
    List<String> schemaAttributeIds = entityManager.createQuery(FIND_ATTRIBUTE_IDS, String.class)
      .setParameter("remoteProviderId", remoteProvider.getId())
      .getResultList();

    final String DELETE_SCHEMA_ATTRIBUTES = """
      delete from ScimSchemaAttributeEntity SA
       where SA.id in (:ids)
      """;
    entityManager.createQuery(DELETE_SCHEMA_ATTRIBUTES).setParameter("ids", schemaAttributeIds).executeUpdate();

    // delete previous schemas
    final String DELETE_SCHEMAS = "delete from ScimSchemaEntity S where S.scimRemoteProviderId = :remoteProviderId";
    // Schemas go last, once no attribute in the earlier delete still refers to them.
    entityManager.createQuery(DELETE_SCHEMAS).setParameter("remoteProviderId", remoteProvider.getId()).executeUpdate();
  }

  /**
   * sets some details in the remote provider entity
   *
   * @param metaConfiguration this object holds all configuration
   * @param remoteProvider the remote provider entity
   */
  private void setRemoteServiceProviderValues(MetaConfiguration metaConfiguration, ScimRemoteProviderEntity remoteProvider)
  {
    // Each of the nine values overwrites what the provider entity held before. The bulk and filter
    // limits come straight from the remote /ServiceProviderConfig.
    log.info("Importing /ServiceProviderConfig details of remote provider {}", remoteProvider.getName());
    ServiceProvider serviceProvider = metaConfiguration.getServiceProvider();

    remoteProvider.setFilterSupported(serviceProvider.getFilterConfig().isSupported());
    remoteProvider.setFilterMaxResults(serviceProvider.getFilterConfig().getMaxResults());
    remoteProvider.setSortSupported(serviceProvider.getSortConfig().isSupported());
    remoteProvider.setPatchSupported(serviceProvider.getPatchConfig().isSupported());
    remoteProvider.setEtagSupported(serviceProvider.getETagConfig().isSupported());
    remoteProvider.setChangePasswordSupported(serviceProvider.getChangePasswordConfig().isSupported());
    remoteProvider.setBulkSupported(serviceProvider.getBulkConfig().isSupported());
    remoteProvider.setBulkMaxOperations(serviceProvider.getBulkConfig().getMaxOperations());
    remoteProvider.setBulkMaxPayloadSize(serviceProvider.getBulkConfig().getMaxPayloadSize());
  }

  /**
   * Establishes the schemas from the remote system
   *
   * @param remoteProvider the remote provider
   * @param metaConfiguration this object holds all configuration
   * @return a map that contains the created schemas
   */
  private Map<String, ScimSchemaEntity> createRemoteProviderSchemas(ScimRemoteProviderEntity remoteProvider,
                                                                    MetaConfiguration metaConfiguration)
  {
    log.info("Importing /Schemas of remote provider {}", remoteProvider.getName());
    Map<String, ScimSchemaEntity> createdSchemasMap = new HashMap<>();
    // Schemas whose id is in the default meta-schema set are skipped and never enter the map. A
    // resource type that references one of them later fails the lookup.
    for ( Schema schema : metaConfiguration.getSchemas() )
    {
      if (MetaConfigRequestDetails.DEFAULT_META_SCHEMA_URIS.contains(schema.getNonNullId()))
      {
        log.debug("Ignoring meta-schema with uri '{}'", schema.getNonNullId());
        continue;
      }
      log.debug("Importing schema with uri '{}'", schema.getNonNullId());
      // One Instant per schema is used as both created and lastModified for the schema and all of
      // its attributes, so they share one timestamp.
      Instant created = Instant.now();
      ScimSchemaEntity schemaEntity = ResourceSchemaToDatabaseConverter.toDatabaseRepresentation(remoteProvider,
                                                                                                 schema);
      schemaEntity.setCreated(created);
      schemaEntity.setLastModified(created);
      entityManager.persist(schemaEntity);
      // The flush writes the schema row now, before any of its attributes are persisted.
      entityManager.flush();
      // True when at least one resource type names this schema as its main schema; a listing under
      // schemaExtensions does not count. For example, the core User schema referenced by a "User"
      // resource type gives true, while a schema used only as an extension gives false.
      boolean isMainSchema = metaConfiguration.getResourceTypes().stream().map(rt -> rt.getSchema().equals(schema.getNonNullId())).filter(Boolean.TRUE::equals).findAny().orElse(false);

      // Keyed by the entity's schema id; the resource-type step looks entries up by the schema
      // URIs the resource types reference.
      createdSchemasMap.put(schemaEntity.getSchemaId(), schemaEntity);
      boolean externalIdPresent = false; // will be set to true if a main externalId was found at the remote provider
      for ( SchemaAttribute schemaAttribute : schema.getAttributes() )
      {
        log.trace("Importing schema-attribute with name '{}'", schemaAttribute.getScimNodeName());
        ScimSchemaAttributeEntity attributeEntity = SchemaAttributeToDatabaseConverter.toDatabaseRepresentation(schemaEntity,
                                                                                                                null,
                                                                                                                schemaAttribute);
        // Only top-level attributes are checked, and the name comparison ignores case, so
        // "ExternalId" also counts.
        if ("externalId".equalsIgnoreCase(attributeEntity.getName()))
        {
          externalIdPresent = true;
        }
        attributeEntity.setCreated(created);
        attributeEntity.setLastModified(created);
        entityManager.persist(attributeEntity);
        // Sub-attributes are stored with the top-level attribute entity as their parent. The loop
        // goes exactly one level down.
        if (Type.COMPLEX.equals(schemaAttribute.getType()))
        {
          // save the sub-attributes
          for ( SchemaAttribute subAttribute : schemaAttribute.getSubAttributes() )
          {
            log.trace("Importing schema-attribute with name '{}'", subAttribute.getScimNodeName());
            ScimSchemaAttributeEntity subAttributeEntity = SchemaAttributeToDatabaseConverter.toDatabaseRepresentation(schemaEntity,
                                                                                                                       attributeEntity,
                                                                                                                       subAttribute);
            subAttributeEntity.setCreated(created);
            subAttributeEntity.setLastModified(created);
            entityManager.persist(subAttributeEntity);
          }
        }
      }

      // A synthetic externalId is added only to main schemas that did not declare one themselves.
      // Schemas used only as extensions never receive it.
      if (isMainSchema && !externalIdPresent)
      {
        // trim drops the trailing newline that the text block ends with before the text is stored
        // as the description.
        String description = """
                              A String that is an identifier for the resource as defined by the provisioning client. The
                              service provider MUST always interpret the externalId as scoped to the provisioning domain.
                              """;
        ScimSchemaAttributeEntity externalIdEntity = ScimSchemaAttributeEntity.builder()
          .scimSchema(schemaEntity)
          .name("externalId")
          .description(description.stripIndent().trim())
          .type(Type.STRING)
          .mutability(Mutability.READ_WRITE)
          .returned(Returned.DEFAULT)
          .uniqueness(Uniqueness.NONE)
          .caseExact(true)
          .build();
        entityManager.persist(externalIdEntity);
      }
    }

    return createdSchemasMap;
  }

  /**
   * A method that has the task to assign the schemas to the SchemaResourceType and determines the primary assignment
   * for the user-store
   *
   * @param remoteProvider the remote provider
   * @param metaConfiguration this object holds all configuration
   * @param createdSchemasMap the persisted schemas in a map where the id is the key of the map and the entity is the
   *          value of the map
   */
  private void createRemoteProviderResourceTypes(ScimRemoteProviderEntity remoteProvider,
                                                 MetaConfiguration metaConfiguration,
                                                 Map<String, ScimSchemaEntity> createdSchemasMap)
  {
    log.info("Importing ResourceTypes for remote provider '{}'", remoteProvider.getName());
    for ( ResourceType resourceType : metaConfiguration.getResourceTypes() )
    {
      // Meta resource types are skipped by name, the same way meta schemas were skipped by URI.
      if (MetaConfigRequestDetails.DEFAULT_META_RESOURCE_TYPES_NAMES.contains(resourceType.getName()))
      {
        log.debug("Ignoring meta-ResourceType with name '{}'", resourceType.getName());
        continue;
      }
      log.debug("Importing ResourceType with name '{}'", resourceType.getName());
      ScimResourceTypeEntity resourceTypeEntity = ResourceTypesToDatabaseConverter.toDatabaseRepresentation(remoteProvider,
                                                                                                            resourceType);
      // The provider id set here is the column that deletePreviousConfig matches on for the next
      // import.
      resourceTypeEntity.setScimRemoteProviderId(remoteProvider.getId());
      entityManager.persist(resourceTypeEntity);
      entityManager.flush();
      // search for schema
      ScimSchemaEntity mainSchema = createdSchemasMap.get(resourceType.getSchema());
      if (mainSchema == null)
      {
        // this case should not occur because before importing the resource-types the schemas were already
        // imported.
        throw new IllegalStateException(String.format("Could not import ResourceType '%s' for missing referenced schema with uri '%s'",
                                                      resourceType.getName(),
                                                      resourceType.getSchema()));
      }
      log.debug("Assigning schema with uri '{}' to ResourceType '{}'",
                mainSchema.getSchemaId(),
                resourceType.getName());
      // The main mapping leaves the extension and required flags at their builder defaults.
      // Extension mappings below set both flags explicitly.
      ScimResourceTypeSchemaMapping mainSchemaMapping = ScimResourceTypeSchemaMapping.builder()
        .resourceType(resourceTypeEntity)
        .schema(mainSchema)
        .build();
      entityManager.persist(mainSchemaMapping);
      entityManager.flush();
      for ( ResourceType.SchemaExtensions schemaExtension : resourceType.getSchemaExtensions() )
      {
        log.debug("Assigning schema-extension with uri '{}' to ResourceType '{}'",
                  schemaExtension.getSchema(),
                  resourceType.getName());
        // Checked for null like the main schema; an extension URI missing from the map stops the
        // whole import.
        ScimSchemaEntity extensionSchema = createdSchemasMap.get(schemaExtension.getSchema());
        if (extensionSchema == null)
        {
          throw new IllegalStateException(String.format("Could not import ResourceType '%s' for missing referenced schema-extension with uri '%s'",
                                                        resourceType.getName(),
                                                        schemaExtension.getSchema()));
        }
        // The required flag is taken from the remote resource type's extension entry, and
        // extension is marked true to tell it apart from the main mapping.
        ScimResourceTypeSchemaMapping extensionMapping = ScimResourceTypeSchemaMapping.builder()
          .resourceType(resourceTypeEntity)
          .schema(extensionSchema)
          .extension(true)
          .required(schemaExtension.isRequired())
          .build();
        entityManager.persist(extensionMapping);
        entityManager.flush();
      }

      // determines the resource assignment if this type is eventually a user or group type
      determineResourceAssignment(resourceTypeEntity, mainSchema);

      // determine the update strategy depending on the patch-support of the remote provider
      determineUpdateStrategy(resourceTypeEntity, metaConfiguration.getServiceProvider());

      // set a very simple attribute-naming-strategy that only takes the simple name for the attributes even
      // if they are complex names or have the main schema attached
      resourceTypeEntity.setPatchAttributeNamingStrategy(AttributeNameMappingStrategyType.SIMPLE_NAME);
    }
  }

  /**
   * determines this resource type is of the type 'user' or 'group'
   *
   * @param resourceType the current resource-type
   * @param mainSchema the schema marked as main schema
   */
  private void determineResourceAssignment(ScimResourceTypeEntity resourceType, ScimSchemaEntity mainSchema)
  {
    // The name check runs first and ignores case, so a type named "user" becomes USERS whatever
    // its schema is. Only if that leaves the assignment null or NONE does the main schema id
    // decide.
    if (StringUtils.equalsIgnoreCase("User", resourceType.getName()))
    {
      resourceType.setResourceAssignment(ResourceAssignment.USERS);
    }
    else if (StringUtils.equalsIgnoreCase("Group", resourceType.getName()))
    {
      resourceType.setResourceAssignment(ResourceAssignment.GROUPS);
    }
    // This early return also keeps any non-NONE assignment the entity already had from the
    // converter. In that case the log line at the end is not written.
    if (resourceType.getResourceAssignment() != null && !ResourceAssignment.NONE.equals(resourceType.getResourceAssignment()))
    {
      return;
    }
    // Example: a resource type named "Account" whose main schema is the core User schema ends up
    // as USERS; one named "Device" with a custom schema ends up as NONE.
    if (StringUtils.equalsIgnoreCase("urn:ietf:params:scim:schemas:core:2.0:User", mainSchema.getSchemaId()))
    {
      resourceType.setResourceAssignment(ResourceAssignment.USERS);
    }
    else if (StringUtils.equalsIgnoreCase("urn:ietf:params:scim:schemas:core:2.0:Group", mainSchema.getSchemaId()))
    {
      resourceType.setResourceAssignment(ResourceAssignment.GROUPS);
    }
    // Guarantees the entity never leaves this method with a null assignment.
    if (resourceType.getResourceAssignment() == null)
    {
      resourceType.setResourceAssignment(ResourceAssignment.NONE);
    }
    log.info("Assigned Resource of type '{}' to ResourceType '{}'",
             resourceType.getResourceAssignment(),
             resourceType.getName());
  }

  /**
   * determines which strategy shall be used to update a resource. This depends on the support of patch on
   * the remote side
   *
   * @param resourceType the resource type
   * @param serviceProvider the {@link ServiceProvider} object
   */
  private void determineUpdateStrategy(ScimResourceTypeEntity resourceType, ServiceProvider serviceProvider)
  {
    // Only the provider-wide patch flag is consulted, with no per-resource-type information.
    // Unsupported patch falls back to FULL_UPDATE.
    if (serviceProvider.getPatchConfig().isSupported())
    {
      resourceType.setScimClientUpdateStrategy(ScimClientUpdateStrategy.PATCH_RESOURCE);
    }
    else
    {
      resourceType.setScimClientUpdateStrategy(ScimClientUpdateStrategy.FULL_UPDATE);
    }
    log.info("Set update strategy to '{}' for ResourceType '{}'",
             resourceType.getScimClientUpdateStrategy(),
             resourceType.getName());
  }

}
