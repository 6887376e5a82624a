// Stand-in for the SCIM SDK's client class of the same name: the details of loading a remote provider's meta-configuration.
package de.alrovia.scim.sdk.client.builder.config;

import java.util.Set;

import lombok.Builder;


/**
 * the details of a request that loads the meta-configuration (/ServiceProviderConfig, /ResourceTypes and /Schemas)
 * of a remote SCIM provider. The endpoints are always the standard ones
 */
@Builder
public class MetaConfigRequestDetails
{

  /**
   * the URIs of the schemas that describe the SCIM meta endpoints themselves
   */
  public static final Set<String> DEFAULT_META_SCHEMA_URIS = Set.of("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig",
                                                                    "urn:ietf:params:scim:schemas:core:2.0:ResourceType",
                                                                    "urn:ietf:params:scim:schemas:core:2.0:Schema");

  /**
   * the names of the resource types that describe the SCIM meta endpoints themselves
   */
  public static final Set<String> DEFAULT_META_RESOURCE_TYPES_NAMES = Set.of("ServiceProviderConfig",
                                                                             "ResourceType",
                                                                             "Schema");

}
