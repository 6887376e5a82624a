package de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

/**
 * mapping of the filterable attributes of a schema attribute to database columns
 */
class SchemaAttributesMapping extends AbstractAttributeMapping
{

  /**
   * filters on schemaId and parentAttribute compare against the ids of the related schema and
   * parent attribute, while name compares against the column of the attribute itself
   */
  public SchemaAttributesMapping(Schema mainSchema)
  {
    JpqlTableJoin base = new JpqlSimpleJoin(JpaEntityReferences.SCHEMA_ATTRIBUTE_ENTITY);
    addAttribute(mainSchema.getSchemaAttribute("schemaId"), "scimSchema.id", base);
    addAttribute(mainSchema.getSchemaAttribute("parentAttribute"), "parentAttribute.id", base);
    addAttribute(mainSchema.getSchemaAttribute("name"), "name", base);
  }
}
