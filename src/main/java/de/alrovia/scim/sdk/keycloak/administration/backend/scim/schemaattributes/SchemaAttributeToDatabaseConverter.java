package de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchemaAttribute;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

import jakarta.persistence.EntityManager;

import java.util.Optional;
import java.util.regex.Pattern;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;

/**
 * converts schema attributes to their database representation
 */
public final class SchemaAttributeToDatabaseConverter
{

  /**
   * builds the entity of an attribute that is created or updated on the admin backend. The owning schema and the
   * parent attribute are looked up by their ids, and an existing attribute keeps its created timestamp.
   *
   * @param keycloakSession the session of the current request
   * @param scimAttribute the attribute of the request
   * @return the entity that is to be persisted or merged
   */
  public static ScimSchemaAttributeEntity toDatabaseRepresentation(KeycloakSession keycloakSession,
                                                                   ScimResourceSchemaAttribute scimAttribute)
  {
    // The parent, schema and created lookups below all use the entity manager of this session.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // A missing id marks a new attribute. Its created timestamp then stays null for the
    // persistence layer to set.
    String id = scimAttribute.getId().orElse(null);
    // find returns null for an unknown id, so an unknown parent id yields a top level attribute
    // without an error.
    ScimSchemaAttributeEntity parentAttribute = scimAttribute.getParentAttribute()
                                                             .map(parentId -> entityManager.find(ScimSchemaAttributeEntity.class,
                                                                                                 parentId))
                                                             .orElse(null);
    return ScimSchemaAttributeEntity.builder()
                                    .id(id)
                                    .scimSchema(entityManager.find(ScimSchemaEntity.class, scimAttribute.getSchemaId()))
                                    .parentAttribute(parentAttribute)
                                    .modifiable(true)
                                    .name(scimAttribute.getName())
                                    .description(scimAttribute.getDescription().orElse(null))
                                    .type(scimAttribute.getType())
                                    .mutability(scimAttribute.getMutability())
                                    .returned(scimAttribute.getReturned())
                                    .uniqueness(scimAttribute.getUniqueness())
                                    .multivalued(scimAttribute.isMultiValued())
                                    .required(scimAttribute.isRequired())
                                    .caseExact(scimAttribute.isCaseExact())
                                    .referenceTypes(scimAttribute.getReferenceTypes())
                                    .canonicalValues(scimAttribute.getCanonicalValues())
                                    .multipleOf(scimAttribute.getMultipleOf().orElse(null))
                                    .minimum(scimAttribute.getMinimum().orElse(null))
                                    .maximum(scimAttribute.getMaximum().orElse(null))
                                    .minLength(scimAttribute.getMinLength().map(Long::intValue).orElse(null))
                                    .maxLength(scimAttribute.getMaxLength().map(Long::intValue).orElse(null))
                                    .pattern(scimAttribute.getPattern().orElse(null))
                                    .notBefore(scimAttribute.getNotBefore().orElse(null))
                                    .notAfter(scimAttribute.getNotAfter().orElse(null))
                                    .minItems(scimAttribute.getMinItems().map(Long::intValue).orElse(null))
                                    .maxItems(scimAttribute.getMaxItems().map(Long::intValue).orElse(null))
                                    .ignoreInFilterExpressions(scimAttribute.isIgnoreInFilterExpressions())
                                    .defaultValue(scimAttribute.getDefaultValue().orElse(null))
                                    .customAttributeName(scimAttribute.getCustomAttributeName().orElse(null))
                                    .created(Optional.ofNullable(id)
                                                     .map(attributeId -> entityManager.find(ScimSchemaAttributeEntity.class,
                                                                                            attributeId))
                                                     .map(ScimSchemaAttributeEntity::getCreated)
                                                     .orElse(null))
                                    .build();
  }

  /**
   * builds the entity of an attribute of a schema that was loaded from a remote SCIM provider. Its name mapping may
   * be changed on the admin backend, so it is modifiable.
   *
   * @param schemaEntity the schema that owns the attribute
   * @param parentAttribute the complex attribute that owns the attribute, null for a top level attribute
   * @param schemaAttribute the attribute definition of the remote provider
   * @return the entity that is to be persisted
   */
  public static ScimSchemaAttributeEntity toDatabaseRepresentation(ScimSchemaEntity schemaEntity,
                                                                   ScimSchemaAttributeEntity parentAttribute,
                                                                   SchemaAttribute schemaAttribute)
  {
    // No id and no created timestamp are set, so every call yields a new entity to persist rather
    // than one to merge.
    return ScimSchemaAttributeEntity.builder()
                                    .scimSchema(schemaEntity)
                                    .parentAttribute(parentAttribute)
                                    .modifiable(true)
                                    .name(schemaAttribute.getName())
                                    .description(schemaAttribute.getDescription())
                                    .type(schemaAttribute.getType())
                                    .mutability(schemaAttribute.getMutability())
                                    .returned(schemaAttribute.getReturned())
                                    .uniqueness(schemaAttribute.getUniqueness())
                                    .multivalued(schemaAttribute.isMultiValued())
                                    .required(schemaAttribute.isRequired())
                                    .caseExact(schemaAttribute.isCaseExact())
                                    .referenceTypes(schemaAttribute.getReferenceTypes())
                                    .canonicalValues(schemaAttribute.getCanonicalValues())
                                    .multipleOf(schemaAttribute.getMultipleOf().orElse(null))
                                    .minimum(schemaAttribute.getMinimum().orElse(null))
                                    .maximum(schemaAttribute.getMaximum().orElse(null))
                                    .minLength(schemaAttribute.getMinLength().map(Long::intValue).orElse(null))
                                    .maxLength(schemaAttribute.getMaxLength().map(Long::intValue).orElse(null))
                                    .pattern(schemaAttribute.getPattern().map(Pattern::pattern).orElse(null))
                                    .notBefore(schemaAttribute.getNotBefore().orElse(null))
                                    .notAfter(schemaAttribute.getNotAfter().orElse(null))
                                    .minItems(schemaAttribute.getMinItems().orElse(null))
                                    .maxItems(schemaAttribute.getMaxItems().orElse(null))
                                    .defaultValue(schemaAttribute.getDefaultValue())
                                    .build();
  }

  /**
   * This class has only static members and is never instantiated.
   */
  private SchemaAttributeToDatabaseConverter()
  {

  }
}
