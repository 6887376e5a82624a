package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.ReferenceTypes;
import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.constants.enums.Uniqueness;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;

/**
 * the definition of a single attribute of a resource schema. The enum values are held in their SCIM form, e.g.
 * "readWrite" or "dateTime"
 */
public class ScimResourceSchemaAttribute extends ResourceNode
{

  /**
   * Both constructors set this schema URN as the only schema, so every instance is marked as an
   * attribute definition.
   */
  public ScimResourceSchemaAttribute()
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  @Builder
  public ScimResourceSchemaAttribute(String id,
                                     Meta meta,
                                     String schemaId,
                                     String parentAttribute,
                                     Boolean modifiable,
                                     String name,
                                     String description,
                                     Type type,
                                     Mutability mutability,
                                     Returned returned,
                                     Uniqueness uniqueness,
                                     Boolean multiValued,
                                     Boolean required,
                                     Boolean caseExact,
                                     List<ReferenceTypes> referenceTypes,
                                     List<String> canonicalValues,
                                     Double multipleOf,
                                     Double minimum,
                                     Double maximum,
                                     Long minLength,
                                     Long maxLength,
                                     String pattern,
                                     Instant notBefore,
                                     Instant notAfter,
                                     Long minItems,
                                     Long maxItems,
                                     Boolean ignoreInFilterExpressions,
                                     String defaultValue,
                                     String customAttributeName)
  {
    // Enums are stored as their SCIM string values and mapped back by the getters. A null enum is
    // stored as null, and the getter then returns its default.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setMeta(meta);
    setAttribute(FieldNames.SCHEMAID, schemaId);
    setAttribute(FieldNames.PARENTATTRIBUTE, parentAttribute);
    setAttribute(FieldNames.MODIFIABLE, modifiable);
    setAttribute(FieldNames.NAME, name);
    setAttribute(FieldNames.DESCRIPTION, description);
    setAttribute(FieldNames.TYPE, Optional.ofNullable(type).map(Type::getValue).orElse(null));
    setAttribute(FieldNames.MUTABILITY, Optional.ofNullable(mutability).map(Mutability::getValue).orElse(null));
    setAttribute(FieldNames.RETURNED, Optional.ofNullable(returned).map(Returned::getValue).orElse(null));
    setAttribute(FieldNames.UNIQUENESS, Optional.ofNullable(uniqueness).map(Uniqueness::getValue).orElse(null));
    setAttribute(FieldNames.MULTIVALUED, multiValued);
    setAttribute(FieldNames.REQUIRED, required);
    setAttribute(FieldNames.CASEEXACT, caseExact);
    // Reference types are stored as their string values, in the given order.
    setAttributeList(FieldNames.REFERENCETYPES,
                     Optional.ofNullable(referenceTypes)
                             .map(types -> types.stream().map(ReferenceTypes::getValue).toList())
                             .orElse(null));
    setAttributeList(FieldNames.CANONICALVALUES, canonicalValues);
    setAttribute(FieldNames.MULTIPLEOF, multipleOf);
    setAttribute(FieldNames.MINIMUM, minimum);
    setAttribute(FieldNames.MAXIMUM, maximum);
    setAttribute(FieldNames.MINLENGTH, minLength);
    setAttribute(FieldNames.MAXLENGTH, maxLength);
    setAttribute(FieldNames.PATTERN, pattern);
    setAttribute(FieldNames.NOTBEFORE, notBefore);
    setAttribute(FieldNames.NOTAFTER, notAfter);
    setAttribute(FieldNames.MINITEMS, minItems);
    setAttribute(FieldNames.MAXITEMS, maxItems);
    setAttribute(FieldNames.IGNOREINFILTEREXPRESSIONS, ignoreInFilterExpressions);
    // The default value is kept as a string whatever the attribute's type is.
    setDefaultValue(defaultValue);
    setAttribute(FieldNames.CUSTOMATTRIBUTENAME, customAttributeName);
  }

  /**
   * @return the database id of the schema that owns this attribute
   */
  public String getSchemaId()
  {
    return getStringAttribute(FieldNames.SCHEMAID).orElse(null);
  }

  /**
   * @return the database id of the complex attribute this attribute is a sub-attribute of
   */
  public Optional<String> getParentAttribute()
  {
    return getStringAttribute(FieldNames.PARENTATTRIBUTE);
  }

  public String getName()
  {
    return getStringAttribute(FieldNames.NAME).orElse(null);
  }

  public Optional<String> getDescription()
  {
    return getStringAttribute(FieldNames.DESCRIPTION);
  }

  /**
   * @return the type of the attribute, "string" if none is given
   */
  public Type getType()
  {
    // A missing type or one Type does not know reads as STRING, so an unknown value is lost
    // silently. Mutability, returned and uniqueness fall back the same way below, to READ_WRITE,
    // DEFAULT and NONE.
    return getStringAttribute(FieldNames.TYPE).flatMap(Type::getByValue).orElse(Type.STRING);
  }

  public Mutability getMutability()
  {
    return getStringAttribute(FieldNames.MUTABILITY).flatMap(Mutability::getByValue).orElse(Mutability.READ_WRITE);
  }

  public Returned getReturned()
  {
    return getStringAttribute(FieldNames.RETURNED).flatMap(Returned::getByValue).orElse(Returned.DEFAULT);
  }

  public Uniqueness getUniqueness()
  {
    return getStringAttribute(FieldNames.UNIQUENESS).flatMap(Uniqueness::getByValue).orElse(Uniqueness.NONE);
  }

  public boolean isMultiValued()
  {
    return getBooleanAttribute(FieldNames.MULTIVALUED).orElse(false);
  }

  @Override
  public boolean isRequired()
  {
    return getBooleanAttribute(FieldNames.REQUIRED).orElse(false);
  }

  public boolean isCaseExact()
  {
    return getBooleanAttribute(FieldNames.CASEEXACT).orElse(false);
  }

  /**
   * @return a modifiable list of the reference types; values that are no known reference type are left out
   */
  public List<ReferenceTypes> getReferenceTypes()
  {
    // Stored values that ReferenceTypes does not know are dropped, so writing back a list read
    // here removes them.
    return getSimpleArrayAttribute(FieldNames.REFERENCETYPES).stream()
                                                             .map(ReferenceTypes::getByValue)
                                                             .flatMap(Optional::stream)
                                                             .collect(Collectors.toList());
  }

  /**
   * @return a modifiable list, as the database entities keep the list they are given
   */
  public List<String> getCanonicalValues()
  {
    // The list is copied so that callers and entities can change it without touching this node's
    // attribute.
    return new ArrayList<>(getSimpleArrayAttribute(FieldNames.CANONICALVALUES));
  }

  public Optional<Double> getMultipleOf()
  {
    return getDoubleAttribute(FieldNames.MULTIPLEOF);
  }

  public Optional<Double> getMinimum()
  {
    return getDoubleAttribute(FieldNames.MINIMUM);
  }

  public Optional<Double> getMaximum()
  {
    return getDoubleAttribute(FieldNames.MAXIMUM);
  }

  public Optional<Long> getMinLength()
  {
    return getLongAttribute(FieldNames.MINLENGTH);
  }

  public Optional<Long> getMaxLength()
  {
    return getLongAttribute(FieldNames.MAXLENGTH);
  }

  public Optional<String> getPattern()
  {
    return getStringAttribute(FieldNames.PATTERN);
  }

  public Optional<Instant> getNotBefore()
  {
    return getDateTimeAttribute(FieldNames.NOTBEFORE);
  }

  public Optional<Instant> getNotAfter()
  {
    return getDateTimeAttribute(FieldNames.NOTAFTER);
  }

  public Optional<Long> getMinItems()
  {
    return getLongAttribute(FieldNames.MINITEMS);
  }

  public Optional<Long> getMaxItems()
  {
    return getLongAttribute(FieldNames.MAXITEMS);
  }

  public boolean isIgnoreInFilterExpressions()
  {
    return getBooleanAttribute(FieldNames.IGNOREINFILTEREXPRESSIONS).orElse(false);
  }

  public Optional<String> getDefaultValue()
  {
    return getStringAttribute(FieldNames.DEFAULTVALUE);
  }

  public void setDefaultValue(String defaultValue)
  {
    setAttribute(FieldNames.DEFAULTVALUE, defaultValue);
  }

  /**
   * @return the name of the keycloak attribute this attribute is stored in
   */
  public Optional<String> getCustomAttributeName()
  {
    return getStringAttribute(FieldNames.CUSTOMATTRIBUTENAME);
  }

  public static class FieldNames
  {

    /**
     * Set as the only schema of every instance by both constructors.
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:KeycloakSchemaAttribute";

    public static final String SCHEMAID = "schemaId";

    public static final String PARENTATTRIBUTE = "parentAttribute";

    public static final String MODIFIABLE = "modifiable";

    public static final String NAME = "name";

    public static final String DESCRIPTION = "description";

    public static final String TYPE = "type";

    public static final String MUTABILITY = "mutability";

    public static final String RETURNED = "returned";

    public static final String UNIQUENESS = "uniqueness";

    public static final String MULTIVALUED = "multiValued";

    public static final String REQUIRED = "required";

    public static final String CASEEXACT = "caseExact";

    public static final String REFERENCETYPES = "referenceTypes";

    public static final String CANONICALVALUES = "canonicalValues";

    public static final String MULTIPLEOF = "multipleOf";

    public static final String MINIMUM = "minimum";

    public static final String MAXIMUM = "maximum";

    public static final String MINLENGTH = "minLength";

    public static final String MAXLENGTH = "maxLength";

    public static final String PATTERN = "pattern";

    public static final String NOTBEFORE = "notBefore";

    public static final String NOTAFTER = "notAfter";

    public static final String MINITEMS = "minItems";

    public static final String MAXITEMS = "maxItems";

    public static final String IGNOREINFILTEREXPRESSIONS = "ignoreInFilterExpressions";

    public static final String DEFAULTVALUE = "defaultValue";

    public static final String CUSTOMATTRIBUTENAME = "customAttributeName";
  }
}
