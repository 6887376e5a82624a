package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

import jakarta.persistence.EntityManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * the default implementation for the mapping strategy.<br>
 * If there is a attribute custom name configured, it will not be set, so that the original name is used during the scim
 * requests
 */
@Slf4j
public class AttributeNameMappingStrategyDefault extends AttributeNameMappingStrategy
{

  public AttributeNameMappingStrategyDefault(EntityManager entityManager)
  {
    super(entityManager);
  }

  /**
   * this will apply the correct strategy
   *
   * @param schema the schema to apply the mapping strategy for
   * @param overrideExistingMappings if {@link ScimResourceSchema.SchemaAttributeNameStrategy#isOverrideExistingNames()}
   *          is set to true then this flag will indicate its value
   */
  @Override
  public void applySimpleMappingStrategy(ScimSchemaEntity schema, boolean overrideExistingMappings)
  {
    // we fetch all attributes because we clear all mapped existing mapped custom names
    List<ScimSchemaAttributeEntity> schemaAttributes = getSchemaAttributes(schema);

    // Every attribute of the schema is cleared, whatever the override flag says, so scim requests
    // fall back to the original names.
    for ( ScimSchemaAttributeEntity schemaAttribute : schemaAttributes )
    {
      // set custom name to null
      schemaAttribute.setCustomAttributeName(null);
      // For attributes loaded by the query above, merge applies the change to the managed
      // instance.
      getEntityManager().merge(schemaAttribute);
    }
    // The flush writes all cleared names now, so database errors surface here rather than at
    // commit.
    getEntityManager().flush();
  }
}
