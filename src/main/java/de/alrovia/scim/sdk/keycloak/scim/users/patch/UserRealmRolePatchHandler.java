package de.alrovia.scim.sdk.keycloak.scim.users.patch;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.keycloak.scim.users.UserConverterScimToDatabase;
import de.alrovia.scim.sdk.server.filter.FilterResourceResolver;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexAttributeOperation;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;

/**
 * handles the patch-operations on the realm role mappings of a user, the attribute "realmRoles"
 */
public class UserRealmRolePatchHandler
{

  private final KeycloakSession keycloakSession;

  private final UserConverterScimToDatabase userConverter;

  private final MultivaluedComplexAttributeOperation operation;

  public UserRealmRolePatchHandler(KeycloakSession keycloakSession,
                                   UserConverterScimToDatabase userConverter,
                                   MultivaluedComplexAttributeOperation operation)
  {
    this.keycloakSession = keycloakSession;
    this.userConverter = userConverter;
    this.operation = operation;
  }

  /**
   * grants the given realm roles, removes the role mappings that match the filter or replaces the role mappings that
   * match the filter with the given roles. Without a filter remove and replace apply to all realm role mappings
   *
   * @return true if a role mapping was changed
   */
  public boolean handleRealmRoleMemberships()
  {
    UserModel userModel = userConverter.getUserModel();
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    Set<RoleModel> rolesToGrant = new HashSet<>();
    // Remove operations carry no values, so only add and replace resolve roles. An unknown role
    // throws a BadRequestException before any mapping has changed.
    if (!operation.isRemoveOp())
    {
      operation.getValuesNode().forEach(roleNode -> rolesToGrant.add(getRealmRole(realmModel, roleNode)));
    }
    Set<RoleModel> currentRoles = userModel.getRealmRoleMappingsStream().collect(Collectors.toSet());
    Set<RoleModel> rolesToRemove = new HashSet<>();
    if (!operation.isAddOp())
    {
      currentRoles.stream().filter(this::isTarget).forEach(rolesToRemove::add);
      // For replace, a targeted role that is also given stays mapped instead of being deleted and
      // granted again, so it counts as no change.
      rolesToRemove.removeAll(rolesToGrant);
    }
    // A role the user already holds is not granted again, so adding an existing role returns
    // false. After this step both sets are disjoint, so the order of the two loops below does not
    // matter.
    rolesToGrant.removeAll(currentRoles);
    rolesToRemove.forEach(userModel::deleteRoleMapping);
    rolesToGrant.forEach(userModel::grantRole);
    return !rolesToRemove.isEmpty() || !rolesToGrant.isEmpty();
  }

  /**
   * @return true if the role is matched by the filter of the operation or if the operation has no filter
   */
  private boolean isTarget(RoleModel roleModel)
  {
    if (!operation.isWithFilter())
    {
      return true;
    }
    // The role is matched as a member with the role id as "value" and the role name as "display",
    // so filters can only compare these two.
    JsonNode role = Member.builder().value(roleModel.getId()).display(roleModel.getName()).build();
    return FilterResourceResolver.isElementMatching(role, operation.getAttributePath().getChild());
  }

  /**
   * finds the realm role by its id in "value" or else by its name in "display"
   *
   * @throws BadRequestException if the realm has no such role
   */
  public static RoleModel getRealmRole(RealmModel realmModel, JsonNode roleNode)
  {
    String value = roleNode.path("value").asText(null);
    String display = roleNode.path("display").asText(null);
    // A client role found by id is dropped, and the name in "display" is tried instead. If both
    // are missing, the message reads 'null'.
    return Optional.ofNullable(value)
                   .map(realmModel::getRoleById)
                   .filter(role -> !role.isClientRole())
                   .or(() -> Optional.ofNullable(display).map(realmModel::getRole))
                   .orElseThrow(() -> new BadRequestException(String.format("Realm role '%s' does not exist",
                                                                            Optional.ofNullable(value)
                                                                                    .orElse(display)),
                                                              "invalidValue"));
  }
}
