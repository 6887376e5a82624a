package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

import java.util.List;

/**
 * maps the group attributes to the group table and to the members stored in the local user tables
 */
public class GroupAttributeMapping extends AbstractAttributeMapping
{

  /**
   * Maps id and displayName to group columns, and members.value and members.display to the user
   * table through the membership table. The remaining attributes go to the group attribute table.
   */
  public GroupAttributeMapping(Schema mainSchema, List<Schema> extensions)
  {
    // base joins that can be used in the filtering
    JpqlTableJoin baseJpqlTableJoin = new JpqlSimpleJoin(JpaEntityReferences.GROUPS_ENTITY);
    // Links the group id to the group.id of the attribute entity. Only the name-value attribute
    // mappings below use it.
    JpqlTableJoin groupAttributesJoin = new JpqlSimpleJoin(JpaEntityReferences.GROUPS_ENTITY,
                                                           JpaEntityReferences.GROUPS_ATTRIBUTES_ENTITY,
                                                           "id",
                                                           "group.id",
                                                           false);

    // group members
    JpqlTableJoin userMembershipJoin = new JpqlSimpleJoin(JpaEntityReferences.GROUPS_ENTITY,
                                                          JpaEntityReferences.USER_GROUPS_MEMBERSHIP,
                                                          "id",
                                                          "groupId",
                                                          false);
    // group member display names
    JpqlTableJoin usersJoin = new JpqlSimpleJoin(JpaEntityReferences.USER_GROUPS_MEMBERSHIP,
                                                 JpaEntityReferences.USER_ENTITY,
                                                 "user.id",
                                                 "id",
                                                 false);

    // table column mappings. the second element is the column name of the inner join target table
    addAttribute(mainSchema.getSchemaAttribute("id"), "id", baseJpqlTableJoin);
    addAttribute(mainSchema.getSchemaAttribute("displayName"), "name", baseJpqlTableJoin);
    // The two joins are given in path order, because usersJoin starts from the membership table.
    // Filters on members.value therefore only see user members, never sub-groups.
    addAttribute(mainSchema.getSchemaAttribute(String.format("%s.%s", "members", "value")),
                 "id",
                 userMembershipJoin,
                 usersJoin);
    // members.display resolves to the username of a user member, so a filter on a sub-group name
    // matches nothing here.
    addAttribute(mainSchema.getSchemaAttribute(String.format("%s.%s", "members", "display")),
                 "username",
                 userMembershipJoin,
                 usersJoin);

    // attribute key value table mappings
    List<String> staticAttributes = List.of("id",
                                            "displayName",
                                            String.format("%s.%s", "members", "value"),
                                            String.format("%s.%s", "members", "display"),
                                            String.format("%s.%s", "members", "type"),
                                            String.format("%s.%s", "members", "$ref"),
                                            String.format("%s.%s", "members", "primary"));
    // The static attribute names are passed together with the attribute join. All other attributes
    // of the main schema and its extensions are mapped through groupAttributesJoin.
    addNameValueTableAttributeMappings(mainSchema, extensions, staticAttributes, groupAttributesJoin);
  }
}
