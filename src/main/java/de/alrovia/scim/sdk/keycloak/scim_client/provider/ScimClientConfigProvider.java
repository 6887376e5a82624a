package de.alrovia.scim.sdk.keycloak.scim_client.provider;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderFilteringEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.resourceendpoint.ResourceTypeParser;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFilteringFactory;

import jakarta.persistence.EntityManager;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.AbstractKeycloakTransaction;
import org.keycloak.models.KeycloakSession;
import org.keycloak.utils.KeycloakSessionUtil;

/**
 * loads the configurations of the enabled remote SCIM providers of a realm and keeps them until the configuration of
 * the realm changes
 */
public final class ScimClientConfigProvider implements ResourceTypeParser
{

  /**
   * the single instance of this class
   */
  private static final ScimClientConfigProvider INSTANCE = new ScimClientConfigProvider();

  /**
   * the loaded configurations by realm id
   */
  private static final Map<String, List<ScimClientProviderConfig>> CONFIGS_BY_REALM = new ConcurrentHashMap<>();

  private ScimClientConfigProvider()
  {}

  public static ScimClientConfigProvider getProvider()
  {
    return INSTANCE;
  }

  /**
   * the configuration of the realm has changed, so it is loaded again when it is needed next. A configuration that
   * another session loads before the change has been committed is removed again once the current transaction ends
   */
  public static void configChanged(String realmId)
  {
    CONFIGS_BY_REALM.remove(realmId);
    Optional.ofNullable(KeycloakSessionUtil.getKeycloakSession())
            .ifPresent(keycloakSession -> keycloakSession.getTransactionManager()
                                                         .enlistAfterCompletion(new AbstractKeycloakTransaction()
                                                         {

                                                           @Override
                                                           protected void commitImpl()
                                                           {
                                                             CONFIGS_BY_REALM.remove(realmId);
                                                           }

                                                           @Override
                                                           protected void rollbackImpl()
                                                           {
                                                             CONFIGS_BY_REALM.remove(realmId);
                                                           }
                                                         }));
  }

  /**
   * removes the configuration of the realm
   */
  public static void removeConfig(String realmId)
  {
    configChanged(realmId);
  }

  /**
   * @return the configurations of the enabled remote providers that are assigned to the realm
   */
  public List<ScimClientProviderConfig> getScimClientConfigList(KeycloakSession keycloakSession, String realmId)
  {
    return CONFIGS_BY_REALM.computeIfAbsent(realmId, id -> loadScimClientConfigList(keycloakSession, id));
  }

  /**
   * @return true if any remote provider of the realm has an enabled resource type for the given resources
   */
  public boolean isAnyScimClientConfigActive(KeycloakSession keycloakSession,
                                             String realmId,
                                             ResourceAssignment resourceAssignment)
  {
    return getScimClientConfigList(keycloakSession, realmId).stream()
                                                             .anyMatch(config -> config.isConfigActive(resourceAssignment));
  }

  private List<ScimClientProviderConfig> loadScimClientConfigList(KeycloakSession keycloakSession, String realmId)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    String jpql = """
                  select RP from ScimRemoteProviderEntity RP
                   where RP.realmMapping.id = :realmId
                     and RP.enabled = true
                  """;
    return entityManager.createQuery(jpql, ScimRemoteProviderEntity.class)
                        .setParameter("realmId", realmId)
                        .getResultStream()
                        .map(remoteProvider -> toScimClientConfig(entityManager, remoteProvider))
                        .toList();
  }

  /**
   * builds the configuration from the user and group resource types of the remote provider and its filters
   */
  private ScimClientProviderConfig toScimClientConfig(EntityManager entityManager,
                                                      ScimRemoteProviderEntity remoteProvider)
  {
    Map<ResourceAssignment, ScimRemoteProviderFilteringEntity> filteringEntities = Optional.ofNullable(remoteProvider.getRemoteResourceFilterings())
                                                                                          .orElseGet(List::of)
                                                                                          .stream()
                                                                                          .collect(Collectors.toMap(ScimRemoteProviderFilteringEntity::getResourceAssignment,
                                                                                                                    filtering -> filtering,
                                                                                                                    (first, second) -> first));
    Map<ResourceAssignment, RemoteResourceFiltering> filterings = RemoteResourceFilteringFactory.buildFilteringMap(remoteProvider,
                                                                                                                  filteringEntities);
    String jpql = """
                  select RT from ScimResourceTypeEntity RT
                   where RT.scimRemoteProviderId = :remoteProviderId
                     and RT.resourceAssignment in (:resourceAssignments)
                  """;
    Map<ResourceAssignment, ResourceTypeWithCustomMappings> resourceTypeMappings = new EnumMap<>(ResourceAssignment.class);
    entityManager.createQuery(jpql, ScimResourceTypeEntity.class)
                 .setParameter("remoteProviderId", remoteProvider.getId())
                 .setParameter("resourceAssignments", List.of(ResourceAssignment.USERS, ResourceAssignment.GROUPS))
                 .getResultList()
                 .forEach(resourceTypeEntity -> {
                   ResourceAssignment resourceAssignment = resourceTypeEntity.getResourceAssignment();
                   resourceTypeMappings.put(resourceAssignment,
                                            new ResourceTypeWithCustomMappings(getResourceType(entityManager,
                                                                                               remoteProvider,
                                                                                               resourceTypeEntity),
                                                                               resourceAssignment,
                                                                               filterings.get(resourceAssignment)));
                 });
    return new ScimClientProviderConfig(remoteProvider, resourceTypeMappings);
  }
}
