/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;


/**
 * a SCIM resource: a json object with schemas, id, externalId and meta (RFC 7643 section 3)
 */
public class ResourceNode extends ScimObjectNode
{

  public ResourceNode()
  {}

  /**
   * copies the fields of the given node into this resource
   */
  public ResourceNode(JsonNode jsonNode)
  {
    super(jsonNode);
  }

  /**
   * @return the schema URIs of the "schemas" attribute in their order
   */
  public Set<String> getSchemas()
  {
    return new LinkedHashSet<>(getSimpleArrayAttribute(AttributeNames.RFC7643.SCHEMAS));
  }

  public void setSchemas(Collection<String> schemas)
  {
    ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
    if (schemas != null)
    {
      new LinkedHashSet<>(schemas).forEach(arrayNode::add);
    }
    set(AttributeNames.RFC7643.SCHEMAS, arrayNode);
  }

  /**
   * adds the schema URI to the "schemas" attribute if it is not listed yet
   */
  public void addSchema(String schema)
  {
    Set<String> schemas = getSchemas();
    schemas.add(schema);
    setSchemas(schemas);
  }

  public void removeSchema(String schema)
  {
    Set<String> schemas = getSchemas();
    schemas.remove(schema);
    setSchemas(schemas);
  }

  public Optional<String> getId()
  {
    return getStringAttribute(AttributeNames.RFC7643.ID);
  }

  public void setId(String id)
  {
    setAttribute(AttributeNames.RFC7643.ID, id);
  }

  public Optional<String> getExternalId()
  {
    return getStringAttribute(AttributeNames.RFC7643.EXTERNAL_ID);
  }

  public void setExternalId(String externalId)
  {
    setAttribute(AttributeNames.RFC7643.EXTERNAL_ID, externalId);
  }

  public Optional<Meta> getMeta()
  {
    return getObjectAttribute(AttributeNames.RFC7643.META, Meta.class);
  }

  public void setMeta(Meta meta)
  {
    setAttribute(AttributeNames.RFC7643.META, meta);
  }
}
