// Stand-in for the licence-bound check of group listings: it refuses unless the licence flag is valid.
package de.alrovia.scim.sdk.keycloak.license;

import de.alrovia.scim.sdk.common.exceptions.ForbiddenException;
import de.alrovia.scim.sdk.keycloak.ListResourcesCheck;
import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;

/**
 * stand-in for the check of group listings: without a valid licence no group list is returned
 */
public class LicensedListResourcesCheck implements ListResourcesCheck
{

  @Override
  public void validateGroupCount(long totalResults)
  {
    if (!ScimPluginConfiguration.isLicenseKeyValid())
    {
      throw new ForbiddenException("Listing groups requires a valid license key");
    }
  }
}
