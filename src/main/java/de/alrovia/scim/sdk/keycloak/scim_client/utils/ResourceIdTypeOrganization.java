package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import lombok.Getter;

/**
 * extends the standard default user-update with a potential organization-id that may be part of the update-operation
 */
@Getter
public abstract class ResourceIdTypeOrganization extends ResourceIdTypeUser
{

  /**
   * the organization that was included at the user-operation
   */
  private final String organizationId;

  /**
   * The organization-id may be null when the user-operation did not include an organization.
   */
  public ResourceIdTypeOrganization(String realmId, String resourceId, String organizationId)
  {
    super(realmId, resourceId);
    this.organizationId = organizationId;
  }
}
