/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.schemas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.ReferenceTypes;
import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.constants.enums.Uniqueness;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.utils.TimeUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;


/**
 * the definition of an attribute of a schema (RFC 7643 section 7). Values that the definition leaves out take the
 * defaults of RFC 7643 section 2.2.
 */
public class SchemaAttribute extends ScimObjectNode
{

  /**
   * the schema that defines this attribute
   */
  private final Schema schema;

  /**
   * the complex attribute this attribute belongs to, null for a top level attribute
   */
  private final SchemaAttribute parent;

  private final List<SchemaAttribute> subAttributes = new ArrayList<>();

  public SchemaAttribute(Schema schema, SchemaAttribute parent, JsonNode jsonNode)
  {
    super(jsonNode);
    this.schema = schema;
    this.parent = parent;
    schema.register(this);
    JsonNode subAttributesNode = get(AttributeNames.RFC7643.SUB_ATTRIBUTES);
    if (subAttributesNode instanceof ArrayNode arrayNode)
    {
      for ( int i = 0 ; i < arrayNode.size() ; i++ )
      {
        SchemaAttribute subAttribute = new SchemaAttribute(schema, this, arrayNode.get(i));
        arrayNode.set(i, subAttribute);
        subAttributes.add(subAttribute);
      }
    }
  }

  public Schema getSchema()
  {
    return schema;
  }

  public SchemaAttribute getParent()
  {
    return parent;
  }

  /**
   * @return the URI of the schema that defines this attribute
   */
  public String getResourceUri()
  {
    return schema.getNonNullId();
  }

  public String getName()
  {
    return getStringAttribute(AttributeNames.RFC7643.NAME).orElse(null);
  }

  public String getDescription()
  {
    return getStringAttribute(AttributeNames.RFC7643.DESCRIPTION).orElse(null);
  }

  /**
   * @return the name with the name of the parent in front, e.g. "name.givenName"
   */
  public String getScimNodeName()
  {
    return parent == null ? getName() : parent.getName() + "." + getName();
  }

  /**
   * @return the name with the schema URI in front, e.g. "urn:ietf:params:scim:schemas:core:2.0:User:name.givenName"
   */
  public String getFullResourceName()
  {
    return getResourceUri() + ":" + getScimNodeName();
  }

  public Type getType()
  {
    return getStringAttribute("type").flatMap(Type::getByValue).orElse(Type.STRING);
  }

  public Mutability getMutability()
  {
    return getStringAttribute("mutability").flatMap(Mutability::getByValue).orElse(Mutability.READ_WRITE);
  }

  public boolean isReadOnly()
  {
    return Mutability.READ_ONLY.equals(getMutability());
  }

  public Returned getReturned()
  {
    return getStringAttribute("returned").flatMap(Returned::getByValue).orElse(Returned.DEFAULT);
  }

  public Uniqueness getUniqueness()
  {
    return getStringAttribute("uniqueness").flatMap(Uniqueness::getByValue).orElse(Uniqueness.NONE);
  }

  public boolean isMultiValued()
  {
    return getBooleanAttribute("multiValued").orElse(false);
  }

  @Override
  public boolean isRequired()
  {
    return getBooleanAttribute(AttributeNames.RFC7643.REQUIRED).orElse(false);
  }

  public boolean isCaseExact()
  {
    return getBooleanAttribute("caseExact").orElse(false);
  }

  /**
   * @return the reference types. The name of a resource type, e.g. "User", is a {@link ReferenceTypes#RESOURCE}
   */
  public List<ReferenceTypes> getReferenceTypes()
  {
    Set<ReferenceTypes> referenceTypes = new LinkedHashSet<>();
    getSimpleArrayAttribute("referenceTypes").forEach(value -> {
      referenceTypes.add(ReferenceTypes.getByValue(value).orElse(ReferenceTypes.RESOURCE));
    });
    return new ArrayList<>(referenceTypes);
  }

  public List<String> getCanonicalValues()
  {
    return getSimpleArrayAttribute("canonicalValues");
  }

  public void setCanonicalValues(List<String> canonicalValues)
  {
    setAttributeList("canonicalValues", canonicalValues);
  }

  /**
   * @return the value that is used if a resource leaves this attribute out, or null
   */
  public String getDefaultValue()
  {
    return getStringAttribute("defaultValue").orElse(null);
  }

  public void setDefaultValue(String defaultValue)
  {
    setAttribute("defaultValue", defaultValue);
  }

  public Optional<Long> getMinLength()
  {
    return getLongAttribute("minLength");
  }

  public Optional<Long> getMaxLength()
  {
    return getLongAttribute("maxLength");
  }

  public Optional<Integer> getMinItems()
  {
    return getIntegerAttribute("minItems");
  }

  public Optional<Integer> getMaxItems()
  {
    return getIntegerAttribute("maxItems");
  }

  public Optional<Double> getMinimum()
  {
    return getDoubleAttribute("minimum");
  }

  public Optional<Double> getMaximum()
  {
    return getDoubleAttribute("maximum");
  }

  public Optional<Double> getMultipleOf()
  {
    return getDoubleAttribute("multipleOf");
  }

  public Optional<Pattern> getPattern()
  {
    return getStringAttribute("pattern").map(Pattern::compile);
  }

  public Optional<Instant> getNotBefore()
  {
    return getStringAttribute("notBefore").map(TimeUtils::parseDateTime);
  }

  public Optional<Instant> getNotAfter()
  {
    return getStringAttribute("notAfter").map(TimeUtils::parseDateTime);
  }

  public List<SchemaAttribute> getSubAttributes()
  {
    return Collections.unmodifiableList(subAttributes);
  }

  /**
   * @return the sub-attribute with the given name, without regard to case, or null
   */
  public SchemaAttribute getSubAttribute(String name)
  {
    return subAttributes.stream().filter(sub -> sub.getName().equalsIgnoreCase(name)).findAny().orElse(null);
  }

  public boolean isComplexAttribute()
  {
    return Type.COMPLEX.equals(getType());
  }

  public boolean isMultivaluedComplexAttribute()
  {
    return isComplexAttribute() && isMultiValued();
  }

  /**
   * attributes are equal only if they are the same definition
   */
  @Override
  public boolean equals(Object other)
  {
    return this == other;
  }

  @Override
  public int hashCode()
  {
    return System.identityHashCode(this);
  }

  @Override
  public String toString()
  {
    return getFullResourceName();
  }
}
