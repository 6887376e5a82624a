package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * static locations on the classpath with the keycloak feature specific files
 */
public final class ResourceLocations
{

  /**
   * the path to this packages classpath root directory
   */
  public static final String BASE_PATH = "/de/alrovia/scim/sdk/keycloak/custom";

  /**
   * the path to the subdirectory in which all resource-definitions are located
   */
  public static final String RESOURCES_PATH = BASE_PATH + "/resources";

  /**
   * the scim service provider with which the keycloak service provider will be served
   */
  public static final String SCIM_KEYCLOAK_SERVICE_PROVIDER_RESOURCE = RESOURCES_PATH
                                                                       + "/scim-keycloak-service-provider.json";

  /**
   * this is the resource schema endpoint that will return all keycloak attributes including the keycloak core fields
   * in a scim readable type. The attribute will be returned as scim schema and can be extended with custom attributes
   */
  public static final String SCIM_KEYCLOAK_RESOURCE_SCHEMA_RESOURCE = RESOURCES_PATH
                                                                      + "/scim-keycloak-schema.json";

  /**
   * the scim representation of a schema attribute. This schema attribute is used to define how the entries of the
   * resource schemas will behave.
   */
  public static final String SCIM_KEYCLOAK_SCHEMA_ATTRIBUTE_RESOURCE = RESOURCES_PATH
                                                                       + "/scim-keycloak-schema-attribute.json";

  /**
   * the endpoint for obtaining the available scim resource types of keycloak
   */
  public static final String SCIM_KEYCLOAK_RESOURCE_TYPE_RESOURCE = RESOURCES_PATH
                                                                    + "/scim-keycloak-resource-type.json";

  /**
   * a scim resource that will provide RealmInfos provided as custom extension
   */
  public static final String SCIM_KEYCLOAK_REALM_INFOS_RESOURCE = RESOURCES_PATH
                                                                  + "/scim-keycloak-realm-infos.json";

  /**
   * provides the scim representation of a migration
   */
  public static final String SCIM_MIGRATION_RESOURCE = RESOURCES_PATH + "/scim-keycloak-migration.json";

  /**
   * the realm role resource to provide them as a scim resource type with which users can be assigned
   */
  public static final String SCIM_REALM_ROLE_RESOURCE = RESOURCES_PATH + "/scim-keycloak-realm-role.json";

  /**
   * the scim remote provider resource to provide a scim representation for all remote provider configurations
   */
  public static final String SCIM_REMOTE_PROVIDER_RESOURCE = RESOURCES_PATH + "/scim-remote-provider.json";

  /**
   * the remote provider filter attribute scim representation
   */
  public static final String SCIM_REMOTE_PROVIDER_FILTERING_RESOURCE = RESOURCES_PATH
                                                                       + "/scim-remote-provider-filtering.json";

  /**
   * the synchronizations that were previously triggered on a remote server and can be monitored
   */
  public static final String REMOTE_SYNCHRO_RESOURCE = RESOURCES_PATH + "/remote-synchro-resource.json";

  /**
   * all resource types provided
   */
  public static final String RESOURCE_TYPES_PATH = BASE_PATH + "/resourcetypes";

  /**
   * the scim service provider resource type for the keycloak server
   */
  public static final String BACKEND_SERVICE_PROVIDER_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                                      + "/scim-service-provider-resource-type.json";

  /**
   * the scim resource type definition for the schema resources for the admin backend
   */
  public static final String BACKEND_RESOURCE_SCHEMAS_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                                      + "/scim-keycloak-schema-resource-type.json";

  /**
   * the scim resource type definition for the attributes of a resource schema
   */
  public static final String BACKEND_SCHEMAS_ATTRIBUTES_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                                        + "/scim-keycloak-schema-attribute-resource-type.json";

  /**
   * the scim resource type definition for resource types
   */
  public static final String BACKEND_RESOURCE_TYPES_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                                    + "/scim-keycloak-resource-type.json";

  /**
   * the definition of the migration resource type that will allow to execute custom migrations on the keycloak server
   */
  public static final String BACKEND_MIGRATION_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                               + "/scim-keycloak-migration-resource-type.json";

  /**
   * the resource type for the realm roles to attach the resource type to the scim realm infos resource for usage by
   * users
   */
  public static final String SCIM_REALM_ROLE_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                             + "/scim-realm-roles-resource-type.json";

  /**
   * the resource type for the remote provider configuration
   */
  public static final String BACKEND_SCIM_REMOTE_PROVIDER_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                                          + "/scim-remote-provider-resource-type.json";

  /**
   * resource type for the remote synchronizations
   */
  public static final String BACKEND_REMOTE_SYNCHRO_RESOURCE_TYPE = RESOURCE_TYPES_PATH
                                                                    + "/remote-synchro-resource-type.json";

  /**
   * Only classpath location constants live here, so instantiation is prevented. Every resource
   * path is built from BASE_PATH plus either "/resources" or "/resourcetypes", so the JSON files
   * must sit in those two directories under the package root; renaming BASE_PATH or either
   * subdirectory relocates every lookup at once. Note that the resource definition and the
   * resource type definition both use the file name scim-keycloak-resource-type.json but in
   * different directories, so they are distinct files and must not be merged. The other resource
   * type files share a "-resource-type.json" suffix, while resource files do not, which is how the
   * two kinds can be told apart by name. Each constant is an absolute classpath path starting with
   * a slash, so it is resolved from the classpath root rather than relative to any class. A
   * missing or moved file is only noticed at the point where it is loaded, not at compile time, so
   * any change to these strings must be matched by moving the file on the classpath.
   */
  private ResourceLocations()
  {
  }
}
