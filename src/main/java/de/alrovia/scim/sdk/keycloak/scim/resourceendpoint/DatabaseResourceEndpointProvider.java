package de.alrovia.scim.sdk.keycloak.scim.resourceendpoint;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.BulkConfig;
import de.alrovia.scim.sdk.common.resources.complex.ChangePasswordConfig;
import de.alrovia.scim.sdk.common.resources.complex.ETagConfig;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.resources.complex.SortConfig;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.custom.resources.KeycloakPatchConfig;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.keycloak.helper.PostConfigurer;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupHandler;
import de.alrovia.scim.sdk.keycloak.scim.roles.RealmRolesHandler;
import de.alrovia.scim.sdk.keycloak.scim.users.UserHandler;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.NotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link ResourceEndpointProvider} that retrieves the service provider configuration
 * and the ResourceType information from the database tables and maps that to the ScimEndpoint and ResourceType
 * object classes of the SCIM library.
 */
final class DatabaseResourceEndpointProvider implements ResourceEndpointProvider, KeycloakSessionHelper, ResourceTypeParser
{

  /**
   * Used to report realms where SCIM is missing or disabled.
   */
  private static final Logger log = LoggerFactory.getLogger(DatabaseResourceEndpointProvider.class);

  /**
   * Stateless, so one shared instance serves every session and realm.
   */
  private static final DatabaseResourceEndpointProvider SINGLETON = new DatabaseResourceEndpointProvider();


  /**
   * Returns the shared instance; the private constructor keeps it the only one.
   */
  public static DatabaseResourceEndpointProvider getInstance()
  {
    return SINGLETON;
  }


  /**
   * Builds a new endpoint on every call with three queries per resource type and no caching, which
   * is why the cache provider puts this behind its version check.
   */
  @Override
  public ResourceEndpoint getResourceEndpoint(KeycloakSession keycloakSession)
  {
    EntityManager entityManager = this.getEntityManager(keycloakSession);
    RealmModel currentRealm = keycloakSession.getContext().getRealm();
    // Throws NotFoundException when the realm has no SCIM row or SCIM is disabled, so no endpoint
    // is built for such a realm.
    Pair<ScimServiceProviderEntity, ServiceProvider> serviceProviderPair = getServiceProvider(currentRealm,
                                                                                              entityManager);
    ServiceProvider serviceProvider = serviceProviderPair.getRight();
    ScimServiceProviderEntity serviceProviderEntity = serviceProviderPair.getLeft();
    ResourceEndpoint resourceEndpoint = new ResourceEndpoint(serviceProvider);
    // All three resource types read their handler settings from the same service provider row;
    // roles take no client-access limit.
    registerUserResourceType(resourceEndpoint, currentRealm, entityManager, serviceProviderEntity.isUserStorageProviderInUse(),
                             serviceProviderEntity.getTableListStrategy(), serviceProviderEntity.isLimitClientAccess());
    registerGroupResourceType(resourceEndpoint, currentRealm, entityManager, serviceProviderEntity.isUserStorageProviderInUse(),
                              serviceProviderEntity.getTableListStrategy(), serviceProviderEntity.isLimitClientAccess());
    registerRolesResourceType(resourceEndpoint, currentRealm, entityManager, serviceProviderEntity.isUserStorageProviderInUse(),
                              serviceProviderEntity.getTableListStrategy());
    return resourceEndpoint;
  }


  /**
   * Nothing is kept between calls, so a configuration change needs no reset.
   */
  @Override
  public void configChange(KeycloakSession keycloakSession)
  {
    // no action required, we are a database provider, data is always up-to-date
  }


  /**
   * Retrieves the SCIM Service Provider configuration data from the current realm.
   *
   * @param realmModel the realm to retrieve configuration for
   * @param entityManager any entity manager - the current Keycloak entity manager will do fine
   * @return the service provider entity together with a {@link ServiceProvider} object filled with its configuration
   *         data
   */
  private Pair<ScimServiceProviderEntity, ServiceProvider> getServiceProvider(RealmModel realmModel,
                                                                              EntityManager entityManager)
  {
    String jpql = "select S from ScimServiceProviderEntity S where S.realmId = :realmId";
    TypedQuery<ScimServiceProviderEntity> query = entityManager.createQuery(jpql,
                                                                            ScimServiceProviderEntity.class)
                                                               .setParameter("realmId", realmModel.getId());
    ScimServiceProviderEntity serviceProviderEntity;
    try
    {
      // Throws NonUniqueResultException when a realm has more than one row; only the no-row case
      // is turned into NotFound.
      serviceProviderEntity = query.getSingleResult();
    }
    catch (NoResultException e)
    {
      log.info(String.format("SCIM is not enabled for realm '%s'", realmModel.getName()));
      // A realm without SCIM and a realm with SCIM disabled get the same plain NotFound, so the
      // client cannot tell the two apart.
      throw new NotFoundException("Not Found", e);
    }
    // A disabled realm is treated exactly like a missing one.
    if (!serviceProviderEntity.isEnabled())
    {
      log.info(String.format("SCIM is not enabled for realm '%s'", realmModel.getName()));
      throw new NotFoundException("Not Found");
    }

    // The patch settings go into a Keycloak-specific subclass of the library's patch config.
    PatchConfig patchConfig = KeycloakPatchConfig.builder()
                                                 .supported(serviceProviderEntity.isPatchSupported())
                                                 .ignoreUnknownAttributes(serviceProviderEntity.isPatchIgnoreUnknownAttribute())
                                                 .activateSailsPointWorkaround(serviceProviderEntity.isSailsPointWorkaroundActive())
                                                 .activateMsAzureWorkaround(serviceProviderEntity.isMsAzureFilterWorkaroundActive())
                                                 .activateMsAzureValueSubAttributeWorkaround(serviceProviderEntity.isMsAzureValueSubAttributeWorkaroundActive())
                                                 .msAzureComplexSimpleValueWorkaroundActive(serviceProviderEntity.isMsAzureComplexSimpleValueWorkaroundActive())
                                                 .patchReturnResources(serviceProviderEntity.isPatchReturnResources())
                                                 .build();
    // Returns the entity as well because the caller needs its handler settings (user storage
    // provider, table list strategy, client access), which the library object does not hold.
    return Pair.of(serviceProviderEntity, ServiceProvider.builder()
                  .authenticationSchemes(getAuthenticationSchemes())
                  .filterConfig(FilterConfig.builder()
                                           .supported(serviceProviderEntity.isFilterSupported())
                                           .maxResults(serviceProviderEntity.getFilterMaxResults())
                                           .build())
                  .sortConfig(SortConfig.builder().supported(serviceProviderEntity.isSortSupported()).build())
                  .patchConfig(patchConfig)
                  .eTagConfig(ETagConfig.builder().supported(serviceProviderEntity.isEtagSupported()).build())
                  .changePasswordConfig(ChangePasswordConfig.builder()
                                                            .supported(serviceProviderEntity.isChangePasswordSupported())
                                                            .build())
                  .bulkConfig(BulkConfig.builder()
                                        .supported(serviceProviderEntity.isBulkSupported())
                                        .maxOperations(serviceProviderEntity.getBulkMaxOperations())
                                        .maxPayloadSize(serviceProviderEntity.getBulkMaxPayloadSize())
                                        .supportBulkGet(serviceProviderEntity.isSupportBulkGet())
                                        .returnResourcesEnabled(serviceProviderEntity.isBulkReturnResourcesEnabled())
                                        .returnResourcesByDefault(serviceProviderEntity.isBulkReturnResourcesByDefault())
                                        .build())
                  .caseInsensitiveValidation(serviceProviderEntity.isValidateAttributesCaseInsensitive())
                  .useDefaultValuesOnRequest(serviceProviderEntity.isUseDefaultValuesOnRequest())
                  .useDefaultValuesOnResponse(serviceProviderEntity.isUseDefaultValuesOnResponse())
                  .ignoreRequiredAttributesOnResponse(serviceProviderEntity.isIgnoreRequiredAttributeOnResponse())
                  .ignoreRequiredExtensionsOnResponse(serviceProviderEntity.isIgnoreRequiredExtensionOnResponse())
                  .build());
  }

  /**
   * {@link AuthenticationScheme} describes for a selected ResourceHandler the used authentication scheme(s).
   *
   * @return the used authentication schemes
   */
  private List<AuthenticationScheme> getAuthenticationSchemes()
  {
    // The same single scheme is reported for every realm; nothing in the database changes it.
    final String openIdSpecUrl = "https://openid.net/specs/openid-connect-core-1_0.html";
    return Collections.singletonList(AuthenticationScheme.builder()
                                                         .name("Keycloak Access Tokens")
                                                         .description("Authentication scheme using the Access Tokens from Keycloak")
                                                         .specUri(openIdSpecUrl)
                                                         .type("Keycloak Access Token")
                                                         .build());
  }

  /**
   * Loads the definition of the 'User' resource type from the database and configures a SCIM User resource endpoint
   * with the help of a {@link UserHandler} implementation.
   *
   * @param resourceEndpoint resource endpoint to write data to
   * @param realmModel the realm we are working on
   * @param entityManager any entity manager will do, we are using the current Keycloak session's entity manager
   * @param userStorageProviderInUse whether using the Keycloak user storage provider
   * @param tableListStrategy the chosen {@link TableListStrategy}
   * @param limitClientAccess whether the access of clients is limited
   */
  private void registerUserResourceType(ResourceEndpoint resourceEndpoint,
                                        RealmModel realmModel,
                                        EntityManager entityManager,
                                        boolean userStorageProviderInUse,
                                        TableListStrategy tableListStrategy,
                                        boolean limitClientAccess)
  {
    // "User" must match the resource type name stored in the database; otherwise the query finds
    // nothing and the type is never registered.
    registerResourceType(resourceEndpoint, realmModel, entityManager, "User",
                         new UserHandler(userStorageProviderInUse, tableListStrategy, limitClientAccess));
  }

  /**
   * Loads the definition of the 'Group' resource type from the database and configures a SCIM Group resource endpoint
   * with the help of a {@link GroupHandler} implementation.
   *
   * @param resourceEndpoint resource endpoint to write data to
   * @param realmModel the realm we are working on
   * @param entityManager any entity manager will do, we are using the current Keycloak session's entity manager
   * @param userStorageProviderInUse whether using the Keycloak user storage provider
   * @param tableListStrategy the chosen {@link TableListStrategy}
   * @param limitClientAccess whether the access of clients is limited
   */
  private void registerGroupResourceType(ResourceEndpoint resourceEndpoint,
                                         RealmModel realmModel,
                                         EntityManager entityManager,
                                         boolean userStorageProviderInUse,
                                         TableListStrategy tableListStrategy,
                                         boolean limitClientAccess)
  {
    // "Group" must match the resource type name stored in the database.
    registerResourceType(resourceEndpoint, realmModel, entityManager, "Group",
                         new GroupHandler(userStorageProviderInUse, tableListStrategy, limitClientAccess));
  }

  /**
   * Loads the definition of the 'RealmRoles' resource type from the database and configures the resource endpoint
   * with the help of a {@link RealmRolesHandler} implementation.
   *
   * @param resourceEndpoint resource endpoint to write data to
   * @param realmModel the realm we are working on
   * @param entityManager any entity manager will do, we are using the current Keycloak session's entity manager
   * @param userStorageProviderInUse whether using the Keycloak user storage provider
   * @param tableListStrategy the chosen {@link TableListStrategy}
   */
  private void registerRolesResourceType(ResourceEndpoint resourceEndpoint,
                                         RealmModel realmModel,
                                         EntityManager entityManager,
                                         boolean userStorageProviderInUse,
                                         TableListStrategy tableListStrategy)
  {
    // "RealmRoles" must match the resource type name stored in the database.
    registerResourceType(resourceEndpoint, realmModel, entityManager, "RealmRoles",
                         new RealmRolesHandler(userStorageProviderInUse, tableListStrategy));
  }

  /**
   * Loads the definition of the specified resource type from the database and configures the SCIM resource endpoint
   * with the help of the passed (Keycloak) resource handler implementation.
   *
   * @param resourceEndpoint resource endpoint to write data to
   * @param realmModel the realm we are working on
   * @param entityManager any entity manager will do, we are using the current Keycloak session's entity manager
   * @param resourceTypeName the name of the resource type as defined in the database
   * @param resourceHandler a concrete resource handler to configure the endpoint with
   */
  private void registerResourceType(ResourceEndpoint resourceEndpoint,
                                    RealmModel realmModel,
                                    EntityManager entityManager,
                                    String resourceTypeName,
                                    ResourceHandler resourceHandler)
  {
    // Returns one row per schema mapping of the named resource type in this realm: the main schema
    // and every extension.
    String jpql = "select SRTM from ScimServiceProviderEntity SP "
                  + "inner join ScimResourceTypeEntity RT on SP.id = RT.serviceProviderId "
                  + "inner join ScimResourceTypeSchemaMapping SRTM on RT.id = SRTM.resourceType.id "
                  + "where SP.realmId = :realmId " + "  and SRTM.resourceType.name = :resourceTypeName";
    TypedQuery<ScimResourceTypeSchemaMapping> query = entityManager.createQuery(jpql,
                                                                                ScimResourceTypeSchemaMapping.class)
                                                                   .setParameter("realmId", realmModel.getId())
                                                                   .setParameter("resourceTypeName",
                                                                                 resourceTypeName);

    // group schema mappings by resource type; the main schema of the endpoint is the mapping that is not an
    // extension, all other mappings are extension schemas
    Map<ScimResourceTypeEntity, List<ScimResourceTypeSchemaMapping>> resourceTypeSchemaMappings = query.getResultStream()
                                                                                                       .collect(Collectors.groupingBy(ScimResourceTypeSchemaMapping::getResourceType));
    // Only checked when the JVM runs with assertions on. With no mappings the loop below does
    // nothing and the type is not registered.
    assert resourceTypeSchemaMappings.size() == 1;

    for (ScimResourceTypeEntity resourceTypeEntity : resourceTypeSchemaMappings.keySet())
    {
      List<ScimResourceTypeSchemaMapping> mappings = resourceTypeSchemaMappings.get(resourceTypeEntity);

      // Each resource type must have one non-extension mapping; without one, get() throws
      // NoSuchElementException.
      ScimResourceTypeSchemaMapping mainSchemaEntity = mappings.stream()
                                                               .filter(m -> !m.isExtension())
                                                               .findAny()
                                                               .get();
      Pair<Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>>, JsonNode> mainSchemaJsonPair = this.toSchemaJson(mainSchemaEntity.getSchema(),
                                                                                                                             entityManager);
      // Removing the main mapping leaves only extensions in the list, which the resource type JSON
      // and the extension schemas below rely on.
      mappings.remove(mainSchemaEntity);
      JsonNode resourceTypeJson = this.toResourceTypeJson(resourceTypeEntity, mainSchemaEntity.getSchema(), mappings);

      List<Pair<Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>>, JsonNode>> extensionSchemaJsonListPairs = mappings.stream()
                                                                                                                                  .map(mapping -> this.toSchemaJson(mapping.getSchema(),
                                                                                                                                                                    entityManager))
                                                                                                                                  .toList();

      List<JsonNode> extensionNodeList = extensionSchemaJsonListPairs.stream().map(Pair::getRight).toList();
      // Registration must happen before the attributes are added, because the Schema objects that
      // receive them come from the registered ResourceType.
      ResourceType resourceType = resourceEndpoint.registerEndpoint(new EndpointDefinition(resourceTypeJson,
                                                                                           mainSchemaJsonPair.getRight(),
                                                                                           extensionNodeList,
                                                                                           resourceHandler));

      Schema mainSchema = resourceType.getMainSchema();
      // Adds the extra attributes from the left side of the schema pair to the parsed main schema.
      addAdditionalSchemaAttributes(mainSchemaJsonPair.getLeft(), mainSchema);

      List<Schema> schemaExtensions = resourceType.getAllSchemaExtensions();
      for (Schema schemaExtension : schemaExtensions)
      {
        // Extension JSON and parsed extensions are matched by name; a parsed extension with no
        // matching JSON makes orElseThrow fail the whole endpoint build.
        Pair<Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>>, JsonNode> attributeNodePair = extensionSchemaJsonListPairs.stream()
                                                                                                                                         .filter(ext -> ext.getRight()
                                                                                                                                                           .get("name")
                                                                                                                                                           .textValue()
                                                                                                                                                           .equals(schemaExtension.getName()
                                                                                                                                                                                  .orElse(null)))
                                                                                                                                         .findAny()
                                                                                                                                         .orElseThrow();
        addAdditionalSchemaAttributes(attributeNodePair.getLeft(), schemaExtension);
      }

      // some resources may require post-processing for their attributes, this is done after adding all
      // additional attributes
      if (resourceHandler instanceof PostConfigurer postConfigurer)
      {
        // Runs once per resource type, after all extra attributes of the main and extension
        // schemas are in place.
        postConfigurer.postConfigure();
      }
    }
  }

  /**
   * Private so that getInstance stays the only way to get an instance.
   */
  private DatabaseResourceEndpointProvider()
  {}
}
