package de.alrovia.scim.sdk.keycloak.scim.patch;

import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.keycloak.audit.ScimAdminEventBuilder;

import lombok.Builder;
import lombok.Getter;

import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;

/**
 * an admin event of a single patch-operation that changed data. It is collected while the patch request is handled
 * and registered once the whole request has changed the resource
 */
@Getter
@Builder
public class PatchAdminEvent
{

  private final OperationType operationType;

  /**
   * the keycloak resource type that is the subject of the patch-operation
   */
  private final ResourceType resourceType;

  /**
   * the id of the patched user, group or role
   */
  private final String resourceId;

  /**
   * the patch-operation as it was handled
   */
  private final PatchRequestOperation representation;

  /**
   * registers this event at the given builder with the keycloak resource path of the patched resource
   */
  public void registerEvent(ScimAdminEventBuilder scimAdminEventBuilder)
  {
    // A USER_ROLE_MAPPING... REALM_ROLE_MAPPING uses the resource id as a user id. All types not
    // listed use the roles-by-id path. Example: GROUP with id g1 gives "groups/g1".
    String resourcePath = switch (resourceType)
    {
      case USER -> String.format("users/%s", resourceId);
      case GROUP -> String.format("groups/%s", resourceId);
      case REALM_ROLE_MAPPING -> String.format("users/%s/role-mappings/realm", resourceId);
      default -> String.format("roles-by-id/%s", resourceId);
    };
    scimAdminEventBuilder.createEvent(operationType, resourceType, resourcePath, representation);
  }
}
