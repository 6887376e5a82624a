/*
 * Builds the column mappings used when filtering groups whose members are federated users. Several
 * joins start from the groups entity: one to its attribute table, and a chain from federated
 * membership to federated users to their attributes. The id and displayName attributes map
 * directly onto group columns. members.value and members.display are resolved through the
 * membership chain. The remaining schema attributes are handed to the name-value table mapping
 * through the group-attributes join.
 */
package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

import java.util.List;

/**
 * this implementation exclusively enables mappings that can only be used for federated users<br>
 * these changes are for now:
 * <ul>
 * <li>group attributes</li>
 * </ul>
 */
public class FederatedGroupAttributeMapping extends AbstractAttributeMapping
{

  public FederatedGroupAttributeMapping(Schema mainSchema, List<Schema> extensions)
  {
    // base joins that can be used in the filtering
    JpqlTableJoin baseJpqlTableJoin = new JpqlSimpleJoin(JpaEntityReferences.GROUPS_ENTITY);
    // Links the group id column to "group.id" on the attributes entity, so name-value attributes
    // are read per group.
    JpqlTableJoin groupAttributesJoin = new JpqlSimpleJoin(JpaEntityReferences.GROUPS_ENTITY,
                                                           JpaEntityReferences.GROUPS_ATTRIBUTES_ENTITY,
                                                           "id",
                                                           "group.id",
                                                           false);

    // group members
    JpqlTableJoin userMembershipJoin = new JpqlSimpleJoin(JpaEntityReferences.GROUPS_ENTITY,
                                                          JpaEntityReferences.FED_USER_GROUPS_MEMBERSHIP,
                                                          "id",
                                                          "groupId",
                                                          false);
    // group member display names
    JpqlTableJoin usersJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_GROUPS_MEMBERSHIP,
                                                 JpaEntityReferences.FED_USER_ENTITY,
                                                 "userId",
                                                 "id",
                                                 false);
    // Only the members.display mapping below uses this third link of the chain, from a federated
    // user to its attribute rows.
    JpqlTableJoin usersAttributesJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_ENTITY,
                                                           JpaEntityReferences.FED_USER_ATTRIBUTES,
                                                           "id",
                                                           "userId",
                                                           false);


    // table column mappings. the second element is the column name of the inner join target table
    addAttribute(mainSchema.getSchemaAttribute("id"), "id", baseJpqlTableJoin);
    // The SCIM displayName is stored in the group entity's "name" column, not under its SCIM name.
    addAttribute(mainSchema.getSchemaAttribute("displayName"), "name", baseJpqlTableJoin);

    // group members
    addAttribute(mainSchema.getSchemaAttribute(String.format("%s.%s", "members", "value")),
                 "id",
                 userMembershipJoin,
                 usersJoin);
    // A filter on members.display compares against the federated user's "username", reached
    // through membership, then user, then user-attribute joins.
    addAttribute(mainSchema.getSchemaAttribute(String.format("%s.%s", "members", "display")),
                 null,
                 "username",
                 false,
                 userMembershipJoin,
                 usersJoin,
                 usersAttributesJoin);

    // attribute key value table mappings
    List<String> staticAttributes = List.of("id",
                                            "displayName",
                                            String.format("%s.%s", "members", "value"),
                                            String.format("%s.%s", "members", "display"),
                                            String.format("%s.%s", "members", "type"),
                                            String.format("%s.%s", "members", "$ref"),
                                            String.format("%s.%s", "members", "primary"));
    // The list names id, displayName and every members sub-attribute. It is passed here together
    // with the join that addresses group attribute rows.
    addNameValueTableAttributeMappings(mainSchema, extensions, staticAttributes, groupAttributesJoin);
  }



}
