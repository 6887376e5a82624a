package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleMapperModel;
import org.keycloak.models.RoleModel;

/**
 * common filtering class for filter mechanics around roles
 */
public abstract class RoleFiltering<T> extends RemoteResourceFiltering<T>
{

  /**
   * the ( AND ) role filters
   */
  protected final Set<String> andFilterRoleNames;

  /**
   * the ( OR ) role filters
   */
  protected final Set<String> orFilterRoleNames;

  /**
   * the filter role names
   */
  protected final String filterRoleName;

  /**
   * @param invertFilterRule true if a role match should lead to a removal and a role no-match should lead to an addition of
   *          the resource
   */
  public RoleFiltering(ScimRemoteProviderEntity remoteProvider, boolean invertFilterRule, String filterRoleName)
  {
    super(remoteProvider, invertFilterRule);
    this.filterRoleName = filterRoleName;
    // The single configured value is split once here into the AND and OR role name sets used by
    // all filter methods.
    Pair<Set<String>, Set<String>> splittedRules = splitRuleValue(filterRoleName);
    this.andFilterRoleNames = splittedRules.getLeft();
    this.orFilterRoleNames = splittedRules.getRight();
  }

  protected List<RoleModel> getFilterRoles(KeycloakSession keycloakSession, RealmModel realmModel,
                                           Set<String> filterRoleNames)
  {
    // An empty set skips the realm lookup entirely.
    if (filterRoleNames.isEmpty())
    {
      return Collections.emptyList();
    }
    // A name with no matching realm role is dropped from the returned list.
    return filterRoleNames.stream()
                          .map(r -> keycloakSession.roles().getRealmRole(realmModel, r))
                          .filter(Objects::nonNull)
                          .toList();
  }

  /* ********************************************************************************** */
  /* Filter methods to filter keycloak roles */
  /* ********************************************************************************** */
  /**
   * determine if the given user must be updated to the target system
   * 
   * @param roleMapperModel the user or group that has received a new role
   */
  @Override
  public boolean shouldBeUpdatedAfterRoleGrant(KeycloakSession keycloakSession,
                                               RoleMapperModel roleMapperModel,
                                               RoleModel role)
  {
    boolean shouldBeUpdated = false;
    // With no AND roles the result starts as false and is decided only by the OR check below.
    if (!andFilterRoleNames.isEmpty())
    {
      shouldBeUpdated = getFilterRoles(keycloakSession, keycloakSession.getContext().getRealm(), andFilterRoleNames).stream()
                                                                                                                    .allMatch(roleMapperModel::hasRole);
    }

    // If OR roles exist, their result replaces the AND result instead of being combined with it.
    shouldBeUpdated = isOrExpressionMatching(keycloakSession, roleMapperModel, role, shouldBeUpdated);

    // The invert flag flips the final decision, so a match removes the resource and a no-match
    // adds it.
    return invertFilterRule ? !shouldBeUpdated : shouldBeUpdated;
  }

  /**
   * determine if the given user must be deleted from the target system
   * 
   * @param roleMapperModel the user or group that has lost a role
   */
  @Override
  public boolean shouldBeDeletedAfterRoleRemove(KeycloakSession keycloakSession,
                                                RoleMapperModel roleMapperModel,
                                                RoleModel role)
  {
    boolean shouldBeDeleted = false;
    // Only the removed role's name is compared, so losing any one AND role counts as a match
    // without a realm lookup.
    if (!andFilterRoleNames.isEmpty())
    {
      // single match is enough here
      shouldBeDeleted = andFilterRoleNames.stream().anyMatch(role.getName()::equals);
    }
    shouldBeDeleted = isOrExpressionMatching(keycloakSession, roleMapperModel, role, shouldBeDeleted);

    return invertFilterRule ? !shouldBeDeleted : shouldBeDeleted;
  }

  /**
   * test if the or expression matches the resource
   */
  protected boolean isOrExpressionMatching(KeycloakSession keycloakSession,
                                           RoleMapperModel userModel,
                                           RoleModel role,
                                           boolean shouldBeUpdated)
  {
    if (!orFilterRoleNames.isEmpty())
    {
      // With one OR role, the decision depends only on whether the changed role is that role.
      if (orFilterRoleNames.size() == 1)
      {
        // single match is enough here
        shouldBeUpdated = orFilterRoleNames.stream().anyMatch(role.getName()::equals);
      }
      else
      {
        // only remove the removed role from the filtering list and check if the
        // user still owns one of the filter roles
        Set<String> filterGroupNames = new HashSet<>(orFilterRoleNames);
        // The changed role is taken out of a copy so the configured set stays intact; for example,
        // with OR roles a, b, c and role b removed, only a and c are checked.
        boolean isFilterRole = filterGroupNames.remove(role.getName());

        // if one role leads to the update then all roles would lead to the update
        shouldBeUpdated = isFilterRole
                          && getFilterRoles(keycloakSession, keycloakSession.getContext().getRealm(), filterGroupNames).stream()
                                                                                                                     .noneMatch(userModel::hasRole);
      }
    }
    return shouldBeUpdated;
  }

  /**
   * builds the filter extension by joining the role conditions with "and" and "or"
   *
   * @param getFilterSql the function to build the condition for a single role
   */
  protected String getAndOrFilterExtension(KeycloakSession keycloakSession,
                                           RealmModel realmModel,
                                           Function<RoleModel, String> getFilterSql)
  {
    // Each AND role contributes one condition joined with " and "; an empty set yields an empty
    // string.
    String andConditions = getFilterRoles(keycloakSession, realmModel, andFilterRoleNames).stream()
                                                                                         .map(getFilterSql)
                                                                                         .collect(Collectors.joining(" and "));

    String orConditions = getFilterRoles(keycloakSession, realmModel, orFilterRoleNames).stream()
                                                                                        .map(getFilterSql)
                                                                                        .collect(Collectors.joining(" or "));
    // Both parts go to concatExpressions, which receives an empty string for an unconfigured set.
    return concatExpressions(andConditions, orConditions);
  }
}
