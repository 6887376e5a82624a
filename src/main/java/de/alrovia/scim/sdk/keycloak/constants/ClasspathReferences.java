package de.alrovia.scim.sdk.keycloak.constants;

/**
 * class containing references to classpath directories or files
 */
public final class ClasspathReferences
{

  /**
   * the base path for all admin ui resources
   */
  public static final String BASE_PATH = "/theme/scim/react-view";

  /**
   * the webadmin page template
   */
  public static final String WEBADMIN_PAGE = BASE_PATH + "/scim-webadmin-page.ftl";

  /**
   * Constants holder only; the private constructor prevents instantiation so the class is used
   * purely through its static fields.
   */
  private ClasspathReferences()
  {
  }
}
