package de.alrovia.scim.sdk.keycloak.helper;

import java.util.Collection;
import java.util.Optional;

import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.cache.CacheRealmProvider;
import org.keycloak.models.cache.UserCache;

/**
 * drops users and groups from keycloak's infinispan caches after they were changed directly in the database, so
 * that keycloak reads them again. The caches are invalidated when the current transaction is committed
 */
public interface InfinispanCacheHelper
{

  /**
   * drops the cached entry of the given group
   */
  default void updateInfinispanCache(KeycloakSession keycloakSession, RealmModel realmModel, GroupModel groupModel)
  {
    // If the session has no realm cache provider, nothing is invalidated. The invalidation itself
    // only takes effect at commit.
    Optional.ofNullable(keycloakSession.getProvider(CacheRealmProvider.class))
            .ifPresent(cache -> cache.registerGroupInvalidation(groupModel.getId()));
  }

  /**
   * drops the cached entry of the given user
   */
  default void updateInfinispanCache(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel)
  {
    // Eviction needs the realm and the model, not just the id.
    Optional.ofNullable(keycloakSession.getProvider(UserCache.class))
            .ifPresent(cache -> cache.evict(realmModel, userModel));
  }

  /**
   * drops the cached entries of the users with the given ids of the current realm
   */
  default void removeUsersFromInfinispanCache(KeycloakSession keycloakSession, Collection<String> userIds)
  {
    UserCache userCache = keycloakSession.getProvider(UserCache.class);
    if (userCache == null)
    {
      return;
    }
    // Uses the realm of the session context. Ids of users in another realm are not found there and
    // stay cached.
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    for ( String userId : userIds )
    {
      // Ids that the cache cannot resolve to a user are skipped.
      Optional.ofNullable(userCache.getUserById(realmModel, userId))
              .ifPresent(userModel -> userCache.evict(realmModel, userModel));
    }
  }

  /**
   * drops the cached entries of the groups with the given ids
   */
  default void removeGroupsFromInfinispanCache(KeycloakSession keycloakSession, Collection<String> groupIds)
  {
    // An empty collection registers nothing.
    Optional.ofNullable(keycloakSession.getProvider(CacheRealmProvider.class))
            .ifPresent(cache -> groupIds.forEach(cache::registerGroupInvalidation));
  }
}
