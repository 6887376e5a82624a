package de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes;

import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchemaAttribute;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;

import java.util.Optional;

/**
 * converts the database representation of a schema attribute to its scim representation
 */
public final class SchemaAttributeToScimConverter
{

  /**
   * @param attributeEntity the attribute entity
   * @return the scim resource with the database ids of the owning schema and of the parent attribute
   */
  public static ScimResourceSchemaAttribute toScimRepresentation(ScimSchemaAttributeEntity attributeEntity)
  {
    // This is the reverse of the backend conversion: the schema and parent are returned as
    // database ids. The schema must not be null, while a top level attribute gets a null parent
    // id.
    return ScimResourceSchemaAttribute.builder()
                                      .id(attributeEntity.getId())
                                      .schemaId(attributeEntity.getScimSchema().getId())
                                      .parentAttribute(Optional.ofNullable(attributeEntity.getParentAttribute())
                                                               .map(ScimSchemaAttributeEntity::getId)
                                                               .orElse(null))
                                      .modifiable(attributeEntity.isModifiable())
                                      .name(attributeEntity.getName())
                                      .description(attributeEntity.getDescription())
                                      .type(attributeEntity.getType())
                                      .mutability(attributeEntity.getMutability())
                                      .returned(attributeEntity.getReturned())
                                      .uniqueness(attributeEntity.getUniqueness())
                                      .multiValued(attributeEntity.isMultivalued())
                                      .required(attributeEntity.isRequired())
                                      .caseExact(attributeEntity.isCaseExact())
                                      .referenceTypes(attributeEntity.getReferenceTypes())
                                      .canonicalValues(attributeEntity.getCanonicalValues())
                                      .multipleOf(attributeEntity.getMultipleOf())
                                      .minimum(attributeEntity.getMinimum())
                                      .maximum(attributeEntity.getMaximum())
                                      .minLength(Optional.ofNullable(attributeEntity.getMinLength())
                                                         .map(Integer::longValue)
                                                         .orElse(null))
                                      .maxLength(Optional.ofNullable(attributeEntity.getMaxLength())
                                                         .map(Integer::longValue)
                                                         .orElse(null))
                                      .pattern(attributeEntity.getPattern())
                                      .notBefore(attributeEntity.getNotBefore())
                                      .notAfter(attributeEntity.getNotAfter())
                                      .minItems(Optional.ofNullable(attributeEntity.getMinItems())
                                                        .map(Integer::longValue)
                                                        .orElse(null))
                                      .maxItems(Optional.ofNullable(attributeEntity.getMaxItems())
                                                        .map(Integer::longValue)
                                                        .orElse(null))
                                      .ignoreInFilterExpressions(attributeEntity.isIgnoreInFilterExpressions())
                                      .defaultValue(attributeEntity.getDefaultValue())
                                      .customAttributeName(attributeEntity.getCustomAttributeName())
                                      .meta(Meta.builder()
                                                .resourceType("Keycloak Scim Schema Attribute")
                                                .created(attributeEntity.getCreated())
                                                .lastModified(attributeEntity.getLastModified())
                                                .build())
                                      .build();
  }

  /**
   * This class has only static members and is never instantiated.
   */
  private SchemaAttributeToScimConverter()
  {

  }
}
