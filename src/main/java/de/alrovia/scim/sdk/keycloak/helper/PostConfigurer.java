package de.alrovia.scim.sdk.keycloak.helper;

/**
 * implemented by resource handlers that need their schemas to finish their setup. It is called after the resource
 * type of the handler was registered and all additional attribute details were added to its schemas
 */
public interface PostConfigurer
{

  /**
   * finishes the setup of the resource handler
   */
  void postConfigure();
}
