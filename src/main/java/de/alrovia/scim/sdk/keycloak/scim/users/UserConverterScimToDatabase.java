package de.alrovia.scim.sdk.keycloak.scim.users;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.custom.resources.ScimKeycloakUser;
import de.alrovia.scim.sdk.keycloak.scim.AbstractScimToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.scim.users.patch.UserRealmRolePatchHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;

/**
 * writes a SCIM user into a keycloak user. The userName, the names, active, emailVerified, the password, the primary
 * email and the realm roles are written into the fields of the keycloak user; all other attributes, the emails
 * included, are stored in the user attributes
 */
public class UserConverterScimToDatabase extends AbstractScimToDatabaseConverter<ScimKeycloakUser>
{

  private final UserModel userModel;

  private final KeycloakSession keycloakSession;

  public UserConverterScimToDatabase(ScimKeycloakUser originalUser, UserModel userModel, KeycloakSession keycloakSession)
  {
    super(originalUser);
    this.userModel = userModel;
    this.keycloakSession = keycloakSession;
  }

  @Override
  protected void addAttributeToDatabase(String key, List<String> values)
  {
    userModel.setAttribute(key, values);
  }

  @Override
  protected void removeSingleAttribute(String attributeName)
  {
    userModel.removeAttribute(attributeName);
  }

  @Override
  protected Map<String, List<String>> getResourceAttributes()
  {
    return userModel.getAttributes();
  }

  /**
   * writes the attributes that are fields of the keycloak user. A missing value removes the field, a missing active
   * or emailVerified is false
   */
  @Override
  protected boolean handleAttributeAndSkipAttributeTableHandling(ScimKeycloakUser resource, SchemaAttribute attribute)
  {
    // Only top-level attributes and sub-attributes of name can map to model fields. Other
    // sub-attributes, and attributes of extension schemas, go to the attribute table.
    boolean isNameAttribute = attribute.getParent() != null && "name".equals(attribute.getParent().getName());
    String attributeName = isNameAttribute ? "name." + attribute.getName()
      : attribute.getParent() == null ? attribute.getName() : null;
    if (attributeName == null || !attribute.getSchema().getNonNullId().equals(ScimKeycloakUser.SCHEMA))
    {
      return false;
    }
    // A missing value and a JSON null are both treated as no value.
    Optional<JsonNode> value = Optional.ofNullable(isNameAttribute ? resource.path("name").get(attribute.getName())
      : resource.get(attribute.getName())).filter(node -> !node.isNull());
    switch (attributeName)
    {
      // A missing userName keeps the current one, while missing names clear the field.
      case "userName" -> value.map(JsonNode::asText).ifPresent(userModel::setUsername);
      case "name.givenName" -> userModel.setFirstName(value.map(JsonNode::asText).orElse(null));
      case "name.familyName" -> userModel.setLastName(value.map(JsonNode::asText).orElse(null));
      // A missing active disables the user.
      case "active" -> userModel.setEnabled(value.map(JsonNode::asBoolean).orElse(false));
      case ScimConstants.AttributeNames.EMAIL_VERIFIED -> userModel.setEmailVerified(value.map(JsonNode::asBoolean)
                                                                                            .orElse(false));
      // The password is written only when given and never reaches the attribute table.
      case "password" -> value.map(JsonNode::asText).ifPresent(password -> UserHandler.setPassword(password, userModel));
      // Missing realmRoles leave the current role mappings as they are.
      case ScimConstants.AttributeNames.REALM_ROLES -> value.ifPresent(this::setRealmRoles);
      case "emails" ->
      {
        // the primary email is the email of the keycloak user. The emails are stored in the attributes as well
        setPrimaryEmail(value.orElse(null));
        return false;
      }
      default ->
      {
        return false;
      }
    }
    // Returning true means the attribute was handled here and is not stored in the user
    // attributes.
    return true;
  }

  /**
   * the email of the keycloak user is the value of the element that is primary, or of the only element
   */
  private void setPrimaryEmail(JsonNode emails)
  {
    // With several elements and none primary, the email is cleared. For example, [{value:"a"}]
    // gives "a", but [{value:"a"},{value:"b"}] gives null.
    String primaryEmail = null;
    if (emails != null && emails.isArray())
    {
      for ( JsonNode email : emails )
      {
        if (email.path("primary").asBoolean(false) || emails.size() == 1)
        {
          // An element without a value yields null. If several are primary, the last one wins.
          primaryEmail = email.path("value").asText(null);
        }
      }
    }
    userModel.setEmail(primaryEmail);
  }

  /**
   * the user gets exactly the given realm roles
   */
  private void setRealmRoles(JsonNode realmRoles)
  {
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    Set<RoleModel> newRoles = new HashSet<>();
    realmRoles.forEach(roleNode -> newRoles.add(UserRealmRolePatchHandler.getRealmRole(realmModel, roleNode)));
    Set<RoleModel> currentRoles = userModel.getRealmRoleMappingsStream().collect(Collectors.toSet());
    // Only the differences are changed: mappings kept in both sets stay untouched, removals happen
    // first, then grants.
    currentRoles.stream().filter(role -> !newRoles.contains(role)).forEach(userModel::deleteRoleMapping);
    newRoles.stream().filter(role -> !currentRoles.contains(role)).forEach(userModel::grantRole);
  }

  public UserModel getUserModel()
  {
    return userModel;
  }
}
