/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.complex;

import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;


/**
 * the patch settings of the service provider (RFC 7643 section 5). Besides the RFC value it holds the switches
 * of the patch handling for clients that do not follow RFC 7644
 */
public class PatchConfig extends ScimObjectNode
{

  public PatchConfig()
  {}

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

  public static PatchConfigBuilder builder()
  {
    return new PatchConfigBuilder();
  }

  /**
   * the builder of the patch settings. It is written out so that a subclass of the settings can extend it and keep
   * the chained calls.
   */
  public static class PatchConfigBuilder
  {

    protected Boolean supported;

    protected Boolean ignoreUnknownAttributes;

    protected Boolean doNotFailOnNoTarget;

    protected Boolean activateSailsPointWorkaround;

    protected Boolean activateMsAzureWorkaround;

    protected Boolean activateMsAzureValueSubAttributeWorkaround;

    protected Boolean msAzureComplexSimpleValueWorkaroundActive;

    public PatchConfigBuilder()
    {}

    public PatchConfigBuilder supported(Boolean value)
    {
      this.supported = value;
      return this;
    }

    public PatchConfigBuilder ignoreUnknownAttributes(Boolean value)
    {
      this.ignoreUnknownAttributes = value;
      return this;
    }

    public PatchConfigBuilder doNotFailOnNoTarget(Boolean value)
    {
      this.doNotFailOnNoTarget = value;
      return this;
    }

    public PatchConfigBuilder activateSailsPointWorkaround(Boolean value)
    {
      this.activateSailsPointWorkaround = value;
      return this;
    }

    public PatchConfigBuilder activateMsAzureWorkaround(Boolean value)
    {
      this.activateMsAzureWorkaround = value;
      return this;
    }

    public PatchConfigBuilder activateMsAzureValueSubAttributeWorkaround(Boolean value)
    {
      this.activateMsAzureValueSubAttributeWorkaround = value;
      return this;
    }

    public PatchConfigBuilder msAzureComplexSimpleValueWorkaroundActive(Boolean value)
    {
      this.msAzureComplexSimpleValueWorkaroundActive = value;
      return this;
    }

    public PatchConfig build()
    {
      return new PatchConfig(supported,
                             ignoreUnknownAttributes,
                             doNotFailOnNoTarget,
                             activateSailsPointWorkaround,
                             activateMsAzureWorkaround,
                             activateMsAzureValueSubAttributeWorkaround,
                             msAzureComplexSimpleValueWorkaroundActive);
    }
  }
}
