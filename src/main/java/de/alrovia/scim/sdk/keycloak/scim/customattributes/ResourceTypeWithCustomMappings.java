package de.alrovia.scim.sdk.keycloak.scim.customattributes;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * represents a {@link ResourceType} that is used for custom attribute mapping and remote scim client communication
 */
public class ResourceTypeWithCustomMappings implements AttributeHelper
{

  private final ResourceType resourceType;

  /**
   * the resource assignment of this resource type
   */
  private final ResourceAssignment resourceAssignment;

  /**
   * the custom mapping register maps the configured database attribute names to the schema attribute
   */
  private final Map<String, SchemaAttribute> customMappingRegister;

  /**
   * the config object that holds data for remote resource filtering
   */
  private final RemoteResourceFiltering remoteResourceFiltering;

  public ResourceTypeWithCustomMappings(ResourceType resourceType,
                                        ResourceAssignment resourceAssignment,
                                        RemoteResourceFiltering remoteResourceFiltering)
  {
    this.resourceType = resourceType;
    this.resourceAssignment = resourceAssignment;
    // The register is built once here, so later changes to the resource type's attributes are not
    // reflected.
    this.customMappingRegister = retrieveCustomAttributeMappings(resourceType);
    this.remoteResourceFiltering = remoteResourceFiltering;
  }

  private Map<String, SchemaAttribute> retrieveCustomAttributeMappings(ResourceType resourceType)
  {
    Map<String, SchemaAttribute> customMappingRegister = new HashMap<>();
    for ( SchemaAttribute attribute : resourceType.getAttributeRegister().values())
    {
      // The key is the database mapping name, not the SCIM name. If two attributes map to the same
      // name, the one iterated last replaces the other.
      String customMappingName = getDatabaseAttributeMappingName(attribute);
      customMappingRegister.put(customMappingName, attribute);
    }
    return customMappingRegister;
  }

  /**
   * retrieves the update strategy that should be used for synchronization to the remote client
   *
   * @return the update strategy
   */
  public ScimClientUpdateStrategy getUpdateStrategy()
  {
    // The stored text must equal a ScimClientUpdateStrategy constant name exactly, otherwise
    // valueOf throws IllegalArgumentException.
    return ScimClientUpdateStrategy.valueOf(resourceType.get("scimRemoteUpdateStrategy")
                                                        .textValue());
  }

  public AttributeNameMappingStrategyType getAttributeNamingStrategy()
  {
    // The stored text must equal an AttributeNameMappingStrategyType constant name exactly,
    // otherwise valueOf throws IllegalArgumentException.
    return AttributeNameMappingStrategyType.valueOf(resourceType.get("patchAttributeNamingStrategy")
                                                                .textValue());
  }

  public Optional<SchemaAttribute> getSchemaAttribute(String scimNodeName)
  {
    return resourceType.getSchemaAttribute(scimNodeName);
  }

  public ResourceType getResourceType()
  {
    return resourceType;
  }

  public ResourceAssignment getResourceAssignment()
  {
    return resourceAssignment;
  }

  public Map<String, SchemaAttribute> getCustomMappingRegister()
  {
    return customMappingRegister;
  }

  public RemoteResourceFiltering getRemoteResourceFiltering()
  {
    return remoteResourceFiltering;
  }

}
