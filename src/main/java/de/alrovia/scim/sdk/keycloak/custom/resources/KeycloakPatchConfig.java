package de.alrovia.scim.sdk.keycloak.custom.resources;

import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;

import lombok.Builder;

/**
 * the patch settings of a SCIM service provider extended by the keycloak specific setting that tells if a patch
 * request answers with the patched resource
 */
public class KeycloakPatchConfig extends PatchConfig
{

  /**
   * the name of the attribute that holds the patchReturnResources setting
   */
  private static final String PATCH_RETURN_RESOURCES = "patchReturnResources";

  /**
   * Leaves patchReturnResources unset, which reads as false.
   */
  public KeycloakPatchConfig()
  {}

  @Builder
  public KeycloakPatchConfig(Boolean supported,
                             Boolean ignoreUnknownAttributes,
                             Boolean doNotFailOnNoTarget,
                             Boolean activateSailsPointWorkaround,
                             Boolean activateMsAzureWorkaround,
                             Boolean activateMsAzureValueSubAttributeWorkaround,
                             Boolean msAzureComplexSimpleValueWorkaroundActive,
                             Boolean patchReturnResources)
  {
    super(supported,
          ignoreUnknownAttributes,
          doNotFailOnNoTarget,
          activateSailsPointWorkaround,
          activateMsAzureWorkaround,
          activateMsAzureValueSubAttributeWorkaround,
          msAzureComplexSimpleValueWorkaroundActive);
    // Stored as a plain attribute beside the standard patch settings. A null value reads as false
    // through isPatchReturnResources.
    setAttribute(PATCH_RETURN_RESOURCES, patchReturnResources);
  }

  /**
   * @return true if a patch request answers with the patched resource
   */
  public boolean isPatchReturnResources()
  {
    return getBooleanAttribute(PATCH_RETURN_RESOURCES).orElse(false);
  }

  /**
   * lets the builder of this class take the place of the builder of {@link PatchConfig}
   */
  public static class KeycloakPatchConfigBuilder extends PatchConfigBuilder
  {}
}
