package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * a container object of available endpoints for the various configuration and management resources that are not
 * scim resources but keycloak specific endpoints
 */
public final class ResourceEndpoints
{

  /**
   * the scim service provider endpoint to provide specific service provider details instead the scim service provider
   * details
   */
  public static final String KEYCLOAK_SERVICE_PROVIDER_ENDPOINT = "/KeycloakServiceProviderConfig";

  /**
   * a resource endpoint to obtain the scim resource schemas for the keycloak user attributes
   */
  public static final String KEYCLOAK_RESOURCE_SCHEMA_ENDPOINT = "/KeycloakResourceSchemas";

  /**
   * the resource type endpoint for the keycloak resource types
   */
  public static final String KEYCLOAK_RESOURCE_TYPE_ENDPOINT = "/KeycloakResourceTypes";

  /**
   * an endpoint to define the behavior of the resource schemas
   */
  public static final String KEYCLOAK_RESOURCE_SCHEMA_ATTRIBUTES_ENDPOINT = "/KeycloakResourceSchemaAttributes";

  /**
   * a resource type that allows to execute migration scripts on provided realms without changing the used provider of
   * the realms
   */
  public static final String SCIM_MIGRATION_ENDPOINT = "/ScimMigration";

  /**
   * the realm roles endpoint for which users can be assigned.
   */
  public static final String SCIM_REALM_ROLES_ENDPOINT = "/RealmRoles";

  /**
   * an endpoint for the configuration of remote SCIM provider
   */
  public static final String SCIM_REMOTE_PROVIDER_ENDPOINT = "/RemoteScimProviderConfig";

  /**
   * an endpoint to follow the status of remote synchronisations in which the synchronisation was done by api interface
   */
  public static final String REMOTE_SYNCHRO_ENDPOINT = "/RemoteSynchronization";


  /**
   * Only static endpoint constants live here, so instantiation is prevented. Each value starts
   * with a slash and is meant to be appended to a base path; changing one changes the url clients
   * must call.
   */
  private ResourceEndpoints()
  {
  }
}
