package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * a filter used to not have all resources from the keycloak server being available in the remote server
 */
public enum RemoteProviderFilterType
{

  /**
   * a property filter applied on user attributes like email endsWith @gmail.com
   */
  PROPERTY,

  /**
   * a filter to only send users having a specific role to a remote scim server.
   *
   * <pre>
   *   <code>
   *     realmId:roleId
   *   </code>
   * </pre>
   *
   */
  ROLE,

  /**
   * a filter to only send users having a specific group assigned to a remote scim server.
   *
   * <pre>
   * <code>
   *   realmId:groupId
   * </code>
   * </pre>
   */
  GROUP,

  /**
   * a filter to only send users having a specific organization assigned to a remote scim server.
   */
  ORGANIZATION
}
