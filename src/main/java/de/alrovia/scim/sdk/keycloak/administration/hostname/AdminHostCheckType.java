/*
 * Chooses, from a configuration string, how strictly an admin request URL must match the
 * configured host, then tests request URLs against it by plain prefix comparison. getByString maps
 * the string to a constant, defaulting to STRICT. Each constant hands isAccessAllowed and
 * getExpectedUrl to its own stateless AccessCheck. That check reads one of the two URLs held in an
 * AdminHostRecord.
 */
package de.alrovia.scim.sdk.keycloak.administration.hostname;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum AdminHostCheckType
{
  /**
   * requests can only be made to the full base url which is the hostname plus the context path
   */
  STRICT("strict", new StrictAccessCheck()),
  /**
   * requests can be made to the base url of the hostname without the context path
   */
  NO_CONTEXT_PATH("no-context-path", new NoContextPathAccessCheck());

  private String value;

  private AccessCheck accessCheck;

  AdminHostCheckType(String value, AccessCheck accessCheck)
  {
    this.value = value;
    this.accessCheck = accessCheck;
  }

  /**
   * Matching is exact and case-sensitive, so "Strict" fits no constant and falls through to the
   * warning and STRICT.
   */
  public static AdminHostCheckType getByString(String configValue)
  {
    // Null, empty or whitespace-only input counts as unset and quietly selects STRICT without
    // logging.
    if (StringUtils.isBlank(configValue))
    {
      return STRICT;
    }
    for (AdminHostCheckType adminHostCheckType : AdminHostCheckType.values())
    {
      if (StringUtils.equals(configValue, adminHostCheckType.value))
      {
        return adminHostCheckType;
      }
    }

    log.warn("Was not able to determine configuration value '{}' to AdminHostCheckType. Accepted values are {}",
             configValue,
             Arrays.stream(values()).map(AdminHostCheckType::getValue).toList());
    return STRICT;
  }

  /**
   * Passes or fails by whether requestUrl begins with the base URL the constant's check selects
   * from the record.
   */
  public boolean isAccessAllowed(AdminHostRecord adminHostRecord, String requestUrl)
  {
    return accessCheck.isAccessAllowed(adminHostRecord, requestUrl);
  }

  public String getExpectedUrl(AdminHostRecord adminUrl)
  {
    return accessCheck.getExpectedBaseUrl(adminUrl);
  }

  public String getValue()
  {
    return this.value;
  }


  private interface AccessCheck
  {

    public boolean isAccessAllowed(AdminHostRecord adminHostRecord, String requestUrl);

    String getExpectedBaseUrl(AdminHostRecord adminUrl);
  }

  private static class StrictAccessCheck implements AccessCheck
  {

    @Override
    public boolean isAccessAllowed(AdminHostRecord adminHostRecord, String requestUrl)
    {
      return requestUrl.startsWith(adminHostRecord.fullBaseUrl());
    }

    @Override
    public String getExpectedBaseUrl(AdminHostRecord adminUrl)
    {
      return adminUrl.fullBaseUrl();
    }
  }

  private static class NoContextPathAccessCheck implements AccessCheck
  {

    @Override
    public boolean isAccessAllowed(AdminHostRecord adminHostRecord, String requestUrl)
    {
      // The shorter prefix accepts any path on the host, including those under the context path.
      return requestUrl.startsWith(adminHostRecord.baseUrlNoContextPath());
    }

    @Override
    public String getExpectedBaseUrl(AdminHostRecord adminUrl)
    {
      return adminUrl.baseUrlNoContextPath();
    }
  }

}
