/*
 * Registers three attributes of the given resource schema (name, schemaId and
 * scimRemoteProviderId) with the inherited attribute mapping. Each one is paired with a same-named
 * field and the one resource schema entity join.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

/**
 * mapping of attributes from a resource schema to database columns
 */
class ResourceSchemaAttributeMapping extends AbstractAttributeMapping
{

  public ResourceSchemaAttributeMapping(Schema mainSchema)
  {
    // The same join object is passed for all three attributes, so each of them is mapped against
    // the resource schema entity.
    JpqlTableJoin base = new JpqlSimpleJoin(JpaEntityReferences.RESOURCE_SCHEMA_ENTITY);

    {
      // The looked-up name must exist in mainSchema. The second argument gives the name it is
      // mapped to.
      SchemaAttribute property = mainSchema.getSchemaAttribute("name");
      addAttribute(property, "name", base);
    }

    {
      SchemaAttribute property = mainSchema.getSchemaAttribute("schemaId");
      addAttribute(property, "schemaId", base);
    }

    {
      SchemaAttribute property = mainSchema.getSchemaAttribute("scimRemoteProviderId");
      addAttribute(property, "scimRemoteProviderId", base);
    }
  }

}
