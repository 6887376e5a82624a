package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.GROUPS_ENTITY;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;

/**
 * will filter out groups that have neither at least one of the {@link #orFilterRoleNames} nor all of the
 * {@link #andFilterRoleNames} assigned
 */
@Slf4j
public class FilterGroupByRole extends RoleFiltering<GroupModel> implements RemoteGroupFiltering
{

  /**
   * the filter of the users, which also applies to the user members of the groups
   */
  private final RemoteResourceFiltering userResourceFiltering;

  public FilterGroupByRole(ScimRemoteProviderEntity remoteProvider,
                           boolean invertFilterRule,
                           String filterRoleName,
                           RemoteResourceFiltering userResourceFiltering)
  {
    super(remoteProvider, invertFilterRule, filterRoleName);
    this.userResourceFiltering = userResourceFiltering;
  }

  @Override
  public Optional<RemoteResourceFiltering> getUserResourceFilteringExtension()
  {
    return Optional.ofNullable(userResourceFiltering);
  }

  @Override
  protected boolean doesFilterMatch_(KeycloakSession keycloakSession, RealmModel realmModel, GroupModel groupModel)
  {
    List<RoleModel> andFilterRoles = getFilterRoles(keycloakSession, realmModel, andFilterRoleNames);
    List<RoleModel> orFilterRoles = getFilterRoles(keycloakSession, realmModel, orFilterRoleNames);
    // An empty side never matches. For example, with and-roles a and b and no or-roles, a group
    // with only a fails and a group with a and b passes. With both sides empty, every group fails,
    // or passes if inverted.
    boolean hasAssigned = (!andFilterRoles.isEmpty() && andFilterRoles.stream().allMatch(groupModel::hasRole))
                          || (!orFilterRoles.isEmpty() && orFilterRoles.stream().anyMatch(groupModel::hasRole));
    log.debug("Group '{}' does match filter rule with and-roles '{}' and or-roles '{}': {}",
              groupModel.getName(),
              andFilterRoleNames,
              orFilterRoleNames,
              hasAssigned);
    return invertFilterRule ? !hasAssigned : hasAssigned;
  }

  @Override
  public String getExtendedFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    // Inversion is applied per role condition through "not in", as doesFilterMatch_ inverts the
    // combined result.
    String condition = invertFilterRule ? "not in" : "in";
    // @formatter:off
    Function<RoleModel, String> getFilterSql = filterRole -> """
                                                             %1$s.id %2$s (select distinct _GRM.group.id
                                                                           from GroupRoleMappingEntity _GRM
                                                                          where _GRM.roleId = '%3$s')
                                                             """.formatted(GROUPS_ENTITY.getIdentifier(),
                                                                           condition,
                                                                           filterRole.getId());
    // @formatter:on
    return getAndOrFilterExtension(keycloakSession, realmModel, getFilterSql);
  }
}
