package de.alrovia.scim.sdk.keycloak;

/**
 * validates the license key of the plugin. The implementation is found with the {@link java.util.ServiceLoader}
 */
public interface LicenseKeyValidator
{

  /**
   * @param licenseKey the configured license key, null if none was configured
   * @return true if the license key is valid
   */
  boolean validateLicenseKey(String licenseKey);
}
