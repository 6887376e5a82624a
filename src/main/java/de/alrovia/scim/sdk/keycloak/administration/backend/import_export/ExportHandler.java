package de.alrovia.scim.sdk.keycloak.administration.backend.import_export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.RemoteScimProviderToScimConverter;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas.ResourceSchemaToScimConverter;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes.ResourceTypesToScimConverter;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes.SchemaAttributeToScimConverter;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.serviceprovider.ServiceProviderToScimConverter;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimServiceProvider;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.server.utils.RequestUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handler that creates an export of the scim configuration
 */
public class ExportHandler implements KeycloakBackendHandler
{

  private static final Logger log = LoggerFactory.getLogger(ExportHandler.class);

  /**
   * the key name for the list of service provider configurations
   */
  public static final String SERVICE_PROVIDERS_KEY = "serviceProviders";

  /**
   * the key name for the list of resource types
   */
  public static final String RESOURCE_TYPES_KEY = "resourceTypes";

  /**
   * the key name for the main schema of a resource type
   */
  public static final String RESOURCE_TYPES_MAIN_SCHEMA_KEY = "mainSchema";

  /**
   * the key name for the list of remote providers
   */
  public static final String REMOTE_PROVIDERS_KEY = "remoteScimProviders";

  /**
   * the name of the start index query parameter
   */
  public static final String START_INDEX_KEY = "startIndex";

  /**
   * the name of the count query parameter
   */
  public static final String COUNT_KEY = "count";

  /**
   * turns on/off the export of passwords
   */
  public static final String EXPORT_PASSWORDS_KEY = "exportPasswords";

  /**
   * maximum count of returned entries
   */
  private static final int MAXIMUM_COUNT = 50;

  /**
   * needed to execute queries outside the scope of this plugin
   */
  private final EntityManager entityManager;

  /**
   * a flag telling us if the current authenticated user has the master realm role 'scim-admin'
   */
  private final boolean hasMasterRealmScimAdminRole;

  /**
   * a list of realm ids for which the authenticated user has the 'scim-admin' role
   */
  private final Set<String> authorizedRealmIds;

  /**
   * the start index where to start from with export
   */
  private final long startIndex;

  /**
   * the count of exported objects
   */
  private final int count;

  /**
   * turns on/off the export of passwords
   */
  private final boolean exportPasswords;

  /**
   * Reads paging and password flags from the request query. A non-numeric startIndex or count
   * makes the parse throw, so the handler is never built. Without parameters the export starts at
   * index 1 with 50 entries and passwords excluded.
   */
  public ExportHandler(KeycloakSession keycloakSession,
                       Pair<Boolean, Set<String>> authenticationDetails)
  {
    this.entityManager = getEntityManager(keycloakSession);
    this.hasMasterRealmScimAdminRole = authenticationDetails.getLeft();
    this.authorizedRealmIds = authenticationDetails.getRight();
    MultivaluedMap<String, String> queryParams = keycloakSession.getContext().getUri().getQueryParameters();
    // The start index is 1-based, and getEffectiveStartIndex normalises the requested value. The
    // queries later subtract 1 from it to get a 0-based offset.
    this.startIndex =  Optional.ofNullable(queryParams.getFirst(START_INDEX_KEY))
                               .map(Long::parseLong)
                               .map(RequestUtils::getEffectiveStartIndex)
                               .orElse(1L);
    // Count is clamped into 1..50. For example, count=0 becomes 1, count=200 becomes 50 and
    // count=7 stays 7.
    this.count = Optional.ofNullable(queryParams.getFirst(COUNT_KEY))
                         .map(Integer::parseInt)
                         .map(count -> Math.min(Math.max(count, 1), MAXIMUM_COUNT))
                         .orElse(MAXIMUM_COUNT);
    // Boolean.parseBoolean returns true only for "true" in any letter case. Any other value, such
    // as "yes", leaves password export off.
    this.exportPasswords = Optional.ofNullable(queryParams.getFirst(EXPORT_PASSWORDS_KEY))
                                        .map(Boolean::parseBoolean)
                                        .orElse(false);
  }

  /**
   * Builds one page of the export. totalResults counts every accessible service provider, and
   * serviceProviders holds only the page selected by startIndex and count.
   */
  public JsonNode getScimConfigExport()
  {
    final ObjectNode exportNode = new ObjectNode(JsonNodeFactory.instance);

    // schemas and remote provider configs are only exported together with the first page
    if (this.startIndex == 1)
    {
      // Only master-realm scim-admins get the server schemas, because these are not scoped to a
      // realm.
      if (hasMasterRealmScimAdminRole)
      {
        final ArrayNode scimSchemas = getScimServerSchemas();
        exportNode.set("schemas", scimSchemas);
      }

      // remote provider configs are exported hierarchically by a builder class
      final RemoteProviderJsonConfigBuilder remoteProviderMappingBuilder = new RemoteProviderJsonConfigBuilder();
      // Remote providers are not paged, so all accessible remote providers are exported together
      // with the first page.
      final ArrayNode remoteProviderConfigurations = remoteProviderMappingBuilder.getConfigAsJson();
      exportNode.set(REMOTE_PROVIDERS_KEY, remoteProviderConfigurations);
    }

    int serviceProviderConfigurationsCount = countServiceProviderConfigurations();
    exportNode.set("totalResults", new IntNode(serviceProviderConfigurationsCount));
    final ArrayNode serviceProviders = getServiceProviderConfigurations();
    // The list is already limited to count, which is at most 50, so this value equals the list
    // size.
    exportNode.set("itemsPerPage", new IntNode(Math.min(serviceProviders.size(), MAXIMUM_COUNT)));
    exportNode.set(SERVICE_PROVIDERS_KEY, serviceProviders);
    return exportNode;
  }

  /**
   * @return downloads the service provider configurations
   */
  public ArrayNode getServiceProviderConfigurations()
  {
    final ArrayNode serviceProviderArray = new ArrayNode(JsonNodeFactory.instance);
    getServiceProviders().forEach(serviceProviderPair -> {
      final ScimServiceProvider serviceProvider = ServiceProviderToScimConverter.toScimRepresentation(serviceProviderPair.getRight(),
                                                                                                      serviceProviderPair.getLeft(),
                                                                                                      Collections.emptyList(),
                                                                                                      Collections.emptyList());
      removeUnwantedAttributesFromServiceProvider(serviceProvider);

      final ArrayNode resourceTypesArray = new ArrayNode(JsonNodeFactory.instance);
      getServerResourceTypes(serviceProviderPair.getLeft())
                                                           .forEach(scimResourceTypeEntity -> {
                                                             final ScimResourceType resourceType = ResourceTypesToScimConverter.toScimRepresentation(scimResourceTypeEntity,
                                                                                                                                                     entityManager);
                                                             removeUnwantedAttributesFromResourceType(resourceType);
                                                             resourceTypesArray.add(resourceType);
                                                           });
      serviceProvider.set(RESOURCE_TYPES_KEY, resourceTypesArray);
      serviceProviderArray.add(serviceProvider);
    });
    return serviceProviderArray;
  }

  private ArrayNode getScimServerSchemas()
  {
    final ArrayNode schemaArray = new ArrayNode(JsonNodeFactory.instance);

    getServerSchemas().forEach(scimSchemaEntity -> {
      ScimResourceSchema schemaNode = toSchemaWithAttributes(scimSchemaEntity);
      schemaArray.add(schemaNode);
    });

    return schemaArray;
  }

  /**
   * Rebuilds a schema with its attributes nested as a tree. Attributes without a parent become
   * top-level entries, and each child is attached under its parent's id. Only one level of nesting
   * is rebuilt.
   */
  private ScimResourceSchema toSchemaWithAttributes(ScimSchemaEntity scimSchemaEntity)
  {
    final ScimResourceSchema schemaNode = ResourceSchemaToScimConverter.toScimRepresentation(scimSchemaEntity);
    // The schema URI replaces the database id, so references survive an import into a different
    // database.
    schemaNode.setId(scimSchemaEntity.getSchemaId());
    schemaNode.remove("meta");
    schemaNode.remove("schemas");
    schemaNode.remove("modifiable");

    final ArrayNode attributesArray = new ArrayNode(JsonNodeFactory.instance);

    // Sentinel key that groups attributes without a parent. It must not collide with a real
    // attribute id.
    final String noParentKey = "no-parent-key";
    final Map<String, List<ScimResourceSchemaAttribute>> attributeMap = getSchemaAttributes(scimSchemaEntity)
                                                                                             .map(schemaAttribute -> SchemaAttributeToScimConverter.toScimRepresentation(schemaAttribute))
                                                                                             .collect(Collectors.groupingBy(schemaAttribute -> schemaAttribute.getParentAttribute()
                                                                                                                                                              .orElse(noParentKey)));

    for ( ScimResourceSchemaAttribute attribute : attributeMap.getOrDefault(noParentKey, Collections.emptyList()) )
    {

      // The id is read here because it is removed a few lines below and is needed to look up the
      // children. The Optional must be present for top-level attributes, otherwise get() throws.
      final List<ScimResourceSchemaAttribute> children = attributeMap.get(attribute.getId().get());
      attribute.remove("id");
      attribute.remove("meta");
      attribute.remove("schemas");
      attribute.remove("modifiable");
      attribute.remove("schemaId");

      if (children != null)
      {
        final ArrayNode subAttributeArray = new ArrayNode(JsonNodeFactory.instance);
        children.forEach(subAttribute -> {
          subAttribute.remove("id");
          // parentAttribute holds a database id, and after nesting the tree position carries the
          // same information.
          subAttribute.remove("parentAttribute");
          subAttribute.remove("modifiable");
          subAttribute.remove("schemaId");
          subAttribute.remove("meta");
          subAttribute.remove("schemas");
          subAttributeArray.add(subAttribute);
        });
        attribute.set("subAttributes", subAttributeArray);
      }

      attributesArray.add(attribute);
    }

    schemaNode.set("attributes", attributesArray);
    return schemaNode;
  }

  /**
   * @param serviceProvider represents the service provider configuration whose resource types should be loaded
   * @return the resource types of the given service provider that do not belong to a remote provider
   */
  private Stream<ScimResourceTypeEntity> getServerResourceTypes(ScimServiceProviderEntity serviceProvider)
  {
    final String jpql = "select s from ScimResourceTypeEntity s\n"
                        + "where s.serviceProviderId = :serviceProviderId\n"
                        + "  and s.scimRemoteProviderId is null\n"
                        + "order by s.name\n";

    return entityManager.createQuery(jpql, ScimResourceTypeEntity.class)
                        .setParameter("serviceProviderId", serviceProvider.getId())
                        .getResultStream();
  }

  private Stream<Pair<ScimServiceProviderEntity, RealmEntity>> getServiceProviders()
  {
    // Works on a copy so the shared authorizedRealmIds set is not changed.
    final Set<String> authorizedRealmIds = new HashSet<>(this.authorizedRealmIds);
    // An empty IN list is invalid in many databases. The placeholder id matches no realm, so the
    // result stays empty.
    if (authorizedRealmIds.isEmpty())
    {
      // query needs at least a one element
      authorizedRealmIds.add("non-empty-id");
    }


    // Ordering by realm name keeps the pages stable across requests. Without an order, offset
    // paging could skip or repeat entries.
    final String jpql = "select s, r from ScimServiceProviderEntity s\n"
                        + "inner join RealmEntity r on s.realmId = r.id\n"
                        + "where r.id in :realmIds\n"
                        + "order by r.name asc\n";

    return entityManager.createQuery(jpql)
                        .setFirstResult((int)(startIndex - 1))
                        .setMaxResults(count)
                        .setParameter("realmIds", authorizedRealmIds)
                        .getResultStream()
                        .map(objectArray -> Pair.of((ScimServiceProviderEntity)((Object[])objectArray)[0],
                                                    (RealmEntity)((Object[])objectArray)[1]));
  }

  /**
   * count the available service providers
   * 
   * @return the count of the service providers
   */
  private int countServiceProviderConfigurations()
  {
    // Must use the same realm filter as getServiceProviders, so that totalResults matches the
    // paged list.
    final Set<String> authorizedRealmIds = new HashSet<>(this.authorizedRealmIds);
    if (authorizedRealmIds.isEmpty())
    {
      // query needs at least a one element
      authorizedRealmIds.add("non-empty-id");
    }

    final String jpql = "select count(s) from ScimServiceProviderEntity s\n"
                        + "inner join RealmEntity r on s.realmId = r.id\n"
                        + "where r.id in :realmIds\n";

    return entityManager.createQuery(jpql, Long.class)
                        .setParameter("realmIds", authorizedRealmIds)
                        .getSingleResult()
                        .intValue();
  }

  /**
   * @return the list of schemas of the scim-server that can be refined by a service-provider
   */
  private Stream<ScimSchemaEntity> getServerSchemas()
  {

    final String jpql = "select s from ScimSchemaEntity s\n"
                        + "where s.name not in (:defaultNames)\n"
                        + "  and s.scimRemoteProviderId is null\n"
                        + "order by s.name asc\n";

    return entityManager.createQuery(jpql, ScimSchemaEntity.class)
                        .setParameter("defaultNames", List.of("User", "Group", "EnterpriseUser", "RealmRole"))
                        .getResultStream();
  }

  private Stream<ScimSchemaAttributeEntity> getSchemaAttributes(ScimSchemaEntity schema)
  {
    final String jpql = "select a from ScimSchemaAttributeEntity a\n"
                        + " where a.scimSchema.id = :schemaId\n"
                        + " order by a.name asc";
    return entityManager.createQuery(jpql, ScimSchemaAttributeEntity.class)
                        .setParameter("schemaId", schema.getId())
                        .getResultStream();
  }

  /**
   * removes some fields which are not allowed to survive
   *
   * @param scimServiceProvider
   */
  private void removeUnwantedAttributesFromServiceProvider(ScimServiceProvider scimServiceProvider)
  {
    scimServiceProvider.remove("schemas");
    scimServiceProvider.remove("id");
    scimServiceProvider.remove("meta");
    scimServiceProvider.getRealm().ifPresent(realm -> realm.remove("id"));
    // The realm-info extension is derived data and is dropped, so it does not end up in the
    // export.
    scimServiceProvider.remove("urn:goldfish:params:scim:schemas:core:2.0:KeycloakRealmInfos");
    scimServiceProvider.getAuthorizedClients().forEach(client -> client.remove("id"));
  }

  /**
   * removes some fields which are not allowed to survive
   * 
   * @param resourceType
   */
  private void removeUnwantedAttributesFromResourceType(ScimResourceType resourceType)
  {
    resourceType.remove("schemas");
    resourceType.remove("id");
    resourceType.remove("meta");
    resourceType.remove("default");
    resourceType.remove("serviceProviderId");
    resourceType.getSchema().remove("id");
    for ( ScimResourceType.ResourceTypeSchema schemaExtension : resourceType.getSchemaExtensions() )
    {
      schemaExtension.remove("id");
    }
    resourceType.getEndpointRoles().forEach(role -> role.remove("id"));
    resourceType.getCreateRoles().forEach(role -> role.remove("id"));
    resourceType.getGetRoles().forEach(role -> role.remove("id"));
    resourceType.getListRoles().forEach(role -> role.remove("id"));
    resourceType.getUpdateRoles().forEach(role -> role.remove("id"));
    resourceType.getDeleteRoles().forEach(role -> role.remove("id"));
  }

  /**
   * builds the export of the remote providers as a hierarchic json structure in which each remote provider contains
   * its resource types together with their main schemas and schema extensions.
   */
  class RemoteProviderJsonConfigBuilder
  {

    public ArrayNode getConfigAsJson()
    {
      final Stream<ScimRemoteProviderEntity> remoteProviderEntities = getRemoteProviderEntities();
      return parseRemoteProviderConfigurations(remoteProviderEntities);
    }

    /**
     * Exports each remote provider with its resource types. Every resource type embeds its full
     * main schema and its extension schemas instead of only referencing them.
     */
    private ArrayNode parseRemoteProviderConfigurations(Stream<ScimRemoteProviderEntity> remoteProviderEntities)
    {
      final ArrayNode remoteProviderMappings = new ArrayNode(JsonNodeFactory.instance);
      remoteProviderEntities.forEach(remoteProvider -> {
        ScimRemoteProvider scimRemoteProvider = RemoteScimProviderToScimConverter.toScimRepresentationForExport(remoteProvider, exportPasswords);
        // Ids are cleared so that an import creates new records instead of referring to ids from
        // this database.
        scimRemoteProvider.setId(null);
        scimRemoteProvider.getAuthenticationList().forEach(authentication -> authentication.setId(null));
        scimRemoteProvider.getAssignedRealm().ifPresent(assignedRealm -> assignedRealm.setRealmId(null));

        final ArrayNode resourceTypeNodes = new ArrayNode(JsonNodeFactory.instance);
        getRemoteProviderResourceTypes(remoteProvider.getId()).forEach(remoteResourceType -> {
          final ScimResourceType scimResourceType = ResourceTypesToScimConverter.toScimRepresentation(remoteResourceType,
                                                                                                                   entityManager);

          final List<ScimSchemaEntity> schemaEntities = getRemoteProviderSchemas(remoteProvider.getId(),
                                                                                 remoteResourceType.getId()).toList();
          // The main schema is the mapped schema whose URI equals the resource type's schema URI.
          // If none matches, orElseThrow throws NoSuchElementException and the whole export fails.
          final ScimSchemaEntity mainSchemaEntity = schemaEntities.stream()
                                                                  .filter(schema -> schema.getSchemaId()
                                                                                          .equals(scimResourceType.getSchema().getUri()))
                                                                  .findAny()
                                                                  .orElseThrow();
          final List<ScimSchemaEntity> extensionEntities = new ArrayList<>(schemaEntities);
          // Removes only the main schema's entry, and every other mapped schema counts as an
          // extension.
          extensionEntities.remove(mainSchemaEntity);

          final ScimResourceSchema mainSchema = toSchemaWithAttributes(mainSchemaEntity);
          final List<ScimResourceSchema> extensionSchemas = extensionEntities.stream()
                                                                             .map(ExportHandler.this::toSchemaWithAttributes)
                                                                             .toList();
          scimResourceType.set(RESOURCE_TYPES_MAIN_SCHEMA_KEY, mainSchema);
          scimResourceType.set("schemaExtensions",
                               new ArrayNode(JsonNodeFactory.instance, extensionSchemas.stream()
                                                                                       .map(JsonNode.class::cast)
                                                                                       .toList()));

          resourceTypeNodes.add(scimResourceType);
        });
        scimRemoteProvider.set(RESOURCE_TYPES_KEY, resourceTypeNodes);
        remoteProviderMappings.add(scimRemoteProvider);
      });
      return remoteProviderMappings;
    }

    private Stream<ScimRemoteProviderEntity> getRemoteProviderEntities()
    {
      final TypedQuery<ScimRemoteProviderEntity> query;
      // With no authorized realms only unassigned providers are returned, which also avoids an
      // empty IN list. Otherwise providers of the authorized realms plus unassigned ones are
      // included.
      if (authorizedRealmIds.isEmpty())
      {
        final String jpql = "select rp from ScimRemoteProviderEntity rp\n" + " where rp.realmMapping is null\n";
        query = entityManager.createQuery(jpql, ScimRemoteProviderEntity.class);
      }
      else
      {
        final String jpql = "select rp from ScimRemoteProviderEntity rp\n"
                            + " where rp.realmMapping.id in (:realmIdList) or rp.realmMapping is null\n";
        query = entityManager.createQuery(jpql, ScimRemoteProviderEntity.class)
                             .setParameter("realmIdList", authorizedRealmIds);
      }

      // All matching remote providers are returned because they are only exported with the first page.
      return query.getResultStream();
    }

    private Stream<ScimResourceTypeEntity> getRemoteProviderResourceTypes(String remoteProviderId)
    {
      final String jpql = "select rt from ScimResourceTypeEntity rt\n" + " where rt.scimRemoteProviderId = :remoteProviderId\n";
      return entityManager.createQuery(jpql, ScimResourceTypeEntity.class)
                          .setParameter("remoteProviderId", remoteProviderId)
                          .getResultStream();
    }

    private Stream<ScimSchemaEntity> getRemoteProviderSchemas(String remoteProviderId, String resourceTypeId)
    {
      final String jpql = "select rtm.schema from ScimResourceTypeSchemaMapping rtm\n"
                          + " where rtm.resourceType.scimRemoteProviderId = :remoteProviderId\n"
                          + "   and rtm.resourceType.id = :resourceTypeId\n";
      return entityManager.createQuery(jpql, ScimSchemaEntity.class)
                          .setParameter("remoteProviderId", remoteProviderId)
                          .setParameter("resourceTypeId", resourceTypeId)
                          .getResultStream();
    }

  }

}
