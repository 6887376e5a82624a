package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.ReferenceTypes;
import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.constants.enums.Uniqueness;
import de.alrovia.scim.sdk.keycloak.entities.converter.InstantConverter;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * an attribute of a {@link ScimSchemaEntity}; the sub-attributes of a complex attribute point to it as their parent
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "SCIM_SCHEMA_ATTRIBUTE")
public class ScimSchemaAttributeEntity
{

  /**
   * every new instance gets a generated id here; the no-args constructor used on load gets one
   * too, and the stored value then replaces it.
   */
  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  @ManyToOne
  @JoinColumn(name = "SCHEMA_ID")
  private ScimSchemaEntity scimSchema;

  /**
   * null for the attributes on the top level of the schema
   */
  @ManyToOne
  @JoinColumn(name = "PARENT_ATTRIBUTE_ID")
  private ScimSchemaAttributeEntity parentAttribute;

  /**
   * false for the attributes that come with the plugin
   */
  @Column(name = "MODIFIABLE")
  private boolean modifiable;

  @Column(name = "NAME")
  private String name;

  @Column(name = "DESCRIPTION")
  private String description;

  /**
   * stored by the constant's name, so renaming a constant of Type, Mutability, Returned or
   * Uniqueness makes the existing rows unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "TYPE")
  private Type type;

  @Enumerated(EnumType.STRING)
  @Column(name = "MUTABILITY")
  private Mutability mutability;

  @Enumerated(EnumType.STRING)
  @Column(name = "RETURNED")
  private Returned returned;

  @Enumerated(EnumType.STRING)
  @Column(name = "UNIQUENESS")
  private Uniqueness uniqueness;

  @Column(name = "MULTIVALUED")
  private boolean multivalued;

  @Column(name = "REQUIRED")
  private boolean required;

  @Column(name = "CASE_EXACT")
  private boolean caseExact;

  /**
   * kept in a table of its own, keyed by the attribute id; may be null. The copying constructor
   * gives the copy its own list, so a change to the copy's list does not reach the source
   * attribute's list.
   */
  @ElementCollection
  @Enumerated(EnumType.STRING)
  @CollectionTable(name = "SCIM_ATTR_REFERENCE_TYPES", joinColumns = @JoinColumn(name = "ATTRIBUTE_ID"))
  @Column(name = "REFERENCE_TYPE")
  private List<ReferenceTypes> referenceTypes;

  @ElementCollection
  @CollectionTable(name = "SCIM_ATTR_CANONICAL_VALUES", joinColumns = @JoinColumn(name = "ATTRIBUTE_ID"))
  @Column(name = "CANONICAL_VALUE")
  private List<String> canonicalValues;

  /**
   * the limits are boxed, so an unset limit stays null in the column instead of becoming 0.
   */
  @Column(name = "MIN_LENGTH")
  private Integer minLength;

  @Column(name = "MAX_LENGTH")
  private Integer maxLength;

  @Column(name = "MIN_ITEMS")
  private Integer minItems;

  @Column(name = "MAX_ITEMS")
  private Integer maxItems;

  @Column(name = "PATTERN")
  private String pattern;

  @Column(name = "MINIMUM")
  private Double minimum;

  @Column(name = "MAXIMUM")
  private Double maximum;

  @Column(name = "MULTIPLE_OF")
  private Double multipleOf;

  /**
   * stored as epoch milliseconds, so any precision below one millisecond is lost when the value is
   * saved.
   */
  @Convert(converter = InstantConverter.class)
  @Column(name = "NOT_BEFORE")
  private Instant notBefore;

  @Convert(converter = InstantConverter.class)
  @Column(name = "NOT_AFTER")
  private Instant notAfter;

  @Column(name = "IGNORE_IN_FILTER_EXPRESSIONS")
  private boolean ignoreInFilterExpressions;

  @Column(name = "DEFAULT_VALUE")
  private String defaultValue;

  @Column(name = "CUSTOM_ATTRIBUTE_NAME")
  private String customAttributeName;

  @Convert(converter = InstantConverter.class)
  @Column(name = "CREATED")
  private Instant created;

  @Convert(converter = InstantConverter.class)
  @Column(name = "LAST_MODIFIED")
  private Instant lastModified;

  /**
   * A null id gets a freshly generated one, so an attribute built without an id is stored as a new row.
   */
  @Builder
  public ScimSchemaAttributeEntity(String id,
                                   ScimSchemaEntity scimSchema,
                                   ScimSchemaAttributeEntity parentAttribute,
                                   boolean modifiable,
                                   String name,
                                   String description,
                                   Type type,
                                   Mutability mutability,
                                   Returned returned,
                                   Uniqueness uniqueness,
                                   boolean multivalued,
                                   boolean required,
                                   boolean caseExact,
                                   List<ReferenceTypes> referenceTypes,
                                   List<String> canonicalValues,
                                   Integer minLength,
                                   Integer maxLength,
                                   Integer minItems,
                                   Integer maxItems,
                                   String pattern,
                                   Double minimum,
                                   Double maximum,
                                   Double multipleOf,
                                   Instant notBefore,
                                   Instant notAfter,
                                   boolean ignoreInFilterExpressions,
                                   String defaultValue,
                                   String customAttributeName,
                                   Instant created,
                                   Instant lastModified)
  {
    // generateId runs only when no id is given; a given id is kept as it is, so an existing row
    // can be rebuilt under its own id.
    this.id = Optional.ofNullable(id).orElseGet(KeycloakModelUtils::generateId);
    this.scimSchema = scimSchema;
    this.parentAttribute = parentAttribute;
    this.modifiable = modifiable;
    this.name = name;
    this.description = description;
    this.type = type;
    this.mutability = mutability;
    this.returned = returned;
    this.uniqueness = uniqueness;
    this.multivalued = multivalued;
    this.required = required;
    this.caseExact = caseExact;
    this.referenceTypes = referenceTypes;
    this.canonicalValues = canonicalValues;
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.minItems = minItems;
    this.maxItems = maxItems;
    this.pattern = pattern;
    this.minimum = minimum;
    this.maximum = maximum;
    this.multipleOf = multipleOf;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.ignoreInFilterExpressions = ignoreInFilterExpressions;
    this.defaultValue = defaultValue;
    this.customAttributeName = customAttributeName;
    this.created = created;
    this.lastModified = lastModified;
  }

  /**
   * copies the attribute into another schema under the given parent (null for the top level). The copy gets a new
   * id, is created now and gets its own lists.
   */
  public ScimSchemaAttributeEntity(ScimSchemaAttributeEntity attribute,
                                   ScimSchemaEntity scimSchema,
                                   ScimSchemaAttributeEntity parentAttribute)
  {
    // the null id makes the constructor generate a new id, so the copy never shares a row with the
    // source. A null source attribute fails on its first getter.
    this(null,
         scimSchema,
         parentAttribute,
         attribute.isModifiable(),
         attribute.getName(),
         attribute.getDescription(),
         attribute.getType(),
         attribute.getMutability(),
         attribute.getReturned(),
         attribute.getUniqueness(),
         attribute.isMultivalued(),
         attribute.isRequired(),
         attribute.isCaseExact(),
         Optional.ofNullable(attribute.getReferenceTypes()).map(ArrayList::new).orElse(null),
         Optional.ofNullable(attribute.getCanonicalValues()).map(ArrayList::new).orElse(null),
         attribute.getMinLength(),
         attribute.getMaxLength(),
         attribute.getMinItems(),
         attribute.getMaxItems(),
         attribute.getPattern(),
         attribute.getMinimum(),
         attribute.getMaximum(),
         attribute.getMultipleOf(),
         attribute.getNotBefore(),
         attribute.getNotAfter(),
         attribute.isIgnoreInFilterExpressions(),
         attribute.getDefaultValue(),
         attribute.getCustomAttributeName(),
         Instant.now(),
         null);
    // both timestamps hold the same instant; a second call to Instant.now() could give a different
    // value.
    this.lastModified = this.created;
  }

  /**
   * @return the name under which the attribute is found in its schema: "name" on the top level, "parent.name" for a
   *         sub-attribute
   */
  public String getScimNodeName()
  {
    // only the direct parent's name is prefixed, e.g. "givenName" under "name" gives
    // "name.givenName". A deeper parent chain adds no further levels.
    return parentAttribute == null ? name : parentAttribute.getName() + "." + name;
  }
}
