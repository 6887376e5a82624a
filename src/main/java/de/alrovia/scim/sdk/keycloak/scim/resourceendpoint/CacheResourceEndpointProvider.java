package de.alrovia.scim.sdk.keycloak.scim.resourceendpoint;

import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;

import java.util.HashMap;
import java.util.Map;

import org.infinispan.Cache;
import org.keycloak.connections.infinispan.InfinispanConnectionProvider;
import org.keycloak.models.KeycloakSession;

/**
 * {@link ResourceEndpointProvider} implementation that stores the {@link ResourceEndpoint} in a Keycloak/Infinispan
 * cache.
 */
final class CacheResourceEndpointProvider implements ResourceEndpointProvider
{

  /**
   * Name of the Keycloak/Infinispan cache to store values.
   */
  protected static final String CACHE_NAME = "work";

  /**
   * Map key used to store the current SCIM Resource Endpoint version in the cache.
   */
  protected static final String CACHE_VALUE_NAME = "scim-resource-endpoint-version";

  /**
   * Only instance; the map and version it works on are static, so every caller shares one
   * in-memory view per node.
   */
  private static final CacheResourceEndpointProvider SINGLETON = new CacheResourceEndpointProvider();

  /**
   * Per-realm cache of {@link ResourceEndpoint} definitions.
   * This map is used in combination with the {@link #CACHE_VALUE_NAME} entry in the Keycloak/Infinispan cache
   * {@link #CACHE_NAME}.
   * Only if that entry exists and matches {@link #version} can we use the contents of this cache.
   */
  private static final Map<String, ResourceEndpoint> RESOURCE_ENDPOINT_MAP = new HashMap<>();


  /**
   * Keeps the current SCIM Resource Endpoint version in a static variable. Compared to the entry in the Keycloak
   * cache, allows us to check whether the definitions have changed.
   */
  private static volatile int version = 0;


  /**
   * Returns the shared instance; the private constructor keeps it the only one.
   */
  public static CacheResourceEndpointProvider getInstance()
  {
    return SINGLETON;
  }


  /**
   * Returns the Keycloak/Infinispan cache used by this class.
   *
   * @param keycloakSession any type of Keycloak session
   * @return Keycloak/Infinispan cache to be used as a data store
   */
  public Cache getWorkCache(KeycloakSession keycloakSession)
  {
    // The work cache is shared across cluster nodes, while the map and version are local, so the
    // cache entry is what tells each node its map is stale.
    final InfinispanConnectionProvider infinispanProvider = keycloakSession.getProvider(InfinispanConnectionProvider.class);
    return infinispanProvider.getCache(CACHE_NAME);
  }


  /**
   * {@inheritDoc}
   *
   * This method attempts to read the SCIM Resource Endpoint definition from the cache, as long as the current cache
   * entry version number matches the current version number we are using in the static variable. If it doesn't,
   * we know that the endpoint has changed because a realm has changed its configuration and can read it directly
   * from the database.
   */
  @Override
  public ResourceEndpoint getResourceEndpoint(KeycloakSession keycloakSession)
  {
    ResourceEndpoint resourceEndpoint;
    int readVersion;
    synchronized (RESOURCE_ENDPOINT_MAP)
    {
      resourceEndpoint = getResourceEndpointFromCache(keycloakSession);
      readVersion = version;
    }
    if (resourceEndpoint == null)
    {
      // we first get the definition from the database and only afterwards write it to the map
      // (the call may run more than once for the same realm)
      resourceEndpoint = DatabaseResourceEndpointProvider.getInstance().getResourceEndpoint(keycloakSession);
      // Keyed by realm name, so a realm renamed after caching leaves its old entry until the next
      // version change clears the map.
      synchronized (RESOURCE_ENDPOINT_MAP)
      {
        if (readVersion == version)
        {
          RESOURCE_ENDPOINT_MAP.put(keycloakSession.getContext().getRealm().getName(), resourceEndpoint);
        }
      }
    }
    return resourceEndpoint;
  }


  /**
   * {@inheritDoc}
   *
   * This method increases the configuration version number in the cache.
   * Subsequent calls to {@link #getResourceEndpoint(KeycloakSession)} will detect that the version number has changed
   * and will re-read the definition from the database.
   */
  @Override
  public void configChange(KeycloakSession keycloakSession)
  {
    Cache cache = getWorkCache(keycloakSession);
    // Writes one more than the version in the cache, so after the change it has to differ from the
    // value every node currently holds (for example 3 becomes 4), even if this node has not yet
    // synced. Every node reads 4 and drops its map.
    Integer cacheVersion = (Integer)cache.get(CACHE_VALUE_NAME);
    cache.put(CACHE_VALUE_NAME, (cacheVersion == null ? version : cacheVersion) + 1);
  }


  /**
   * Retrieves the cached SCIM Resource Endpoint definition if the configuration version matches the
   * current version stored in memory. Otherwise, updates the in-memory version based on cache content and returns null.
   *
   * @param keycloakSession any type of Keycloak session
   * @return the cached Resource Endpoint if available and up-to-date, null otherwise
   */
  private ResourceEndpoint getResourceEndpointFromCache(KeycloakSession keycloakSession)
  {
    Cache cache = getWorkCache(keycloakSession);
    // Missing means no node has written a version yet; a value other than ours means some node
    // reported a configuration change.
    Integer cacheVersion = (Integer)cache.get(CACHE_VALUE_NAME);
    if (cacheVersion != null && cacheVersion == version)
    {
      // cache version number has not been changed, this means that no realm has configuration changes
      // and the endpoint configuration is still the one in the map
      return RESOURCE_ENDPOINT_MAP.get(keycloakSession.getContext().getRealm().getName());
    }
    else
    {
      // The first node writes 1 (0 incremented); later nodes find 1, copy it and hold the same
      // version.
      if (cacheVersion == null)
      {
        // first usage of the cache, we need to write the current version number to the cache
        cache.put(CACHE_VALUE_NAME, ++version);
      }
      else
      {
        // somebody prior to us has configured the resource endpoint, update our version number
        version = cacheVersion;
      }
      // the version has changed, so the definitions of all realms in the map are outdated
      RESOURCE_ENDPOINT_MAP.clear();
      // Null sends the caller to the database, which then refills this realm's entry in the
      // freshly cleared map.
      return null;
    }
  }

  /**
   * Private so that getInstance stays the only way to get an instance.
   */
  private CacheResourceEndpointProvider()
  {}

}
