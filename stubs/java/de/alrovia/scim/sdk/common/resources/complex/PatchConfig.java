/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.complex;

import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import lombok.Builder;


/**
 * the patch settings of the service provider (RFC 7643 section 5). Besides the RFC value it holds the switches
 * of the patch handling for clients that do not follow RFC 7644
 */
public class PatchConfig extends ScimObjectNode
{

  public PatchConfig()
  {}

  @Builder
  public PatchConfig(Boolean supported,
                     Boolean ignoreUnknownAttributes,
                     Boolean doNotFailOnNoTarget,
                     Boolean activateSailsPointWorkaround,
                     Boolean activateMsAzureWorkaround,
                     Boolean activateMsAzureValueSubAttributeWorkaround,
                     Boolean msAzureComplexSimpleValueWorkaroundActive)
  {
    setAttribute("supported", supported == null ? false : supported);
    setAttribute("ignoreUnknownAttributes", ignoreUnknownAttributes);
    setAttribute("doNotFailOnNoTarget", doNotFailOnNoTarget);
    setAttribute("activateSailsPointWorkaround", activateSailsPointWorkaround);
    setAttribute("activateMsAzureWorkaround", activateMsAzureWorkaround);
    setAttribute("activateMsAzureValueSubAttributeWorkaround", activateMsAzureValueSubAttributeWorkaround);
    setAttribute("msAzureComplexSimpleValueWorkaroundActive", msAzureComplexSimpleValueWorkaroundActive);
  }

  public boolean isSupported()
  {
    return getBooleanAttribute("supported").orElse(false);
  }

  public boolean isIgnoreUnknownAttributes()
  {
    return getBooleanAttribute("ignoreUnknownAttributes").orElse(false);
  }

  public boolean isDoNotFailOnNoTarget()
  {
    return getBooleanAttribute("doNotFailOnNoTarget").orElse(false);
  }

  public boolean isSailsPointWorkaroundActive()
  {
    return getBooleanAttribute("activateSailsPointWorkaround").orElse(false);
  }

  public boolean isMsAzureFilterWorkaroundActive()
  {
    return getBooleanAttribute("activateMsAzureWorkaround").orElse(false);
  }

  public boolean isMsAzureValueSubAttributeWorkaroundActive()
  {
    return getBooleanAttribute("activateMsAzureValueSubAttributeWorkaround").orElse(false);
  }

  public boolean isMsAzureComplexSimpleValueWorkaroundActive()
  {
    return getBooleanAttribute("msAzureComplexSimpleValueWorkaroundActive").orElse(false);
  }

  /**
   * the builder of the patch settings. It is declared here with a public constructor so that the builder of a
   * subclass of the settings can extend it and keep the chained calls; lombok fills in its members.
   */
  public static class PatchConfigBuilder
  {

    public PatchConfigBuilder()
    {}
  }
}
