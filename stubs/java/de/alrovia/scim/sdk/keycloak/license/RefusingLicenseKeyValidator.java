// Stand-in for the licence server's key check of the plugin: it refuses every key.
package de.alrovia.scim.sdk.keycloak.license;

import de.alrovia.scim.sdk.keycloak.LicenseKeyValidator;

/**
 * stand-in for the license key validation: no key is ever accepted
 */
public class RefusingLicenseKeyValidator implements LicenseKeyValidator
{

  @Override
  public boolean validateLicenseKey(String licenseKey)
  {
    return false;
  }
}
