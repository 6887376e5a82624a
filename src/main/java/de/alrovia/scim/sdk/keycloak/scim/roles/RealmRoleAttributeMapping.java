/*
 * Builds the attribute mapping used when filtering realm roles. The SCIM attributes id and name
 * are bound to fields of the role entity itself. The remaining schema and extension attributes are
 * handed to the name-value mapping over a join to the role attributes entity.
 */
package de.alrovia.scim.sdk.keycloak.scim.roles;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

import java.util.List;

/**
 * maps all available attributes to their respective table references
 */
public class RealmRoleAttributeMapping extends AbstractAttributeMapping
{

  public RealmRoleAttributeMapping(Schema mainSchema, List<Schema> extensions)
  {
    JpqlTableJoin baseJpqlTableJoin = new JpqlSimpleJoin(JpaEntityReferences.ROLE_ENTITY);
    // Links the role attributes entity to the role by matching its role.id to the role's id, so
    // attribute rows can be filtered per role.
    JpqlTableJoin roleAttributesJoin = new JpqlSimpleJoin(JpaEntityReferences.ROLE_ENTITY,
                                                          JpaEntityReferences.ROLE_ATTRIBUTES_ENTITY,
                                                          "id",
                                                          "role.id",
                                                          false);

    addAttribute(mainSchema.getSchemaAttribute("id"), "id", baseJpqlTableJoin);
    addAttribute(mainSchema.getSchemaAttribute("name"), "name", baseJpqlTableJoin);

    // The same two names mapped to base fields above are passed as the static attributes of the
    // name-value mapping.
    List<String> staticAttributes = List.of("id", "name");
    addNameValueTableAttributeMappings(mainSchema, extensions, staticAttributes, roleAttributesJoin);
  }
}
