package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

import jakarta.persistence.EntityManager;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * a strategy class for the individual attribute name mappings
 */
@RequiredArgsConstructor
public abstract class AttributeNameMappingStrategy
{

  /**
   * the entity manager used for the database queries
   */
  private final EntityManager entityManager;

  /**
   * this will apply the correct strategy
   * 
   * @param schema the schema to apply the mapping strategy for
   * @param overrideExistingMappings if {@link ScimResourceSchema.SchemaAttributeNameStrategy#isOverrideExistingNames()}
   *          is set to true then this flag will indicate its value
   */
  public abstract void applySimpleMappingStrategy(ScimSchemaEntity schema, boolean overrideExistingMappings);

  /**
   * gets all schema attribute for a given schema id
   *
   * @param schema the schema id
   * @return the schema attributes for the given id
   */
  protected List<ScimSchemaAttributeEntity> getSchemaAttributes(ScimSchemaEntity schema)
  {
    // The entity name comes from the class's simple name, so the query follows a class rename. The
    // schema id is bound as a parameter. A schema without attributes yields an empty list, never
    // null.
    final String jpql = "select SA from " + ScimSchemaAttributeEntity.class.getSimpleName() + " SA\n"
                        + " where SA.scimSchema.id = :schemaId\n";
    return entityManager.createQuery(jpql, ScimSchemaAttributeEntity.class)
      .setParameter("schemaId", schema.getId())
      .getResultList();
  }

  /**
   * Subclasses reach the entity manager only through this getter because the field is private.
   */
  public EntityManager getEntityManager()
  {
    return entityManager;
  }
}
