package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.migration.ScimMigrationResourceHandler;
import de.alrovia.scim.sdk.keycloak.audit.ScimAdminEventBuilder;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimGroupModelDelegate;
import de.alrovia.scim.sdk.keycloak.helper.InfinispanCacheHelper;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.keycloak.scim.AbstractScimToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.GroupAdapter;
import org.keycloak.models.jpa.entities.GroupEntity;

/**
 * Base for converting an incoming SCIM group into Keycloak's group storage. User membership
 * handling is left to subclasses, while sub-group membership is handled here through direct JPA
 * queries on GroupEntity.
 */
public abstract class AbstractGroupConverterScimToDatabase extends AbstractScimToDatabaseConverter<Group>
  implements
    KeycloakSessionHelper,
    InfinispanCacheHelper
{

  /**
   * this is a placeholder id for any group join that should be performed to avoid a required "not in ()" restriction
   * in the query
   */
  protected static final String NON_EXISTING_DEFAULT_ID = "some-none-existing-default-id";

  /**
   * this is the realm model that represents the realm in the keycloak database. It is also used to
   * restrict any queries onto the current realm so that we do not need to check other realms
   */
  protected final RealmModel realmModel;

  /**
   * this is the current keycloak session
   */
  protected final KeycloakSession keycloakSession;

  /**
   * admin events to report any operation regarding groups and its members
   */
  protected final ScimAdminEventBuilder adminEventBuilder;

  /**
   * entity manager for custom entity queries
   */
  protected final EntityManager entityManager;

  /**
   * a function that can be used to determine the resource type of any given reference
   */
  protected final Function<String, Optional<ResourceType>> getResourceTypeByRef;

  /**
   * this is the entity that represents the group in the database
   */
  protected GroupModel groupModel;

  /**
   * AbstractGroupConverter
   *
   * @param originalGroup the unmodified incoming scim object
   * @param groupModel the external representation of the group entity in the database
   * @param realmModel this is the realm model that represents the realm in the keycloak database
   * @param scimResourceKeycloakContext holder class that holds keycloak runtime data
   * @param getResourceTypeByRef a function that can be used to get the resource type of any given resource reference
   */
  public AbstractGroupConverterScimToDatabase(Group originalGroup,
                                              GroupModel groupModel,
                                              RealmModel realmModel,
                                              ScimResourceKeycloakContext scimResourceKeycloakContext,
                                              Function<String, Optional<ResourceType>> getResourceTypeByRef)
  {
    super(originalGroup);
    this.groupModel = groupModel;
    this.realmModel = realmModel;
    this.keycloakSession = scimResourceKeycloakContext.getKeycloakSession();
    this.adminEventBuilder = scimResourceKeycloakContext.getAdminEventAuditer();
    this.entityManager = getEntityManager(keycloakSession);

    this.getResourceTypeByRef = getResourceTypeByRef;
  }

  @Override
  protected void removeSingleAttribute(String attributeName)
  {
    groupModel.removeAttribute(attributeName);
  }

  @Override
  protected Map<String, List<String>> getResourceAttributes()
  {
    return groupModel.getAttributes();
  }

  /**
   * the default group implementation requires that the attribute values are never null
   */
  @Override
  protected void addAttributeToDatabase(String key, List<String> values)
  {
    // A null value list is stored as an empty list, so removing all values of an attribute still
    // writes the key.
    groupModel.setAttribute(key, Optional.ofNullable(values).orElseGet(ArrayList::new));
  }

  /**
   * will update the group members and add or remove group members depending on the given scim object
   *
   * @param userMembers members retrieved by the scim-request
   * @param untypedMemberIds group-members whose type could not be determined by the link in the provided $Ref
   */
  protected void updateUserMemberships(List<String> userMembers, List<String> untypedMemberIds)
  {
    // User ids and untyped ids are merged, because an untyped member might be a user. The same
    // untyped ids are also offered to the group update, and whichever table holds them gets them.
    Set<String> userIds = new HashSet<>(userMembers);
    userIds.addAll(untypedMemberIds);

    // get all user members that no longer are present in the userIds list
    Set<String> userIdsToRemove = getGroupUserMembersNotIn(userIds);
    // remove all user members that no longer are associated with this group
    removeUserMemberships(userIdsToRemove);
    // retrieve the ids of the users that are currently members of this group
    List<String> currentUserMembers = getCurrentUserMemberIds();
    // keep only the ids of users that are not yet members of this group
    currentUserMembers.forEach(userIds::remove);

    // Only ids that are actually added or removed are evicted from the cache. Unchanged members
    // keep their cached state.
    removeUsersFromInfinispanCache(keycloakSession, userIds);
    removeUsersFromInfinispanCache(keycloakSession, userIdsToRemove);
    // adds new user members to this group
    addNewUserMemberships(userIds);
  }

  /**
   * handles the attributes of the group that are not stored within the name-value-tables of the database
   *
   * @param resource the incoming scim object
   * @param attribute the current attribute that might need to be processed in this method
   * @return true if the current attribute has been handled completely, false if the attribute still needs to be written
   *         into the name-value-table
   */
  @Override
  protected boolean handleAttributeAndSkipAttributeTableHandling(Group resource, SchemaAttribute attribute)
  {
    // we do not need to do anything because the id is managed by the database
    if ("id".equals(attribute.getScimNodeName()))
    {
      return true;
    }

    if ("displayName".equals(attribute.getScimNodeName()))
    {
      // This assumes displayName is present whenever this attribute is handled, because an empty
      // Optional would throw here.
      groupModel.setName(resource.getDisplayName().get());
      return true;
    }

    if ("members".equals(attribute.getScimNodeName()))
    {
      // Members are split by resource type so that user and group memberships can be synchronized
      // separately against their own tables.
      Triple<List<String>, List<String>, List<String>> memberTypes = splitMembersByType(resource.getMembers());
      List<String> userMembers = memberTypes.getLeft();
      List<String> groupMembers = memberTypes.getMiddle();
      List<String> untypedMembers = memberTypes.getRight();
      updateUserMemberships(userMembers, untypedMembers);
      updateGroupMemberships(groupMembers, untypedMembers);
      return true;
    }

    return false;
  }

  /**
   * if ScimMigrationResourceHandler.CREATED has been set before it should not be overwritten until a new value
   * exists
   */
  @Override
  protected boolean skipSchemaDeletion(Schema schema, List<Schema> extensions, Map<String, List<String>> resourceAttributes)
  {
    // Returns true when there are no attributes, or exactly the two migration keys CREATED_KEY and
    // LAST_MODIFIED_KEY. Any other attribute set, even one extra key, allows deletion.
    if (!resourceAttributes.isEmpty())
    {
      if (resourceAttributes.size() != 2 || !(resourceAttributes.containsKey(ScimMigrationResourceHandler.CREATED_KEY)
                                              && resourceAttributes.containsKey(ScimMigrationResourceHandler.LAST_MODIFIED_KEY)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * will parse the incoming list of members into the three group lists: user, group and untypedmembers
   *
   * @return a left list containing the user members, middle list containing the group members and a right list
   *         containing references without type information that have to be mapped onto local resources to determine
   *         their type
   */
  public Triple<List<String>, List<String>, List<String>> splitMembersByType(List<Member> members)
  {
    // Synchronized lists are needed because the stream below is parallel. The order of members in
    // each result list is therefore not guaranteed.
    List<String> userMembers = Collections.synchronizedList(new ArrayList<>());
    List<String> groupMembers = Collections.synchronizedList(new ArrayList<>());
    List<String> untypedMembers = Collections.synchronizedList(new ArrayList<>());

    members.parallelStream().forEach(member -> {
      // first search for the resource type using the type attribute of the member entity
      ResourceType resourceType = member.getType()
                                        .flatMap(getResourceTypeByRef::apply)
                                        .orElseGet(() -> member.getRef()
                                                               .flatMap(getResourceTypeByRef::apply)
                                                               .orElse(null));
      if (resourceType == null)
      {
        // A member without a value throws NoSuchElementException here and in the branches below.
        untypedMembers.add(member.getValue().get());
      }
      else
      {
        boolean isUserMember = "User".equals(resourceType.getName());
        boolean isGroupMember = "Group".equals(resourceType.getName());

        // A resolved type that is neither User nor Group is silently dropped and appears in none
        // of the three lists.
        if (isUserMember)
        {
          userMembers.add(member.getValue().get());
        }
        else if (isGroupMember)
        {
          groupMembers.add(member.getValue().get());
        }
      }
    });

    return Triple.of(userMembers, groupMembers, untypedMembers);
  }

  /**
   * will update the sub groups and add or remove subgroups depending on the given scim object
   *
   * @param groupMembers groups retrieved by the scim-request
   * @param untypedMemberIds group-members whose type could not be determined by the link in the provided $Ref
   */
  private void updateGroupMemberships(List<String> groupMembers, List<String> untypedMemberIds)
  {
    Set<String> groupIds = new HashSet<>(groupMembers);
    groupIds.addAll(untypedMemberIds);

    // clears the infinispan cache to make sure all removed sub-groups will be reloaded from the database
    removeGroupsFromInfinispanCache(keycloakSession, groupIds);

    // removes all sub-group memberships that no longer belong to this group
    removeLooseGroupMemberships(groupIds);

    // only groups that are not yet children of this group need to be added
    List<String> currentUserMembers = getCurrentGroupMemberIds();

    // After the removal step, whatever is still a child is dropped from the set, so only new
    // children get added and reported as events.
    groupIds.removeAll(currentUserMembers);
    addNewGroupMemberships(groupIds);
  }

  /**
   * will retrieve a list of all currently active children of the parent group
   *
   * @return the ids of all currently active child groups
   */
  public List<String> getCurrentGroupMemberIds()
  {
    // There is no realm restriction here. Group ids are assumed to be unique across realms.
    String jpql = "select G.id from GroupEntity G where G.parentId = :groupId";
    TypedQuery<String> query = entityManager.createQuery(jpql, String.class);
    query.setParameter("groupId", groupModel.getId());

    return query.getResultList();
  }

  /**
   * will retrieve a list of all users that are currently members of this group
   *
   * @return the ids of all current user members
   */
  public abstract List<String> getCurrentUserMemberIds();

  /**
   * will remove the assignment of users from the given users list
   *
   * @param userIds the ids of all users whose association with this group should be removed
   * @return true if this operation actually changed the database state, false else
   */
  public abstract boolean removeUserMemberships(Set<String> userIds);

  /**
   * will retrieve the ids of all user members of this group that are not within the given set
   *
   * @param userIds the ids of all users that should remain members of this group
   * @return the ids of all users that will no longer be members of this group if
   *         {@link #removeUserMemberships(Set)} is called with the returned value
   */
  public abstract Set<String> getGroupUserMembersNotIn(Set<String> userIds);

  /**
   * will add the given users as members to the given group
   *
   * @param userIds the ids of all users that should be added to this group
   * @return true if this operation actually changed the database state, false else
   */
  public abstract boolean addNewUserMemberships(Set<String> userIds);

  /**
   * will remove group memberships that should no longer belong to this group
   *
   * @return true if this operation actually changed the database state, false else
   */
  private boolean removeLooseGroupMemberships(Set<String> groupIds)
  {
    // the "not in" restriction needs a non-empty list hence we have to enter a group id here to avoid errors
    if (groupIds.isEmpty())
    {
      // This mutates the caller's set. The placeholder is taken out again after the query, so
      // callers see the set unchanged.
      groupIds.add(NON_EXISTING_DEFAULT_ID);
    }

    String jpql = "select G.id from GroupEntity G\n" //
                  + " where G.parentId = :groupId\n" //
                  + "   and G.realm = :realmId\n" //
                  + "   and G.id not in (:groupIds)";

    TypedQuery<String> query = entityManager.createQuery(jpql, String.class);
    query.setParameter("groupId", groupModel.getId());
    query.setParameter("realmId", realmModel.getId());
    query.setParameter("groupIds", groupIds);

    // The result stream is read fully before the placeholder is removed, so the parameter set is
    // not changed while the query is still in use.
    Set<String> groupIdsToRemove = query.getResultStream().collect(Collectors.toSet());
    groupIds.remove(NON_EXISTING_DEFAULT_ID);

    if (groupIdsToRemove.isEmpty())
    {
      return false;
    }
    return removeGroupsFromParent(groupIdsToRemove);
  }

  /**
   * will remove the assignment of group from the given group list
   *
   * @param groupIdsToRemove the ids of all group whose association with this group should be removed
   * @return true if this operation actually changed the database state, false else
   */
  public boolean removeGroupsFromParent(Set<String> groupIdsToRemove)
  {
    // Evicting before the change ensures that later reads of the removed children come from the
    // database.
    removeGroupsFromInfinispanCache(keycloakSession, groupIdsToRemove);

    // check if any active scim-client-config listens to group events
    boolean hasAnyActiveScimClientConfig = ScimClientConfigProvider.getProvider()
                                                                   .getScimClientConfigList(keycloakSession,
                                                                                            realmModel.getId())
                                                                   .stream()
                                                                   .anyMatch(scimClientConfig -> scimClientConfig.isConfigActive(ResourceAssignment.GROUPS));

    boolean wereGroupsRemoved;
    if (hasAnyActiveScimClientConfig)
    {
      // we need to remove the sub-groups and call the listener methods
      wereGroupsRemoved = removeGroupsFromParentWithScimClientConfig(groupIdsToRemove);
    }
    else
    {
      // we may perform a quick update query to adapt our local database state
      // this way we do have no listener interaction but also we do not need to reload all relations
      wereGroupsRemoved = removeGroupsFromParentWithoutScimClientConfig(groupIdsToRemove);
    }

    // Events are created for every requested id, even ids the database update did not match. The
    // path uses the child id first and then the parent id.
    if (keycloakSession.getContext().getRealm().isAdminEventsEnabled())
    {
      groupIdsToRemove.forEach(groupId -> {
        adminEventBuilder.createEvent(OperationType.DELETE,
                                      org.keycloak.events.admin.ResourceType.GROUP_MEMBERSHIP,
                                      String.format("groups/%s/groups/%s", groupId, groupModel.getId()),
                                      Member.builder().value(groupId).type("Group").build());
      });
    }

    return wereGroupsRemoved;
  }

  /**
   * will remove the group memberships by using deleting the relation between the parent and child groups and
   * enabling keycloaks listener backbone
   */
  private boolean removeGroupsFromParentWithScimClientConfig(Set<String> groupIdsToRemove)
  {
    String selectionJpql = "select G from GroupEntity G\n" //
                           + " where G.parentId = :parentGroupId\n" //
                           + "   and G.realm = :realmId\n" //
                           + "   and G.id in (:groupIds)";

    // The variable name says update, but this is a select. Each child is detached through the
    // Keycloak model API so that listeners fire.
    TypedQuery<GroupEntity> updateQuery = entityManager.createQuery(selectionJpql, GroupEntity.class);
    updateQuery.setParameter("parentGroupId", groupModel.getId());
    updateQuery.setParameter("realmId", realmModel.getId());
    updateQuery.setParameter("groupIds", groupIdsToRemove);

    AtomicBoolean wasUpdated = new AtomicBoolean(false);
    updateQuery.getResultStream().forEach(groupEntity -> {
      // this will trigger keycloaks listeners
      GroupModel childGroup = new GroupAdapter(keycloakSession,
                                               realmModel,
                                               entityManager,
                                               entityManager.merge(groupEntity));
      GroupModel groupModelDelegate = new ScimGroupModelDelegate(realmModel, childGroup, keycloakSession);
      groupModel.removeChild(groupModelDelegate);
      wasUpdated.set(true);
    });

    return wasUpdated.get();
  }

  /**
   * will remove the group memberships by setting the parent-id to a blank value for all entities with the given ids
   * <p>
   * <b>NOTE:</b> this does not trigger any listeners in keycloak and the cached relation in the session has to be
   * reloaded
   */
  private boolean removeGroupsFromParentWithoutScimClientConfig(Set<String> groupIdsToRemove)
  {
    // we cannot set the parent id to null because it is also used for equality comparison
    String updateJpql = "update GroupEntity G set G.parentId = ' '\n" //
                        + " where G.parentId = :parentGroupId\n" //
                        + "   and G.realm = :realmId\n" //
                        + "   and G.id in (:groupIds)";

    Query updateQuery = entityManager.createQuery(updateJpql);
    updateQuery.setParameter("parentGroupId", groupModel.getId());
    updateQuery.setParameter("realmId", realmModel.getId());
    updateQuery.setParameter("groupIds", groupIdsToRemove);

    // A bulk update bypasses the persistence context and listeners. The flush pushes pending
    // changes before the method returns true only when at least one row changed.
    int effectedResults = updateQuery.executeUpdate();
    entityManager.flush();
    return 0 < effectedResults;
  }

  /**
   * will add the given ids to this group as subgroups
   *
   * @param groupIds the subgroups that should be added the this group
   * @return true if this operation actually changed the database state, false else
   */
  public boolean addNewGroupMemberships(Set<String> groupIds)
  {
    // An empty set returns early. This also avoids an empty "in ()" list, which some databases
    // reject.
    if (groupIds.isEmpty())
    {
      return false;
    }
    // check if any active scim-client-config listens to group events
    boolean hasAnyActiveScimClientConfig = ScimClientConfigProvider.getProvider()
                                                                   .getScimClientConfigList(keycloakSession,
                                                                                            realmModel.getId())
                                                                   .stream()
                                                                   .anyMatch(scimClientConfig -> scimClientConfig.isConfigActive(ResourceAssignment.GROUPS));
    boolean wasSubGroupAdded;
    if (hasAnyActiveScimClientConfig)
    {
      // we need to add the sub-groups and call the listener methods
      wasSubGroupAdded = addNewGroupMembershipsWithScimClientConfig(groupIds);
    }
    else
    {
      // we may perform a quick update query to adapt our local database state
      // this way we have no listener interaction but also we do not have to reload all relations
      wasSubGroupAdded = addNewGroupMembershipsWithoutScimClientConfig(groupIds);
    }

    // One CREATE event is emitted per requested id, regardless of how many rows were actually
    // changed.
    if (keycloakSession.getContext().getRealm().isAdminEventsEnabled())
    {
      groupIds.forEach(groupId -> {
        adminEventBuilder.createEvent(OperationType.CREATE,
                                      org.keycloak.events.admin.ResourceType.GROUP_MEMBERSHIP,
                                      String.format("groups/%s/groups/%s", groupId, groupModel.getId()),
                                      Member.builder().value(groupId).type("Group").build());
      });
    }
    return wasSubGroupAdded;
  }

  /**
   * will add the subgroups by updating the sub-groups and triggering any keycloak listeners
   */
  private boolean addNewGroupMembershipsWithScimClientConfig(Set<String> groupIds)
  {
    // There is no parentId check, so a group that is currently the child of another parent is
    // moved under this group.
    String jpql = "select G from GroupEntity G\n" //
                  + " where G.realm = :realmId\n" //
                  + "   and G.id in (:groupIds)";

    TypedQuery<GroupEntity> query = entityManager.createQuery(jpql, GroupEntity.class);
    query.setParameter("realmId", realmModel.getId());
    query.setParameter("groupIds", groupIds);

    AtomicBoolean wasUpdated = new AtomicBoolean(false);
    query.getResultStream().forEach(groupEntity -> {
      // this will trigger keycloaks listeners
      GroupModel childGroup = new GroupAdapter(keycloakSession,
                                               realmModel,
                                               entityManager,
                                               entityManager.merge(groupEntity));
      GroupModel groupModelDelegate = new ScimGroupModelDelegate(realmModel, childGroup, keycloakSession);
      groupModel.addChild(groupModelDelegate);
      wasUpdated.set(true);
    });

    return wasUpdated.get();
  }

  /**
   * will add the subgroups by setting the parent id of the given groups to the id of this group
   */
  private boolean addNewGroupMembershipsWithoutScimClientConfig(Set<String> groupIds)
  {
    // This reassigns parentId for any matching group in the realm, moving it from a previous
    // parent without listener notification.
    String jpql = "update GroupEntity G set G.parentId = :groupId\n" //
                  + " where G.realm = :realmId\n" //
                  + "   and G.id in (:groupIds)";

    Query query = entityManager.createQuery(jpql);
    query.setParameter("groupId", groupModel.getId());
    query.setParameter("realmId", realmModel.getId());
    query.setParameter("groupIds", groupIds);

    int effectedResults = query.executeUpdate();
    entityManager.flush();
    return 0 < effectedResults;
  }

  public RealmModel getRealmModel()
  {
    return realmModel;
  }

  public KeycloakSession getKeycloakSession()
  {
    return keycloakSession;
  }

  public GroupModel getGroupModel()
  {
    return groupModel;
  }
}
