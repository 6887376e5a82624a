/*
 * Registers the resource-type schema attributes that filters may use, pairing each SCIM attribute
 * with the entity field it is compared against. All five share one base join, so every filtered
 * attribute is read from the resource-type entity alone.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

/**
 * the mapping for the filterable attributes
 */
public final class ResourceTypeAttributeMapping extends AbstractAttributeMapping
{

  public ResourceTypeAttributeMapping(Schema mainSchema)
  {
    JpqlTableJoin base = new JpqlSimpleJoin(JpaEntityReferences.RESOURCE_TYPE_ENTITY);

    addAttribute(mainSchema.getSchemaAttribute("name"), "name", base);
    addAttribute(mainSchema.getSchemaAttribute("serviceProviderId"), "serviceProviderId", base);
    addAttribute(mainSchema.getSchemaAttribute("scimRemoteProviderId"), "scimRemoteProviderId", base);
    // The SCIM and entity names differ here and on the next line: scimResourceAssignment maps to
    // resourceAssignment, and default maps to isDefault.
    addAttribute(mainSchema.getSchemaAttribute("scimResourceAssignment"), "resourceAssignment", base);
    addAttribute(mainSchema.getSchemaAttribute("default"), "isDefault", base);
  }

}
