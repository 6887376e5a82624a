// Stand-in for the SCIM SDK's client class of the same name: the meta-configuration loaded from a remote SCIM provider.
package de.alrovia.scim.sdk.client.resources;

import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.schemas.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Getter;


/**
 * the meta-configuration of a SCIM provider: its /ServiceProviderConfig, /ResourceTypes and /Schemas
 */
@Getter
@Builder
public class MetaConfiguration
{

  /**
   * the service provider configuration
   */
  private final ServiceProvider serviceProvider;

  /**
   * the resource types
   */
  private final List<ResourceType> resourceTypes;

  /**
   * the schemas
   */
  private final List<Schema> schemas;
}
