/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.complex;

import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import lombok.Builder;


/**
 * the bulk settings of the service provider (RFC 7643 section 5). Besides the RFC values it tells if bulk
 * requests may hold GET operations and if the resources of the operations are returned
 */
public class BulkConfig extends ScimObjectNode
{

  public BulkConfig()
  {}

  @Builder
  public BulkConfig(Boolean supported,
                    Integer maxOperations,
                    Long maxPayloadSize,
                    Boolean supportBulkGet,
                    Boolean returnResourcesEnabled,
                    Boolean returnResourcesByDefault)
  {
    setAttribute("supported", supported == null ? false : supported);
    setAttribute("maxOperations", maxOperations == null ? 1 : maxOperations);
    setAttribute("maxPayloadSize", maxPayloadSize == null ? 2097152L : maxPayloadSize);
    setAttribute("supportBulkGet", supportBulkGet);
    setAttribute("returnResourcesEnabled", returnResourcesEnabled);
    setAttribute("returnResourcesByDefault", returnResourcesByDefault);
  }

  public boolean isSupported()
  {
    return getBooleanAttribute("supported").orElse(false);
  }

  public int getMaxOperations()
  {
    return getIntegerAttribute("maxOperations").orElse(1);
  }

  public long getMaxPayloadSize()
  {
    return getLongAttribute("maxPayloadSize").orElse(2097152L);
  }

  public boolean isSupportBulkGet()
  {
    return getBooleanAttribute("supportBulkGet").orElse(false);
  }

  public boolean isReturnResourcesEnabled()
  {
    return getBooleanAttribute("returnResourcesEnabled").orElse(false);
  }

  public boolean isReturnResourcesByDefault()
  {
    return getBooleanAttribute("returnResourcesByDefault").orElse(false);
  }
}
