package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * Chooses how an existing remote resource is updated: one full PUT, or one of two patch forms
 * built from the differences.
 */
public enum ScimClientUpdateStrategy
{

  /**
   * Fully updates an existing resource by sending the all resource data in a PUT operation
   */
  FULL_UPDATE,

  /**
   * Will transform the new resource into a patch operation but just sends the differences in the request that
   * actually changed
   */
  PATCH_RESOURCE,

  /**
   * create a patch operation by the difference and configuration and send it to the remote scim server
   */
  PATCH_PATH_OPS
}
