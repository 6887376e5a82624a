package de.alrovia.scim.sdk.keycloak.constants;

/**
 * static rest context paths
 */
public final class ContextPaths
{

  /**
   * the base path from which the scim interface will be available
   */
  public static final String SCIM_BASE_PATH = "scim";

  /**
   * the scim version path
   */
  public static final String SCIM_VERSION_PATH = "/v2";

  /**
   * the base path from which the frontend will be available
   */
  public static final String ADMIN = "/admin";

  /**
   * the base path for the admin frontend
   */
  public static final String ADMINISTRATION_FRONTEND = "/frontend";

  /**
   * the base path for admin resources like css and js
   */
  public static final String ADMINISTRATION_RESOURCES = "/resources";

  /**
   * the endpoint specific to the admin backend functionality
   */
  public static final String ADMINISTRATION_BACKEND = "/backend";

  /**
   * the import and export end point
   */
  public static final String ADMINISTRATION_IMPORT_EXPORT = "/import-export";

  /**
   * the import end point
   */
  public static final String ADMINISTRATION_IMPORT = "/import";

  /**
   * the export end point
   */
  public static final String ADMINISTRATION_EXPORT = "/export";

  /**
   * the path to obtain all resources like css or images
   */
  public static final String BASE_RESOURCE_PATH = "/realms/master/" + SCIM_BASE_PATH + ADMIN + ADMINISTRATION_FRONTEND
                                                  + ADMINISTRATION_RESOURCES;

  /**
   * the path to obtain all javascript resources
   */
  public static final String JS_RESOURCES_PATH = BASE_RESOURCE_PATH + "/js";

  /**
   * the path to all image resources
   */
  public static final String IMAGES_RESOURCES_PATH = BASE_RESOURCE_PATH + "/images";

  /**
   * Only static path constants live here, so the private constructor blocks instances.
   * BASE_RESOURCE_PATH is fixed to the master realm and resolves to
   * "/realms/master/scim/admin/frontend/resources", so changing any of the joined segments moves
   * every js and image path with it.
   */
  private ContextPaths()
  {
  }
}
