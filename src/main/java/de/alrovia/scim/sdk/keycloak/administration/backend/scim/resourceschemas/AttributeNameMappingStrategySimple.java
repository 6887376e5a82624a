package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * this strategy will set the custom names for all scim schema attributes to the same as the technical name
 */
@Slf4j
public class AttributeNameMappingStrategySimple extends AttributeNameMappingStrategy
{

  public AttributeNameMappingStrategySimple(EntityManager entityManager)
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
    // we fetch all attributes because each of them may get its technical name as custom name
    List<ScimSchemaAttributeEntity> schemaAttributes = getSchemaAttributes(schema);

    for ( ScimSchemaAttributeEntity schemaAttribute : schemaAttributes )
    {
      // Blank means null, empty or whitespace only. Example: custom name "firstName" on attribute
      // "givenName" is kept unless override is true, while a custom name of "  " is always
      // replaced by "givenName".
      boolean addNewMapping = StringUtils.isBlank(schemaAttribute.getCustomAttributeName())
                              || overrideExistingMappings;
      if ( addNewMapping )
      {
        schemaAttribute.setCustomAttributeName(schemaAttribute.getName());
        // Only changed attributes get a new lastModified, so untouched ones keep their timestamp.
        schemaAttribute.setLastModified(Instant.now());
        getEntityManager().merge(schemaAttribute);
      }
    }
    // The flush writes all updates now, so database errors surface inside this call.
    getEntityManager().flush();
  }
}
