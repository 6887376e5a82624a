package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * an enumeration holding all available authentication types for remote scim access
 */
public enum AuthenticationType
{

  /**
   * basic authentication in which a username and password will be provided
   */
  BASIC,

  /**
   * a bearer token that needs to be obtained outside of this remote provider configuration
   */
  BEARER,

  /**
   * opens authentication with client credentials configured like in the identity provider configuration of keycloak
   */
  CLIENT_CREDENTIALS_GRANT,

  /**
   * an authentication by mutual tls client/server certificates
   */
  MUTUAL_TLS_CLIENT_AUTH,

  /**
   * an api-key that can be sent as http-header-parameter
   */
  API_KEY
}
