package de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.push;

/**
 * this enum defines the scim response type
 */
public enum PushSynchroResponseType
{
  /**
   * a local resource to remote resource was successfully created
   */
  CREATE_SUCCESS,

  /**
   * the creation of a resource that exists only locally, on the remote resource, was not successful
   */
  CREATE_FAIL,

  /**
   * a local resource to update the remote resource was successfully updated
   */
  UPDATE_SUCCESS,

  /**
   * the update of a local resource on the remote resource was not successful
   */
  UPDATE_FAIL,

  /**
   * indicates that the remote resource was neither created nor updated
   */
  IGNORED;
}
