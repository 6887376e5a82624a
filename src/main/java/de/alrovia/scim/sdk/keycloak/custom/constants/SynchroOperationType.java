package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * Records which kind of write a synchronisation sent to the remote server.
 */
public enum SynchroOperationType
{

  /**
   * a full object creation
   */
  CREATE,

  /**
   * a update that will replace some data on the remote server
   */
  UPDATE,

  /**
   * a synchronization made by scim patch operation
   */
  PATCH;
}
