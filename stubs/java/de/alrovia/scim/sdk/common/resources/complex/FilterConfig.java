/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.complex;

import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import lombok.Builder;


/**
 * the filter settings of the service provider (RFC 7643 section 5)
 */
public class FilterConfig extends ScimObjectNode
{

  public FilterConfig()
  {}

  @Builder
  public FilterConfig(Boolean supported, Integer maxResults)
  {
    setAttribute("supported", supported == null ? false : supported);
    setAttribute("maxResults", maxResults == null ? 50 : maxResults);
  }

  public boolean isSupported()
  {
    return getBooleanAttribute("supported").orElse(false);
  }

  public int getMaxResults()
  {
    return getIntegerAttribute("maxResults").orElse(50);
  }
}
