/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.schemas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.ResourceNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;


/**
 * a resource schema read from its json definition (RFC 7643 section 7). The attributes of the json definition are
 * replaced by {@link SchemaAttribute} nodes, so that changes on them show in this schema.
 */
public class Schema extends ResourceNode
{

  /**
   * the top level attributes in the order of the definition
   */
  private final List<SchemaAttribute> attributes = new ArrayList<>();

  /**
   * all attributes and sub-attributes by their lower case scim node name, e.g. "emails.value"
   */
  private final Map<String, SchemaAttribute> attributeRegister = new HashMap<>();

  /**
   * reads the schema from a copy of the given definition
   */
  public Schema(JsonNode jsonNode)
  {
    super(jsonNode == null ? null : jsonNode.deepCopy());
    JsonNode attributesNode = get(AttributeNames.RFC7643.ATTRIBUTES);
    if (attributesNode instanceof ArrayNode arrayNode)
    {
      for ( int i = 0 ; i < arrayNode.size() ; i++ )
      {
        SchemaAttribute schemaAttribute = new SchemaAttribute(this, null, arrayNode.get(i));
        arrayNode.set(i, schemaAttribute);
        attributes.add(schemaAttribute);
      }
    }
  }

  /**
   * adds an attribute definition that is part of this schema's view but not of its json definition, like the common
   * attributes "id" and "externalId" of a resource schema
   *
   * @return the new attribute, or the one of the same name that this schema already holds
   */
  public SchemaAttribute addAttribute(JsonNode attributeDefinition)
  {
    SchemaAttribute existing = getSchemaAttribute(attributeDefinition.path(AttributeNames.RFC7643.NAME).asText());
    if (existing != null)
    {
      return existing;
    }
    SchemaAttribute schemaAttribute = new SchemaAttribute(this, null, attributeDefinition);
    attributes.add(schemaAttribute);
    return schemaAttribute;
  }

  /**
   * called by each new attribute to make it known by its name
   */
  void register(SchemaAttribute schemaAttribute)
  {
    attributeRegister.put(schemaAttribute.getScimNodeName().toLowerCase(), schemaAttribute);
  }

  /**
   * @return the id of the schema, its URI
   */
  public String getNonNullId()
  {
    return getId().orElseThrow(() -> new IllegalStateException("Schema without id: " + this));
  }

  public Optional<String> getName()
  {
    return getStringAttribute(AttributeNames.RFC7643.NAME);
  }

  public Optional<String> getDescription()
  {
    return getStringAttribute(AttributeNames.RFC7643.DESCRIPTION);
  }

  public List<SchemaAttribute> getAttributes()
  {
    return Collections.unmodifiableList(attributes);
  }

  /**
   * @return all attributes and sub-attributes of this schema
   */
  public List<SchemaAttribute> getAllAttributes()
  {
    return new ArrayList<>(attributeRegister.values());
  }

  /**
   * finds an attribute by its scim node name, e.g. "userName" or "name.givenName", without regard to case
   *
   * @return the attribute or null if this schema does not define it
   */
  public SchemaAttribute getSchemaAttribute(String scimNodeName)
  {
    return scimNodeName == null ? null : attributeRegister.get(scimNodeName.toLowerCase());
  }
}
