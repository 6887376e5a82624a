package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.keycloak.models.GroupModel;
import org.keycloak.models.RealmModel;
import org.keycloak.storage.UserStorageUtil;

/**
 * writes a SCIM group into a keycloak group whose user members are stored in the federated user tables
 */
public class FederatedGroupConverterScimToDatabase extends GroupConverterScimToDatabase
{

  public FederatedGroupConverterScimToDatabase(Group originalGroup,
                                               GroupModel groupModel,
                                               RealmModel realmModel,
                                               ScimResourceKeycloakContext scimResourceKeycloakContext,
                                               Function<String, Optional<ResourceType>> getResourceTypeByRef)
  {
    super(originalGroup, groupModel, realmModel, scimResourceKeycloakContext, getResourceTypeByRef);
  }

  @Override
  public List<String> getCurrentUserMemberIds()
  {
    // Only memberships stored in the federated membership table are listed here. Members kept in
    // the regular user tables are not returned.
    String jpql = "select M.userId from FederatedUserGroupMembershipEntity M where M.groupId = :groupId";
    return entityManager.createQuery(jpql, String.class).setParameter("groupId", groupModel.getId()).getResultList();
  }

  @Override
  protected Set<String> deleteUserMemberships(Set<String> userIds)
  {
    String jpql = "delete from FederatedUserGroupMembershipEntity M where M.groupId = :groupId and M.userId in (:userIds)";
    // Rows are matched by group id and user id together, so memberships of other groups are not
    // touched.
    int deleted = entityManager.createQuery(jpql)
                               .setParameter("groupId", groupModel.getId())
                               .setParameter("userIds", userIds)
                               .executeUpdate();
    // The deleted row count does not show which ids matched. The whole given set is returned if at
    // least one row was deleted, and an empty set if none was.
    return deleted == 0 ? Set.of() : userIds;
  }

  /**
   * the memberships are written into the federated storage for the users that the keycloak session knows
   */
  @Override
  protected Set<String> insertUserMemberships(Set<String> userIds)
  {
    // Ids that the session cannot resolve to a user are left out, so no membership is written for
    // them and they are not in the returned set.
    Set<String> knownUserIds = userIds.stream()
                                      .filter(userId -> keycloakSession.users().getUserById(realmModel, userId) != null)
                                      .collect(Collectors.toSet());
    // Each known user is joined to the group in the federated storage by its own call.
    knownUserIds.forEach(userId -> UserStorageUtil.userFederatedStorage(keycloakSession)
                                                  .joinGroup(realmModel, userId, groupModel));
    return knownUserIds;
  }
}
