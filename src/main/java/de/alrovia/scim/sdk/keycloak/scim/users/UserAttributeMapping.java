package de.alrovia.scim.sdk.keycloak.scim.users;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

import java.util.List;

/**
 * Maps SCIM user attributes onto the local user entity. Most values are plain columns, and only
 * emails and the generic attributes go through the attributes table.
 */
public class UserAttributeMapping extends AbstractAttributeMapping
{

  public UserAttributeMapping(Schema mainSchema, List<Schema> extensions)
  {
    // base selection
    JpqlTableJoin baseJpqlTableJoin = new JpqlSimpleJoin(JpaEntityReferences.USER_ENTITY);

    // participating tables required for the usage of multivalued attributes
    JpqlTableJoin userAttributesJoin = new JpqlSimpleJoin(JpaEntityReferences.USER_ENTITY,
                                                          JpaEntityReferences.USER_ATTRIBUTES,
                                                          "id",
                                                          "user.id",
                                                          false);
    // Local membership tables refer to the user through the "user.id" path, not a plain userId
    // column.
    JpqlTableJoin groupMembershipJoin = new JpqlSimpleJoin(JpaEntityReferences.USER_ENTITY,
                                                           JpaEntityReferences.USER_GROUPS_MEMBERSHIP,
                                                           "id",
                                                           "user.id",
                                                           false);
    // This join starts from the membership table, so in every join array it must come after
    // groupMembershipJoin.
    JpqlTableJoin groupsJoin = new JpqlSimpleJoin(JpaEntityReferences.USER_GROUPS_MEMBERSHIP,
                                                  JpaEntityReferences.GROUPS_ENTITY,
                                                  "groupId",
                                                  "id",
                                                  false);

    JpqlTableJoin roleMembershipJoin = new JpqlSimpleJoin(JpaEntityReferences.USER_ENTITY,
                                                          JpaEntityReferences.USER_ROLE_MAPPING_ENTITY,
                                                          "id",
                                                          "user.id",
                                                          false);
    JpqlTableJoin rolesJoin = new JpqlSimpleJoin(JpaEntityReferences.USER_ROLE_MAPPING_ENTITY,
                                                 JpaEntityReferences.ROLE_ENTITY,
                                                 "roleId",
                                                 "id",
                                                 false);

    // the meta attribute is also static as it is directly retrieved from the user entity
    Schema metaSchema = extensions.stream()
                                  .filter(s -> "urn:ietf:params:scim:schemas:core:2.0:Meta".equals(s.getNonNullId()))
                                  .findAny()
                                  .orElseThrow();
    // Unlike the federated mapping, created is a column on the user entity. The Meta schema must
    // be among the extensions, because orElseThrow aborts construction otherwise.
    addAttribute(metaSchema.getSchemaAttribute("meta.created"),
                 "createdTimestamp",
                 new JpqlTableJoin[]{baseJpqlTableJoin});

    // these are the static attributes that are directly retrieved from the user entity
    addAttribute(mainSchema.getSchemaAttribute("id"),
                 "id",
                 new JpqlTableJoin[]{baseJpqlTableJoin});
    addAttribute(mainSchema.getSchemaAttribute("userName"),
                 "username",
                 new JpqlTableJoin[]{baseJpqlTableJoin});
    // "active" maps to the enabled column.
    addAttribute(mainSchema.getSchemaAttribute("active"),
                 "enabled",
                 new JpqlTableJoin[]{baseJpqlTableJoin});
    addAttribute(mainSchema.getSchemaAttribute("name.givenName"),
                 "firstName",
                 new JpqlTableJoin[]{baseJpqlTableJoin});
    addAttribute(mainSchema.getSchemaAttribute("name.familyName"),
                 "lastName",
                 new JpqlTableJoin[]{baseJpqlTableJoin});

    // map the group ids and names to the according keycloak resource group id attribute
    // and the group name to the key used as identifier
    addAttribute(mainSchema.getSchemaAttribute("groups.value"),
                 "id",
                 new JpqlTableJoin[]{groupMembershipJoin, groupsJoin});
    addAttribute(mainSchema.getSchemaAttribute("groups.display"),
                 "name",
                 new JpqlTableJoin[]{groupMembershipJoin, groupsJoin});

    // a few other static attributes
    String emailVerifiedKey = "emailVerified";
    // emailVerified has the same name in SCIM and on the user entity.
    addAttribute(mainSchema.getSchemaAttribute(emailVerifiedKey),
                 emailVerifiedKey,
                 new JpqlTableJoin[]{baseJpqlTableJoin});

    // the realm roles stored within a v-table that has to be joined
    if (mainSchema.getSchemaAttribute("realmRoles") != null)
    {
      // The role mappings are added only when the schema defines realmRoles. Their sub attributes
      // are excluded from generic mapping either way.
      addAttribute(mainSchema.getSchemaAttribute("realmRoles.value"),
                   "id",
                   new JpqlTableJoin[]{roleMembershipJoin, rolesJoin});
      addAttribute(mainSchema.getSchemaAttribute("realmRoles.display"),
                   "name",
                   new JpqlTableJoin[]{roleMembershipJoin, rolesJoin});
    }

    // the multivalued emails attribute is stored within an attribute table => requires a join
    // the first join is for the auto join in the base query the second is a final join
    addMultiMappingAttribute(mainSchema.getSchemaAttribute("emails.value"),
                             null, // a member attributes is no static mapping thus the key should be empty
                             null,
                             true,
                             new JpqlTableJoin[]{baseJpqlTableJoin, userAttributesJoin}, // join for auto join
                             "email", // the root table key value is required to create a new entry in the attributes table
                             null,
                             false,
                             new JpqlTableJoin[]{baseJpqlTableJoin}); // the join for the final query

    // the attributes that are mapped explicitly and are excluded from the generic name-value table mapping
    List<String> staticAttributes = List
      .of(
          // these are the static attributes that are directly retrieved from the user entity
          "id",
          "userName",
          "password",
          "active",
          emailVerifiedKey,
          // the roles sub attributes are also static
          "realmRoles.value",
          "realmRoles.display",
          "realmRoles.type",
          "realmRoles.$ref",
          "emails.value",
          "name.givenName",
          "name.familyName",
          "meta.created",
          "groups.value",
          "groups.display");
    // Every attribute not named in staticAttributes becomes a name-value lookup through
    // userAttributesJoin. Any attribute mapped explicitly above must therefore be listed there.
    addNameValueTableAttributeMappings(mainSchema, extensions, staticAttributes, userAttributesJoin);
  }

}
