package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.HashSet;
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
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.entities.UserGroupMembershipEntity;
import org.keycloak.representations.idm.MembershipType;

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
    // Reads the membership table directly, so only members stored in the local user tables are
    // returned.
    String jpql = "select M.user.id from UserGroupMembershipEntity M where M.groupId = :groupId";
    return entityManager.createQuery(jpql, String.class).setParameter("groupId", groupModel.getId()).getResultList();
  }

  @Override
  public Set<String> getGroupUserMembersNotIn(Set<String> userIds)
  {
    // Returns current members missing from the given set. Ids in the set that are not members have
    // no effect.
    return getCurrentUserMemberIds().stream().filter(id -> !userIds.contains(id)).collect(Collectors.toSet());
  }

  /**
   * @return true if any active scim-client-config listens to group events
   */
  private boolean isAnyScimClientConfigActive()
  {
    // Only configs of the current realm that are active for group assignments count.
    return ScimClientConfigProvider.getProvider()
                                   .getScimClientConfigList(keycloakSession, realmModel.getId())
                                   .stream()
                                   .anyMatch(scimClientConfig -> scimClientConfig.isConfigActive(ResourceAssignment.GROUPS));
  }

  /**
   * removes the memberships of the users. If a scim-client-config is active the users leave the group through the
   * keycloak model, so that keycloak's listeners are triggered, else the memberships are deleted directly
   */
  @Override
  public boolean removeUserMemberships(Set<String> userIds)
  {
    if (userIds.isEmpty())
    {
      return false;
    }
    // The users are evicted before either path runs, so cached user data does not keep the old
    // group membership.
    removeUsersFromInfinispanCache(keycloakSession, userIds);
    // The model path triggers keycloak's listeners. The direct delete does not trigger them.
    Set<String> removedUserIds = isAnyScimClientConfigActive() ? changeUserMemberships(userIds, UserModel::leaveGroup)
      : deleteUserMemberships(userIds);
    addMembershipEvents(removedUserIds, OperationType.DELETE);
    // True only if at least one membership was removed.
    return !removedUserIds.isEmpty();
  }

  /**
   * adds the users as members. If a scim-client-config is active the users join the group through the keycloak
   * model, so that keycloak's listeners are triggered, else the memberships are written directly. Ids of unknown
   * users are ignored
   */
  @Override
  public boolean addNewUserMemberships(Set<String> userIds)
  {
    if (userIds.isEmpty())
    {
      return false;
    }
    removeUsersFromInfinispanCache(keycloakSession, userIds);
    Set<String> addedUserIds = isAnyScimClientConfigActive() ? changeUserMemberships(userIds, UserModel::joinGroup)
      : insertUserMemberships(userIds);
    addMembershipEvents(addedUserIds, OperationType.CREATE);
    return !addedUserIds.isEmpty();
  }

  /**
   * @return the ids of the users whose membership was changed through the keycloak model
   */
  private Set<String> changeUserMemberships(Set<String> userIds, BiConsumer<UserModel, GroupModel> membershipChange)
  {
    Set<String> changedUserIds = new HashSet<>();
    for ( String userId : userIds )
    {
      // Unknown user ids are skipped and are not reported as changed.
      UserModel userModel = keycloakSession.users().getUserById(realmModel, userId);
      if (userModel != null)
      {
        membershipChange.accept(userModel, groupModel);
        changedUserIds.add(userId);
      }
    }
    return changedUserIds;
  }

  /**
   * deletes the memberships of the given users without triggering keycloak's listeners
   *
   * @return the ids of the users whose membership was deleted
   */
  protected Set<String> deleteUserMemberships(Set<String> userIds)
  {
    String jpql = "delete from UserGroupMembershipEntity M where M.groupId = :groupId and M.user.id in (:userIds)";
    int deleted = entityManager.createQuery(jpql)
                               .setParameter("groupId", groupModel.getId())
                               .setParameter("userIds", userIds)
                               .executeUpdate();
    return deleted == 0 ? Set.of() : userIds;
  }

  /**
   * writes the memberships of the given users of the realm without triggering keycloak's listeners
   *
   * @return the ids of the users that became members
   */
  protected Set<String> insertUserMemberships(Set<String> userIds)
  {
    // Only users of this realm are loaded. Ids that are unknown or belong to another realm get no
    // membership.
    String jpql = "select U from UserEntity U where U.realmId = :realmId and U.id in (:userIds)";
    List<UserEntity> users = entityManager.createQuery(jpql, UserEntity.class)
                                          .setParameter("realmId", realmModel.getId())
                                          .setParameter("userIds", userIds)
                                          .getResultList();
    for ( UserEntity user : users )
    {
      UserGroupMembershipEntity membership = new UserGroupMembershipEntity();
      membership.setUser(user);
      membership.setGroupId(groupModel.getId());
      // Memberships written here are always marked UNMANAGED.
      membership.setMembershipType(MembershipType.UNMANAGED);
      entityManager.persist(membership);
    }
    // Flushes now, so database errors on the inserts show up in this call and later queries in the
    // transaction see the new rows.
    entityManager.flush();
    return users.stream().map(UserEntity::getId).collect(Collectors.toSet());
  }

  /**
   * Writes one GROUP_MEMBERSHIP event per user, with the path users/{userId}/groups/{groupId}.
   * Nothing is written when admin events are disabled in the realm.
   */
  private void addMembershipEvents(Set<String> userIds, OperationType operationType)
  {
    if (!realmModel.isAdminEventsEnabled())
    {
      return;
    }
    userIds.forEach(userId -> adminEventBuilder.createEvent(operationType,
                                                            org.keycloak.events.admin.ResourceType.GROUP_MEMBERSHIP,
                                                            String.format("users/%s/groups/%s",
                                                                          userId,
                                                                          groupModel.getId()),
                                                            Member.builder().value(userId).type("User").build()));
  }
}
