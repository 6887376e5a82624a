package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.FED_USER_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.FED_USER_GROUPS_MEMBERSHIP;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.USER_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.USER_GROUPS_MEMBERSHIP;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * will filter out users that are not a direct member of the filter group. The group is given by its path, for a top
 * level group this is its name
 */
@Slf4j
public class FilterUserByGroup extends RemoteResourceFiltering<UserModel>
{

  /**
   * the path of the group to filter for
   */
  private final String filterGroupPath;

  public FilterUserByGroup(ScimRemoteProviderEntity remoteProvider, boolean invertFilterRule, String filterGroupPath)
  {
    super(remoteProvider, invertFilterRule);
    this.filterGroupPath = filterGroupPath;
  }

  /**
   * @return the filter group or an empty optional if the realm has no group with the configured path
   */
  protected Optional<GroupModel> getFilterGroup(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    // Empty if the realm has no group at this path.
    return Optional.ofNullable(KeycloakModelUtils.findGroupByPath(keycloakSession, realmModel, filterGroupPath));
  }

  @Override
  protected boolean doesFilterMatch_(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel)
  {
    // Only direct memberships are compared, by group id. A missing filter group makes the result
    // false, or true if inverted.
    boolean isMember = getFilterGroup(keycloakSession, realmModel).map(GroupModel::getId)
                                                                  .map(groupId -> userModel.getGroupsStream()
                                                                                           .map(GroupModel::getId)
                                                                                           .anyMatch(groupId::equals))
                                                                  .orElse(false);
    log.debug("User '{}' is member of filter-group '{}': {}", userModel.getUsername(), filterGroupPath, isMember);
    return invertFilterRule ? !isMember : isMember;
  }

  /**
   * determine if the given user must be deleted from the target system when he leaves the given group. The user is
   * still a member of the group when this method is called
   */
  public boolean shouldBeDeletedAfterGroupRemove(KeycloakSession keycloakSession, UserModel userModel, GroupModel group)
  {
    // The realm comes from the session context. Only a non-inverted filter drops the user on
    // leaving the filter group. With an inverted filter, leaving makes the user match.
    boolean isFilterGroup = getFilterGroup(keycloakSession, keycloakSession.getContext().getRealm()).map(GroupModel::getId)
                                                                                                    .map(group.getId()::equals)
                                                                                                    .orElse(false);
    return isFilterGroup && !invertFilterRule;
  }

  @Override
  public String getExtendedFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    // the id of a group that does not exist matches no membership
    String filterGroupId = getFilterGroup(keycloakSession, realmModel).map(GroupModel::getId).orElse("");
    // "not in" applies inversion inside the query, in line with doesFilterMatch_.
    String condition = invertFilterRule ? "not in" : "in";
    // @formatter:off
    if (TableListStrategy.USER_ENTITY.equals(remoteProvider.getTableListStrategy()))
    {
      // Starts with "and" so it can be appended to an existing where clause.
      return """
               and %1$s.id %2$s (select distinct %3$s.user.id
                                 from UserGroupMembershipEntity %3$s
                                where %3$s.groupId = '%4$s')
             """.formatted(USER_ENTITY.getIdentifier(), condition, "_" + USER_GROUPS_MEMBERSHIP.getIdentifier(),
                           filterGroupId);
    }
    return """
             and %1$s.id %2$s (select distinct %3$s.userId
                               from FederatedUserGroupMembershipEntity %3$s
                              where %3$s.groupId = '%4$s')
           """.formatted(FED_USER_ENTITY.getIdentifier(), condition, "_" + FED_USER_GROUPS_MEMBERSHIP.getIdentifier(),
                         filterGroupId);
    // @formatter:on
  }
}
