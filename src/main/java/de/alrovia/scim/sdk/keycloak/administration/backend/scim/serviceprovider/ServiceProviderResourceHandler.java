package de.alrovia.scim.sdk.keycloak.administration.backend.scim.serviceprovider;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.ConflictException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions.AccessDeniedException;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimServiceProvider;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteAuthTokenConfigEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.response.PartialListResponse;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * creates, reads, updates and deletes the SCIM service provider configuration of a realm. A realm serves SCIM only
 * while it has an enabled configuration. The caller must be authorized for the realm of the configuration.
 */
@Slf4j
public class ServiceProviderResourceHandler extends ResourceHandler<ScimServiceProvider>
  implements KeycloakBackendHandler
{

  /**
   * creates the configuration of the realm named in the resource, or of the realm of the request if none is named,
   * together with copies of the default resource types
   */
  @Override
  public ScimServiceProvider createResource(ScimServiceProvider resource, Context context)
  {
    // the realm is resolved by id when the resource carries one, by name otherwise, and falls back
    // to the realm of the request when the resource names no realm
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    RealmModel realmModel = resource.getRealm()
                                    .map(realm -> realm.getId() == null
                                      ? keycloakSession.realms().getRealmByName(realm.getName())
                                      : keycloakSession.realms().getRealm(realm.getId()))
                                    .orElseGet(() -> keycloakSession.getContext().getRealm());
    // an unknown realm id or name leaves the realm null and ends here with a bad request
    if (realmModel == null)
    {
      throw new BadRequestException("The realm of the service provider does not exist");
    }
    // authorization comes before the count, so a caller without access to the realm gets access
    // denied rather than a conflict
    authorizeUser(realmModel.getId(), context);
    String jpql = "select count(S) from ScimServiceProviderEntity S where S.realmId = :realmId";
    long existingCount = entityManager.createQuery(jpql, Long.class)
                                      .setParameter("realmId", realmModel.getId())
                                      .getSingleResult();
    // a realm has at most one configuration
    if (existingCount > 0)
    {
      throw new ConflictException(String.format("The realm '%s' has a service provider already",
                                                realmModel.getName()));
    }
    ScimServiceProviderEntity serviceProvider = new ScimServiceProviderEntity();
    // the realm id must be set before the values are copied, because the lookup of the authorized
    // clients is restricted to this realm
    serviceProvider.setRealmId(realmModel.getId());
    setValuesOfServiceProvider(serviceProvider, resource, entityManager);
    // a new configuration starts with lastModified equal to created
    serviceProvider.setCreated(Instant.now());
    serviceProvider.setLastModified(serviceProvider.getCreated());
    entityManager.persist(serviceProvider);
    // the token config and the copied resource types are keyed by the id of the configuration, so
    // they follow its persist
    saveRemoteAuthTokenConfig(serviceProvider, resource, entityManager);
    addDefaultResourceTypes(serviceProvider, entityManager);
    return toScimRepresentation(serviceProvider, entityManager);
  }

  @Override
  public ScimServiceProvider getResource(String id,
                                         List<SchemaAttribute> attributes,
                                         List<SchemaAttribute> excludedAttributes,
                                         Context context)
  {
    EntityManager entityManager = getEntityManager(getKeycloakSession(context));
    ScimServiceProviderEntity serviceProvider = findServiceProvider(id, context, entityManager);
    return toScimRepresentation(serviceProvider, entityManager);
  }

  /**
   * lists the configurations of the realms the caller is authorized for
   */
  @Override
  public PartialListResponse<ScimServiceProvider> listResources(long startIndex,
                                                                int count,
                                                                FilterNode filter,
                                                                SchemaAttribute sortBy,
                                                                SortOrder sortOrder,
                                                                List<SchemaAttribute> attributes,
                                                                List<SchemaAttribute> excludedAttributes,
                                                                Context context)
  {
    EntityManager entityManager = getEntityManager(getKeycloakSession(context));
    // the client roles of the caller are used as the realm ids it may see
    Set<String> realmIds = context.getAuthorization().getClientRoles();
    // a caller without any realm gets an empty page with zero total results and no query is run
    if (realmIds.isEmpty())
    {
      return PartialListResponse.<ScimServiceProvider> builder()
                                .resources(Collections.emptyList())
                                .totalResults(0L)
                                .build();
    }
    // the total is counted apart from the page, so it covers every matching configuration and not
    // only the returned slice
    String countJpql = "select count(S) from ScimServiceProviderEntity S where S.realmId in (:realmIds)";
    long totalResults = entityManager.createQuery(countJpql, Long.class)
                                     .setParameter("realmIds", realmIds)
                                     .getSingleResult();
    // ordering by realm name keeps the pages in the same order from one request to the next
    String jpql = "select S, R from ScimServiceProviderEntity S inner join RealmEntity R on R.id = S.realmId "
                  + "where S.realmId in (:realmIds) order by R.name";
    List<ScimServiceProvider> resources = entityManager.createQuery(jpql, Object[].class)
                                                       .setParameter("realmIds", realmIds)
                                                       .setFirstResult((int)(startIndex - 1))
                                                       .setMaxResults(count)
                                                       .getResultStream()
                                                       .map(row -> ServiceProviderToScimConverter.toScimRepresentation((RealmEntity)row[1],
                                                                                                                       (ScimServiceProviderEntity)row[0],
                                                                                                                       Collections.emptyList(),
                                                                                                                       Collections.emptyList()))
                                                       .toList();
    return PartialListResponse.<ScimServiceProvider> builder()
                              .resources(resources)
                              .totalResults(totalResults)
                              .build();
  }

  @Override
  public ScimServiceProvider updateResource(ScimServiceProvider resource, Context context)
  {
    EntityManager entityManager = getEntityManager(getKeycloakSession(context));
    // a resource without an id fails here with a NoSuchElementException. The realm of the
    // configuration is never taken from the resource on update
    ScimServiceProviderEntity serviceProvider = findServiceProvider(resource.getId().orElseThrow(),
                                                                    context,
                                                                    entityManager);
    setValuesOfServiceProvider(serviceProvider, resource, entityManager);
    serviceProvider.setLastModified(Instant.now());
    entityManager.merge(serviceProvider);
    // this runs on every update, so a request without a remote token config removes the stored one
    saveRemoteAuthTokenConfig(serviceProvider, resource, entityManager);
    return toScimRepresentation(serviceProvider, entityManager);
  }

  /**
   * deletes the configuration together with the resource types of the realm, so the realm no longer serves SCIM
   */
  @Override
  public void deleteResource(String id, Context context)
  {
    EntityManager entityManager = getEntityManager(getKeycloakSession(context));
    ScimServiceProviderEntity serviceProvider = findServiceProvider(id, context, entityManager);
    deleteServiceProvider(serviceProvider, entityManager);
  }

  /**
   * deletes the given configuration, its resource types and their schema mappings
   */
  public static void deleteServiceProvider(ScimServiceProviderEntity serviceProvider, EntityManager entityManager)
  {
    // the resource types are read into the persistence context so each one can be removed together
    // with its schema mappings
    String jpql = "select RT from ScimResourceTypeEntity RT where RT.serviceProviderId = :serviceProviderId";
    List<ScimResourceTypeEntity> resourceTypes = entityManager.createQuery(jpql, ScimResourceTypeEntity.class)
                                                              .setParameter("serviceProviderId",
                                                                            serviceProvider.getId())
                                                              .getResultList();
    for ( ScimResourceTypeEntity resourceType : resourceTypes )
    {
      // the mappings reference the resource type, so they are deleted before it. This bulk delete
      // bypasses the persistence context
      entityManager.createQuery("delete from ScimResourceTypeSchemaMapping M where M.resourceType.id = :id")
                   .setParameter("id", resourceType.getId())
                   .executeUpdate();
      entityManager.remove(resourceType);
    }
    Optional.ofNullable(entityManager.find(ScimRemoteAuthTokenConfigEntity.class, serviceProvider.getId()))
            .ifPresent(entityManager::remove);
    // the configuration is removed last, after everything that is keyed by its id
    entityManager.remove(serviceProvider);
    // flushing writes the deletes to the database within the current transaction, so any failure
    // surfaces here rather than at commit
    entityManager.flush();
  }

  /**
   * stores the configuration of a remote token issuer under the id of the service provider, where the authorization
   * of the SCIM requests looks it up. A request without it removes the stored one
   */
  private void saveRemoteAuthTokenConfig(ScimServiceProviderEntity serviceProvider,
                                         ScimServiceProvider resource,
                                         EntityManager entityManager)
  {
    ScimRemoteAuthTokenConfigEntity tokenConfig = entityManager.find(ScimRemoteAuthTokenConfigEntity.class,
                                                                     serviceProvider.getId());
    Optional<ScimServiceProvider.RemoteAuthTokenConfig> remoteConfig = resource.getRemoteAuthTokenConfig();
    if (remoteConfig.isEmpty())
    {
      Optional.ofNullable(tokenConfig).ifPresent(entityManager::remove);
      return;
    }
    // a new token config is persisted first and then filled, and the values set afterwards on the
    // managed entity still reach the database
    if (tokenConfig == null)
    {
      tokenConfig = new ScimRemoteAuthTokenConfigEntity();
      tokenConfig.setId(serviceProvider.getId());
      entityManager.persist(tokenConfig);
    }
    ScimServiceProvider.RemoteAuthTokenConfig config = remoteConfig.get();
    // each value missing from the request is stored as null and overwrites what was stored before
    tokenConfig.setIssuer(config.getIssuer().orElse(null));
    tokenConfig.setAudience(config.getAudience().orElse(null));
    tokenConfig.setJwkUrl(config.getJwkUrl().orElse(null));
    tokenConfig.setJwk(config.getJwk().orElse(null));
    tokenConfig.setPublicKey(config.getPublicKey().orElse(null));
    tokenConfig.setCertificate(config.getCertificate().orElse(null));
  }

  /**
   * @throws AccessDeniedException if the caller is not authorized for the realm
   */
  private void authorizeUser(String realmId, Context context)
  {
    // the context must be a BackendRequestContext, or this cast throws a ClassCastException
    if (!((BackendRequestContext)context).isAuthorizedToAccessRealm(realmId))
    {
      throw new AccessDeniedException();
    }
  }

  /**
   * @return the configuration with the given id if the caller is authorized for its realm
   */
  private ScimServiceProviderEntity findServiceProvider(String id, Context context, EntityManager entityManager)
  {
    ScimServiceProviderEntity serviceProvider = entityManager.find(ScimServiceProviderEntity.class, id);
    // an unknown id is reported as not found before the realm is checked
    if (serviceProvider == null)
    {
      throw new ResourceNotFoundException(String.format("Service provider with id '%s' does not exist", id));
    }
    authorizeUser(serviceProvider.getRealmId(), context);
    return serviceProvider;
  }

  /**
   * @return the scim representation with the clients and realm roles of the realm as realm infos
   */
  private ScimServiceProvider toScimRepresentation(ScimServiceProviderEntity serviceProvider,
                                                   EntityManager entityManager)
  {
    String realmId = serviceProvider.getRealmId();
    // all clients of the realm are listed so the caller can choose which to authorize
    List<ClientEntity> clients = entityManager.createQuery("select C from ClientEntity C where C.realmId = :realmId",
                                                           ClientEntity.class)
                                              .setParameter("realmId", realmId)
                                              .getResultList();
    // only realm roles are listed, client roles are excluded
    String rolesJpql = "select R from RoleEntity R where R.realmId = :realmId and R.clientRole = false";
    List<RoleEntity> roles = entityManager.createQuery(rolesJpql, RoleEntity.class)
                                          .setParameter("realmId", realmId)
                                          .getResultList();
    // non-empty client or role lists make the converter include the realm infos
    ScimServiceProvider scimServiceProvider = ServiceProviderToScimConverter.toScimRepresentation(entityManager.find(RealmEntity.class,
                                                                                                                    realmId),
                                                                                                  serviceProvider,
                                                                                                  clients,
                                                                                                  roles);
    Optional.ofNullable(entityManager.find(ScimRemoteAuthTokenConfigEntity.class, serviceProvider.getId()))
            .map(config -> new ScimServiceProvider.RemoteAuthTokenConfig(config.getIssuer(), config.getAudience(),
                                                                         config.getJwkUrl(), config.getJwk(),
                                                                         config.getPublicKey(),
                                                                         config.getCertificate()))
            .ifPresent(scimServiceProvider::setRemoteAuthTokenConfig);
    return scimServiceProvider;
  }

  /**
   * copies the values of the scim representation into the entity
   *
   * @throws BadRequestException if an authorized client does not exist in the realm
   */
  private void setValuesOfServiceProvider(ScimServiceProviderEntity serviceProvider,
                                          ScimServiceProvider scimServiceProvider,
                                          EntityManager entityManager)
  {
    serviceProvider.setEnabled(scimServiceProvider.isActive());
    serviceProvider.setUserStorageProviderInUse(scimServiceProvider.isUserStorageProviderInUse());
    // no strategy in the request means USER_ENTITY, and a name that is not a constant of the enum
    // throws an IllegalArgumentException
    serviceProvider.setTableListStrategy(scimServiceProvider.getTableListStrategy()
                                                            .map(TableListStrategy::valueOf)
                                                            .orElse(TableListStrategy.USER_ENTITY));
    serviceProvider.setValidateAttributesCaseInsensitive(scimServiceProvider.isCaseInsensitiveValidation());
    serviceProvider.setUseDefaultValuesOnRequest(scimServiceProvider.isUseDefaultValuesOnRequest());
    serviceProvider.setUseDefaultValuesOnResponse(scimServiceProvider.isUseDefaultValuesOnResponse());
    serviceProvider.setUseOrganizations(scimServiceProvider.isUseOrganizations());
    serviceProvider.setIgnoreRequiredAttributeOnResponse(scimServiceProvider.isIgnoreRequiredAttributeOnResponse());
    serviceProvider.setIgnoreRequiredExtensionOnResponse(scimServiceProvider.isIgnoreRequiredExtensionOnResponse());
    serviceProvider.setLimitClientAccess(scimServiceProvider.isLimitClientAccess());

    // the nested filter, sort, patch, change password, etag and bulk configs are read without null
    // checks, so the resource must carry all of them
    serviceProvider.setFilterSupported(scimServiceProvider.getFilterConfig().isSupported());
    serviceProvider.setFilterMaxResults(scimServiceProvider.getFilterConfig().getMaxResults());
    serviceProvider.setSortSupported(scimServiceProvider.getSortConfig().isSupported());
    serviceProvider.setPatchSupported(scimServiceProvider.getPatchConfig().isSupported());
    serviceProvider.setPatchIgnoreUnknownAttribute(scimServiceProvider.getPatchConfig().isIgnoreUnknownAttributes());
    serviceProvider.setSailsPointWorkaroundActive(scimServiceProvider.getPatchConfig().isSailsPointWorkaroundActive());
    serviceProvider.setMsAzureFilterWorkaroundActive(scimServiceProvider.getPatchConfig()
                                                                        .isMsAzureFilterWorkaroundActive());
    serviceProvider.setMsAzureValueSubAttributeWorkaroundActive(scimServiceProvider.getPatchConfig()
                                                                                   .isMsAzureValueSubAttributeWorkaroundActive());
    serviceProvider.setMsAzureComplexSimpleValueWorkaroundActive(scimServiceProvider.getPatchConfig()
                                                                                    .isMsAzureComplexSimpleValueWorkaroundActive());
    serviceProvider.setPatchReturnResources(scimServiceProvider.getPatchConfig().isPatchReturnResources());
    serviceProvider.setChangePasswordSupported(scimServiceProvider.getChangePasswordConfig().isSupported());
    serviceProvider.setEtagSupported(scimServiceProvider.getETagConfig().isSupported());
    serviceProvider.setBulkSupported(scimServiceProvider.getBulkConfig().isSupported());
    serviceProvider.setBulkMaxOperations(scimServiceProvider.getBulkConfig().getMaxOperations());
    serviceProvider.setBulkMaxPayloadSize(scimServiceProvider.getBulkConfig().getMaxPayloadSize());
    serviceProvider.setSupportBulkGet(scimServiceProvider.getBulkConfig().isSupportBulkGet());
    serviceProvider.setBulkReturnResourcesEnabled(scimServiceProvider.getBulkConfig().isReturnResourcesEnabled());
    serviceProvider.setBulkReturnResourcesByDefault(scimServiceProvider.getBulkConfig().isReturnResourcesByDefault());

    List<String> clientIds = scimServiceProvider.getAuthorizedClients()
                                                .stream()
                                                .map(ScimServiceProvider.AuthorizedClient::getClientId)
                                                .toList();
    // with no client ids the query is skipped and the configuration ends up with no authorized
    // clients
    List<ClientEntity> authorizedClients = Collections.emptyList();
    if (!clientIds.isEmpty())
    {
      // clients are matched by their clientId and only within the realm of this configuration
      String jpql = "select C from ClientEntity C where C.realmId = :realmId and C.clientId in (:clientIds)";
      authorizedClients = entityManager.createQuery(jpql, ClientEntity.class)
                                       .setParameter("realmId", serviceProvider.getRealmId())
                                       .setParameter("clientIds", clientIds)
                                       .getResultList();
    }
    // every requested client id must match exactly one client. With ids a and b where only a
    // exists, 1 differs from 2 and the request fails. A client id given twice also fails, since a
    // and a return 1 result for 2 ids
    if (authorizedClients.size() != clientIds.size())
    {
      throw new BadRequestException(String.format("Some of the authorized clients %s do not exist", clientIds),
                                    "invalidValue");
    }
    // the list replaces the previous authorized clients as a whole
    serviceProvider.setAuthorizedClients(authorizedClients);
  }

  /**
   * gives the new configuration a copy of each default resource type with its schema mappings
   */
  private void addDefaultResourceTypes(ScimServiceProviderEntity serviceProvider, EntityManager entityManager)
  {
    // the copy starts from the mappings, so a default resource type without any schema mapping is
    // not copied
    String jpql = "select M from ScimResourceTypeSchemaMapping M where M.resourceType.isDefault = true";
    List<ScimResourceTypeSchemaMapping> defaultMappings = entityManager.createQuery(jpql,
                                                                                   ScimResourceTypeSchemaMapping.class)
                                                                       .getResultList();
    defaultMappings.stream()
                   .map(ScimResourceTypeSchemaMapping::getResourceType)
                   .distinct()
                   .forEach(defaultResourceType -> {
                     // the copy is bound to the new configuration by its id, and the default type
                     // itself stays untouched
                     ScimResourceTypeEntity resourceType = new ScimResourceTypeEntity(defaultResourceType,
                                                                                      serviceProvider.getId());
                     entityManager.persist(resourceType);
                     defaultMappings.stream()
                                    .filter(mapping -> mapping.getResourceType() == defaultResourceType)
                                    .forEach(mapping -> entityManager.persist(new ScimResourceTypeSchemaMapping(mapping,
                                                                                                                resourceType)));
                   });
  }
}
