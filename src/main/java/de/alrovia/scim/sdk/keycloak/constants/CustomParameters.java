package de.alrovia.scim.sdk.keycloak.constants;

import org.apache.commons.lang3.StringUtils;

/**
 * provides some constants for keycloak specific scim endpoints
 */
public final class CustomParameters
{

  /**
   * the url request parameter for the aliases of the organizations
   */
  public static final String ORGANIZATION_ALIASES = "kc.organizationAliases";


  /**
   * the headerproperty that can be used instead of the {@link #ORGANIZATION_ALIASES}
   */
  public static final String ORGANIZATION_ALIASES_HEADER = "KC-Organization-Aliases";

  /**
   * if set to true then the patch result will be returned to the client
   */
  public static final String RETURN_PATCH_RESULT = "returnPatchResult";

  /**
   * the placeholder that is returned instead of a real password
   */
  public static final String PASSWORD_PLACEHOLDER = "***************";

  /**
   * returns null for a blank password, otherwise the password itself or the placeholder
   */
  public static String getPassword(String mappedIdpPassword, boolean returnRealPassword)
  {
    // Blank covers null, empty and whitespace-only values, and all of them yield null rather than
    // the placeholder, so a caller can tell "no password" from "password hidden".
    if (StringUtils.isBlank(mappedIdpPassword))
    {
      return null;
    }
    else
    {
      // The placeholder is always the same fifteen asterisks regardless of the real length, so it
      // reveals nothing about the stored password.
      return returnRealPassword ? mappedIdpPassword : PASSWORD_PLACEHOLDER;
    }
  }

  private CustomParameters()
  {
    // Throwing instead of an empty body also stops instantiation through reflection.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
