package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.scim.AbstractDatabaseToScimConverter;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.server.endpoints.Context;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * converts the keycloak groups into SCIM groups
 */
public class GroupConverterDatabaseToScim extends AbstractDatabaseToScimConverter<Group, GroupModel>
{

  public GroupConverterDatabaseToScim(ResourceTypeWithCustomMappings groupCustomAttributeRegister,
                                      List<SchemaAttribute> attributes,
                                      List<SchemaAttribute> excludedAttributes,
                                      Context context)
  {
    super(groupCustomAttributeRegister, attributes, excludedAttributes, context);
  }

  /**
   * converts the group without its members. The members are added with one of the methods
   * {@code addMembersToGroups}
   */
  @Override
  public Group toScimModel(GroupModel groupModel)
  {
    // Meta is read from the stored timestamp attributes. Members are never set here.
    Group group = Group.builder()
                       .id(groupModel.getId())
                       .displayName(groupModel.getName())
                       .meta(getMeta(groupModel.getAttributes()))
                       .build();
    groupModel.getAttributes().forEach((key, values) -> addAttribute(group, key, values));
    removeEmptyElements(group);
    return group;
  }

  /**
   * @return the meta attribute with the timestamps that are stored as epoch milliseconds in the attributes
   */
  private static Meta getMeta(Map<String, List<String>> attributes)
  {
    Meta meta = new Meta();
    // Only the first stored value counts, and only if it is all digits. Empty strings and negative
    // numbers give no timestamp instead of a parse error. Example: "1500" becomes 1.5 seconds
    // after the epoch.
    Function<String, Optional<Instant>> getTimestamp = key -> Optional.ofNullable(attributes.get(key))
                                                                      .flatMap(values -> values.stream().findFirst())
                                                                      .filter(StringUtils::isNumeric)
                                                                      .map(Long::parseLong)
                                                                      .map(Instant::ofEpochMilli);
    getTimestamp.apply(ScimConstants.AttributeNames.FULL_CREATED_KEY).ifPresent(meta::setCreated);
    getTimestamp.apply(ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY).ifPresent(meta::setLastModified);
    return meta;
  }

  /**
   * adds the user and group members of the given groups that are found with the given group filtering
   *
   * @param groupFiltering reads the members from the database
   * @param groups the groups that get their members
   */
  public void addMembersToGroups(AbstractGroupFiltering groupFiltering, List<Group> groups)
  {
    // Groups without an id are skipped. With no ids left, no query is run and no group gets
    // members.
    List<String> groupIds = groups.stream().map(group -> group.getId().orElse(null)).filter(Objects::nonNull).toList();
    if (groupIds.isEmpty())
    {
      return;
    }
    Map<String, List<Member>> membersByGroupId = new HashMap<>();
    // Users are collected first, but the order does not matter because setMembers sorts each list.
    groupFiltering.getGroupUserMembers(groupIds).forEach(userMember -> {
      String userId = userMember.getMiddle();
      membersByGroupId.computeIfAbsent(userMember.getLeft(), id -> new ArrayList<>())
                      .add(toMember(userId,
                                    userMember.getRight(),
                                    "User",
                                    () -> getCrossResourceReferenceUrl(userId, "User")));
    });
    // Each child group is filed under its parent's id. The left value of the pair is the child's
    // own id.
    groupFiltering.getGroupChildMembers(groupIds).forEach(childMember -> {
      String childId = childMember.getLeft();
      membersByGroupId.computeIfAbsent(childMember.getRight().getParentId(), id -> new ArrayList<>())
                      .add(toMember(childId,
                                    childMember.getRight().getName(),
                                    "Group",
                                    () -> getResourceReferenceUrl(childId)));
    });
    // A group without any member gets null, which leaves its members unset.
    groups.forEach(group -> setMembers(group, membersByGroupId.get(group.getId().orElse(null))));
  }

  /**
   * adds the user and group members of the given groups as they are given by the keycloak session. This is used if
   * the users are provided by a user-storage provider
   *
   * @param idResolverUser gives the id of a user member as it is shown in the group, null to leave the user out
   * @param idResolverGroup gives the id of a group member as it is shown in the group, null to leave the group out
   */
  public void addMembersToGroups(KeycloakSession keycloakSession,
                                 List<Group> groups,
                                 Function<String, String> idResolverUser,
                                 Function<String, String> idResolverGroup)
  {
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    for ( Group group : groups )
    {
      // Groups missing from the session are skipped and keep whatever members they already had.
      GroupModel groupModel = keycloakSession.groups().getGroupById(realmModel, group.getId().orElse(null));
      if (groupModel == null)
      {
        continue;
      }
      List<Member> members = new ArrayList<>();
      keycloakSession.users().getGroupMembersStream(realmModel, groupModel).forEach(user -> {
        // A null from the resolver drops this user. A non-null value replaces the keycloak id in
        // the member.
        String userId = idResolverUser.apply(user.getId());
        if (userId != null)
        {
          members.add(toMember(userId, user.getUsername(), "User", () -> getCrossResourceReferenceUrl(userId, "User")));
        }
      });
      groupModel.getSubGroupsStream().forEach(child -> {
        String childId = idResolverGroup.apply(child.getId());
        if (childId != null)
        {
          members.add(toMember(childId, child.getName(), "Group", () -> getResourceReferenceUrl(childId)));
        }
      });
      setMembers(group, members);
    }
  }

  /**
   * sets the members ordered by type and id so that a group is always shown the same way
   */
  private static void setMembers(Group group, List<Member> members)
  {
    // Null or empty leaves the members unset, so an empty list is never written to the group.
    if (members == null || members.isEmpty())
    {
      return;
    }
    // Sorts in place, so the list must be mutable. Both callers pass an ArrayList. "Group" sorts
    // before "User", and a missing type or value sorts as "".
    members.sort(Comparator.comparing((Member member) -> member.getType().orElse(""))
                           .thenComparing(member -> member.getValue().orElse("")));
    group.setMembers(members);
  }

  /**
   * creates a member of a group
   *
   * @param resourceId the id of the member
   * @param resourceIdentifier the name of the member that is displayed
   * @param type either User or Group
   * @param ref gives the reference url of the member
   */
  protected Member toMember(String resourceId, String resourceIdentifier, String type, Supplier<String> ref)
  {
    // The reference supplier is called exactly once, when the member is built.
    return Member.builder().value(resourceId).display(resourceIdentifier).type(type).ref(ref.get()).build();
  }
}
