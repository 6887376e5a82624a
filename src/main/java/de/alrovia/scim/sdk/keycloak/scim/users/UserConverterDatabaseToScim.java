package de.alrovia.scim.sdk.keycloak.scim.users;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.custom.resources.ScimKeycloakUser;
import de.alrovia.scim.sdk.keycloak.scim.AbstractDatabaseToScimConverter;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.server.endpoints.Context;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.UserModel;

/**
 * converts the keycloak users into SCIM users. The fields of the keycloak user are the userName, the names, the
 * primary email, active and emailVerified; the realm role mappings are the realmRoles and all other attributes are
 * read from the user attributes
 */
public class UserConverterDatabaseToScim extends AbstractDatabaseToScimConverter<ScimKeycloakUser, UserModel>
{

  public UserConverterDatabaseToScim(ResourceTypeWithCustomMappings userCustomAttributeRegister,
                                     List<SchemaAttribute> attributes,
                                     List<SchemaAttribute> excludedAttributes,
                                     Context context)
  {
    super(userCustomAttributeRegister, attributes, excludedAttributes, context);
  }

  /**
   * converts the user without its groups. The groups are added with {@link #addGroupsToUsers}
   */
  @Override
  public ScimKeycloakUser toScimModel(UserModel userModel)
  {
    // The user starts with the id only. Every other value comes from the user attributes or the
    // model fields below.
    ScimKeycloakUser user = ScimKeycloakUser.builder().id(userModel.getId()).build();
    // The user attributes are read first, so the model fields added afterwards override or merge
    // into values of the same name.
    userModel.getAttributes().forEach((key, values) -> addAttribute(user, key, values));
    removeEmptyElements(user);
    ifAttributeIncluded("userName", () -> user.setUserName(userModel.getUsername()));
    ifAttributeIncluded("name", "givenName", () -> setName(user, "givenName", userModel.getFirstName()));
    ifAttributeIncluded("name", "familyName", () -> setName(user, "familyName", userModel.getLastName()));
    ifAttributeIncluded("active", () -> user.setAttribute("active", userModel.isEnabled()));
    ifAttributeIncluded(ScimConstants.AttributeNames.EMAIL_VERIFIED,
                        () -> user.setAttribute(ScimConstants.AttributeNames.EMAIL_VERIFIED,
                                                userModel.isEmailVerified()));
    // This runs after the attributes are read, so the model email is merged into the stored emails
    // and does not replace them.
    ifAttributeIncluded("emails", () -> addPrimaryEmail(user, userModel.getEmail()));
    ifAttributeIncluded(ScimConstants.AttributeNames.REALM_ROLES, () -> {
      // a realm role is listed only where this SCIM server can reference it. A user that is sent to a remote provider
      // has no such reference: the SCIM client maps only users and groups to the resources of a remote provider, so
      // the ids of the realm roles mean nothing there
      List<Member> realmRoles = userModel.getRealmRoleMappingsStream()
                                         .sorted(Comparator.comparing(role -> role.getName()))
                                         .map(role -> Pair.of(role,
                                                              getCrossResourceReferenceUrl(role.getId(),
                                                                                           ScimConstants.ResourceTypeNames.REALM_ROLES)))
                                         .filter(roleWithUrl -> roleWithUrl.getRight() != null)
                                         .map(roleWithUrl -> Member.builder()
                                                                   .value(roleWithUrl.getLeft().getId())
                                                                   .display(roleWithUrl.getLeft().getName())
                                                                   .ref(roleWithUrl.getRight())
                                                                   .build())
                                         .toList();
      // No roles leaves the attribute absent rather than an empty array.
      if (!realmRoles.isEmpty())
      {
        user.setAttribute(ScimConstants.AttributeNames.REALM_ROLES, realmRoles);
      }
    });
    Meta meta = new Meta();
    // The creation timestamp may be null, and then meta has no created value.
    Optional.ofNullable(userModel.getCreatedTimestamp()).map(Instant::ofEpochMilli).ifPresent(meta::setCreated);
    // The last modification is stored as epoch milliseconds in a text attribute. Non-numeric
    // values, including signed ones, are ignored.
    Optional.ofNullable(userModel.getFirstAttribute(ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY))
            .filter(StringUtils::isNumeric)
            .map(lastModified -> Instant.ofEpochMilli(Long.parseLong(lastModified)))
            .ifPresent(meta::setLastModified);
    user.setMeta(meta);
    return user;
  }

  private static void setName(ScimKeycloakUser user, String nameAttribute, String value)
  {
    if (value == null)
    {
      return;
    }
    // The existing name object is reused, so givenName and familyName end up in the same object.
    ObjectNode name = user.getObjectAttribute("name", ObjectNode.class).orElseGet(user::objectNode);
    name.put(nameAttribute, value);
    user.setAttribute("name", name);
  }

  /**
   * the email of the keycloak user is the value of the primary email. The stored primary element, or else the element
   * with this value, is the primary element with this value; a new primary element is added if there is none
   */
  private static void addPrimaryEmail(ScimKeycloakUser user, String email)
  {
    // A blank model email leaves the stored emails unchanged.
    if (StringUtils.isBlank(email))
    {
      return;
    }
    // This is copied into a mutable list because a new element may be appended.
    List<ObjectNode> emails = new ArrayList<>(user.getArrayAttribute("emails", ObjectNode.class));
    // The element is chosen from any primary element, then the first element whose value matches
    // ignoring case, then a new element. For example, [{value:"A@x"}] with email "a@x" becomes
    // [{value:"a@x",primary:true}].
    ObjectNode primaryEmail = emails.stream()
                                    .filter(element -> element.path("primary").asBoolean(false))
                                    .findAny()
                                    .or(() -> emails.stream()
                                                    .filter(element -> email.equalsIgnoreCase(element.path("value").asText()))
                                                    .findFirst())
                                    .orElseGet(() -> {
                                      ObjectNode newElement = user.objectNode();
                                      emails.add(newElement);
                                      return newElement;
                                    });
    primaryEmail.put("value", email);
    primaryEmail.put("primary", true);
    user.setAttribute("emails", emails);
  }

  /**
   * adds the groups of the given users that are found with the given user filtering
   */
  public void addGroupsToUsers(AbstractUserFiltering<?> userFiltering, List<ScimKeycloakUser> users)
  {
    // If groups are not part of the response, no membership query is run.
    if (!ifAttributeIncluded("groups", null))
    {
      return;
    }
    // Each user must carry an id; Optional.get throws otherwise.
    List<String> userIds = users.stream().map(user -> user.getId().get()).toList();
    Map<String, List<JsonNode>> groupsByUserId = new HashMap<>();
    // There is one row per membership, and it is grouped by user id. Users without groups get no
    // groups attribute.
    userFiltering.getUserGroups(userIds).forEach(userGroup -> {
      String groupId = userGroup.getLeft().getId();
      groupsByUserId.computeIfAbsent(userGroup.getRight(), id -> new ArrayList<>())
                    .add(Member.builder()
                               .value(groupId)
                               .display(userGroup.getLeft().getName())
                               .ref(getCrossResourceReferenceUrl(groupId, "Group"))
                               .build());
    });
    // sorted so that a user is always shown the same way
    users.forEach(user -> Optional.ofNullable(groupsByUserId.get(user.getId().get())).ifPresent(groups -> {
      // Groups are sorted by group id.
      groups.sort(Comparator.comparing(group -> group.path("value").asText()));
      user.setAttribute("groups", groups);
    }));
  }
}
