/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.complex;

import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import lombok.Builder;


/**
 * the sort settings of the service provider (RFC 7643 section 5)
 */
public class SortConfig extends ScimObjectNode
{

  public SortConfig()
  {}

  @Builder
  public SortConfig(Boolean supported)
  {
    setAttribute("supported", supported == null ? false : supported);
  }

  public boolean isSupported()
  {
    return getBooleanAttribute("supported").orElse(false);
  }
}
