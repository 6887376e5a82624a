// Stand-in for the SCIM SDK's client class of the same name: a resource type as a remote SCIM provider describes it.
package de.alrovia.scim.sdk.client.resources;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import java.util.List;
import java.util.Optional;

import lombok.NoArgsConstructor;


/**
 * a resource type document of the /ResourceTypes endpoint (RFC 7643 section 6)
 */
@NoArgsConstructor
public class ResourceType extends ResourceNode
{

  public ResourceType(JsonNode jsonNode)
  {
    super(jsonNode);
  }

  public String getName()
  {
    return getStringAttribute(AttributeNames.RFC7643.NAME).orElse(null);
  }

  public Optional<String> getDescription()
  {
    return getStringAttribute(AttributeNames.RFC7643.DESCRIPTION);
  }

  public String getEndpoint()
  {
    return getStringAttribute(AttributeNames.RFC7643.ENDPOINT).orElse(null);
  }

  /**
   * @return the URI of the main schema
   */
  public String getSchema()
  {
    return getStringAttribute(AttributeNames.RFC7643.SCHEMA).orElse(null);
  }

  public List<SchemaExtensions> getSchemaExtensions()
  {
    return getArrayAttribute(AttributeNames.RFC7643.SCHEMA_EXTENSIONS, SchemaExtensions.class);
  }

  /**
   * a schema extension of the resource type
   */
  @NoArgsConstructor
  public static class SchemaExtensions extends ScimObjectNode
  {

    /**
     * @return the URI of the extension schema
     */
    public String getSchema()
    {
      return getStringAttribute(AttributeNames.RFC7643.SCHEMA).orElse(null);
    }

    public boolean isRequired()
    {
      return getBooleanAttribute(AttributeNames.RFC7643.REQUIRED).orElse(false);
    }
  }
}
