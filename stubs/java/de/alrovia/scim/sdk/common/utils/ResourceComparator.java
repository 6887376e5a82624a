/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.utils;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/**
 * compares two resources attribute by attribute along their schemas. The order of the values of multivalued
 * attributes does not matter, a missing value equals an empty one, and texts that are not case exact are compared
 * without regard to case.
 */
public class ResourceComparator
{

  private final Schema mainSchema;

  private final List<Schema> extensions;

  /**
   * the attributes that are left out of the comparison
   */
  private final List<SchemaAttribute> attributes;

  /**
   * @param attributes the attributes the handling type refers to
   * @param attributeHandlingType tells that the given attributes are left out
   */
  public ResourceComparator(Schema mainSchema,
                            List<Schema> extensions,
                            List<SchemaAttribute> attributes,
                            AttributeHandlingType attributeHandlingType)
  {
    this.mainSchema = mainSchema;
    this.extensions = extensions;
    this.attributes = attributes;
  }

  /**
   * @return true if the two resources have the same values in all compared attributes
   */
  public boolean equals(ResourceNode resource, ResourceNode otherResource)
  {
    if (!isObjectEqual(mainSchema.getAttributes(), resource, otherResource))
    {
      return false;
    }
    for ( Schema extension : extensions )
    {
      JsonNode extensionNode = resource.path(extension.getNonNullId());
      JsonNode otherExtensionNode = otherResource.path(extension.getNonNullId());
      if (!isObjectEqual(extension.getAttributes(), extensionNode, otherExtensionNode))
      {
        return false;
      }
    }
    return true;
  }

  private boolean isObjectEqual(List<SchemaAttribute> schemaAttributes, JsonNode node, JsonNode otherNode)
  {
    for ( SchemaAttribute schemaAttribute : schemaAttributes )
    {
      if (attributes.contains(schemaAttribute))
      {
        continue;
      }
      List<JsonNode> values = toValues(node.get(schemaAttribute.getName()));
      List<JsonNode> otherValues = toValues(otherNode.get(schemaAttribute.getName()));
      if (values.size() != otherValues.size())
      {
        return false;
      }
      List<JsonNode> unmatched = new ArrayList<>(otherValues);
      for ( JsonNode value : values )
      {
        JsonNode match = unmatched.stream()
                                  .filter(otherValue -> isValueEqual(schemaAttribute, value, otherValue))
                                  .findFirst()
                                  .orElse(null);
        if (match == null)
        {
          return false;
        }
        unmatched.remove(match);
      }
    }
    return true;
  }

  private boolean isValueEqual(SchemaAttribute schemaAttribute, JsonNode value, JsonNode otherValue)
  {
    if (Type.COMPLEX.equals(schemaAttribute.getType()))
    {
      return isObjectEqual(schemaAttribute.getSubAttributes(), value, otherValue);
    }
    if (value.isTextual() && otherValue.isTextual() && !schemaAttribute.isCaseExact())
    {
      return value.asText().toLowerCase(Locale.ROOT).equals(otherValue.asText().toLowerCase(Locale.ROOT));
    }
    return value.asText().equals(otherValue.asText());
  }

  /**
   * @return the values of a node; null, empty texts and empty arrays have none
   */
  private static List<JsonNode> toValues(JsonNode node)
  {
    List<JsonNode> values = new ArrayList<>();
    if (node == null || node.isNull())
    {
      return values;
    }
    if (node.isArray())
    {
      node.forEach(value -> values.addAll(toValues(value)));
    }
    else if (!(node.isTextual() && node.asText().isEmpty()))
    {
      values.add(node);
    }
    return values;
  }

  /**
   * tells how the attributes given to the comparator are used
   */
  public enum AttributeHandlingType
  {
    /**
     * the given attributes are left out
     */
    EXCLUDE
  }
}
