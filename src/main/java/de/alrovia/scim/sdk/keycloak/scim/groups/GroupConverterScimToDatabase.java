package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * writes a SCIM group into a keycloak group whose user members are stored in the local user tables
 */
public class GroupConverterScimToDatabase extends AbstractGroupConverterScimToDatabase
{

  public GroupConverterScimToDatabase(Group originalGroup,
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
    String jpql = "select M.user.id from UserGroupMembershipEntity M where M.groupId = :groupId";
    return entityManager.createQuery(jpql, String.class).setParameter("groupId", groupModel.getId()).getResultList();
  }

  @Override
  public Set<String> getGroupUserMembersNotIn(Set<String> userIds)
  {
    return getCurrentUserMemberIds().stream().filter(id -> !userIds.contains(id)).collect(Collectors.toSet());
  }

  /**
   * the users leave the group through the keycloak model, so that keycloak's listeners are triggered. Ids of
   * unknown users are ignored
   */
  @Override
  public boolean removeUserMemberships(Set<String> userIds)
  {
    return changeUserMemberships(userIds, OperationType.DELETE, UserModel::leaveGroup);
  }

  /**
   * the users join the group through the keycloak model, so that keycloak's listeners are triggered. Ids of unknown
   * users are ignored
   */
  @Override
  public boolean addNewUserMemberships(Set<String> userIds)
  {
    return changeUserMemberships(userIds, OperationType.CREATE, UserModel::joinGroup);
  }

  private boolean changeUserMemberships(Set<String> userIds,
                                        OperationType operationType,
                                        BiConsumer<UserModel, GroupModel> membershipChange)
  {
    boolean wasChanged = false;
    for ( String userId : userIds )
    {
      UserModel userModel = keycloakSession.users().getUserById(realmModel, userId);
      if (userModel == null)
      {
        continue;
      }
      membershipChange.accept(userModel, groupModel);
      wasChanged = true;
      if (realmModel.isAdminEventsEnabled())
      {
        adminEventBuilder.createEvent(operationType,
                                      org.keycloak.events.admin.ResourceType.GROUP_MEMBERSHIP,
                                      String.format("users/%s/groups/%s", userId, groupModel.getId()),
                                      Member.builder().value(userId).type("User").build());
      }
    }
    return wasChanged;
  }
}
