/*
 * Filters users by realm roles, grouped into and-roles that must all be held and or-roles of which
 * one is enough. doesFilterMatch_ resolves both name sets to RoleModels and tests the loaded user,
 * inverting the result when the rule is inverted. getExtendedFilteringSql instead builds one JPQL
 * membership condition per role, for the user or federated-user role mapping table.
 * getAndOrFilterExtension from the parent combines those conditions.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.FED_USER_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.FED_USER_ROLE_MAPPING_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.USER_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.USER_ROLE_MAPPING_ENTITY;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import java.util.List;
import java.util.function.Function;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;

import lombok.extern.slf4j.Slf4j;

/**
 * will filter out resources from a {@link UserModel} query that either have at least one of the
 * {@link #orFilterRoleNames} assigned OR all of the {@link #andFilterRoleNames}
 */
@Slf4j
public class FilterUserByRole extends RoleFiltering<UserModel>
{

  /**
   * The filter role name is handed to the parent, which fills andFilterRoleNames and
   * orFilterRoleNames from it.
   */
  public FilterUserByRole(ScimRemoteProviderEntity remoteProvider, boolean invertFilterRule, String filterRoleName)
  {
    super(remoteProvider, invertFilterRule, filterRoleName);
  }

  @Override
  public boolean doesFilterMatch_(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel)
  {
    // Both lists are resolved anew on each call, so the result follows the roles as they exist in
    // the realm at that moment.
    List<RoleModel> andFilterRoles = getFilterRoles(keycloakSession, realmModel, andFilterRoleNames);
    List<RoleModel> orFilterRoles = getFilterRoles(keycloakSession, realmModel, orFilterRoleNames);
    // An empty and-list counts as no match rather than a vacuous true, since allMatch on an empty
    // stream would return true.
    var matchesAndFilterRoles = !andFilterRoles.isEmpty()
                                && andFilterRoles.stream().allMatch(userModel::hasRole);
    var matchesOrFilterRoles = !orFilterRoles.isEmpty()
                               && orFilterRoles.stream().anyMatch(userModel::hasRole);
    // For example, with and-roles {a, b} and or-roles {c}, a user holding only a matches only if
    // they also hold c. A user holding a and b matches either way.
    var hasAssigned = matchesAndFilterRoles || matchesOrFilterRoles;
    if (hasAssigned)
    {
      // When both groups match, only the and-roles message is logged.
      if (matchesAndFilterRoles && log.isDebugEnabled())
      {
        log.debug("User '{}' has all of the following filter-roles '{}' assigned",
                  userModel.getUsername(),
                  andFilterRoleNames);
      }
      else if (matchesOrFilterRoles && log.isDebugEnabled())
      {
        log.debug("User '{}' has at least one of the following filter-roles '{}' assigned",
                  userModel.getUsername(),
                  orFilterRoleNames);
      }
    }
    else
    {
      log.debug("User '{}' does not match filter rule with and-roles '{}' and or-roles '{}'",
                userModel.getUsername(),
                andFilterRoleNames,
                orFilterRoleNames);
    }

    // Inversion is applied after logging, so the log always shows the raw match before inversion.
    if (invertFilterRule)
    {
      return !hasAssigned;
    }
    else
    {
      return hasAssigned;
    }
  }

  @Override
  public String getExtendedFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    // Any strategy other than USER_ENTITY, including null, uses the federated role mapping table.
    if (TableListStrategy.USER_ENTITY.equals(remoteProvider.getTableListStrategy()))
    {
      return getUserEntityFilteringSql(keycloakSession, realmModel);
    }
    else
    {
      return getFederatedUserEntityFilteringSql(keycloakSession, realmModel);
    }
  }

  private String getUserEntityFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    String userEntityIdentifier = USER_ENTITY.getIdentifier();
    String roleMappingIdentifier = "_" + USER_ROLE_MAPPING_ENTITY.getIdentifier();

    // Yields one condition per role with no leading "and". Joining the conditions is left to
    // getAndOrFilterExtension. When inverted, each role becomes its own "not in" test.
    Function<RoleModel, String> getFilterSql = filterRole -> {
      // @formatter:off
      if (invertFilterRule)
      {
        return """
               %1$s.id not in (select distinct %2$s.user.id
                               from UserRoleMappingEntity %2$s
                              where %2$s.roleId = '%3$s')
              """.formatted(userEntityIdentifier, roleMappingIdentifier, filterRole.getId());
      }
      else
      {
        // For role id "r1" this renders "<user>.id in (select distinct ... where <mapping>.roleId
        // = 'r1')".
        return """
               %1$s.id in (select distinct %2$s.user.id
                           from UserRoleMappingEntity %2$s
                          where %2$s.roleId = '%3$s')
              """.formatted(userEntityIdentifier, roleMappingIdentifier, filterRole.getId());
      }
      // @formatter:on
    };
    return getAndOrFilterExtension(keycloakSession, realmModel, getFilterSql);
  }

  private String getFederatedUserEntityFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    String fedUserIdentifier = FED_USER_ENTITY.getIdentifier();
    String fedUserRoleMappingIdentifier = "_" + FED_USER_ROLE_MAPPING_ENTITY.getIdentifier();
    // The federated mapping entity exposes userId directly, so the subquery selects that field
    // instead of a user relation.
    Function<RoleModel, String> getFilterSql = filterRole -> {
      // @formatter:off
      if (invertFilterRule)
      {
        return """
               %1$s.id not in (select distinct %2$s.userId
                               from FederatedUserRoleMappingEntity %2$s
                              where %2$s.roleId = '%3$s')
              """.formatted(fedUserIdentifier, fedUserRoleMappingIdentifier, filterRole.getId());
      }
      else
      {
        return """
               %1$s.id in (select distinct %2$s.userId
                           from FederatedUserRoleMappingEntity %2$s
                          where %2$s.roleId = '%3$s')
              """.formatted(fedUserIdentifier, fedUserRoleMappingIdentifier, filterRole.getId());
      }
      // @formatter:on
    };
    // The combined fragment comes from the parent, built from the same and/or role sets used by
    // doesFilterMatch_.
    return getAndOrFilterExtension(keycloakSession, realmModel, getFilterSql);
  }
}
