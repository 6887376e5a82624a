package de.alrovia.scim.sdk.keycloak.scim.users;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

import java.util.List;

import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

/**
 * Maps SCIM user attributes onto the federated storage tables. Apart from the id, every explicitly
 * mapped value is a keyed row in the federated attributes table or is reached through membership
 * tables, not a column on the user row.
 */
public class FederatedUserAttributeMapping extends AbstractAttributeMapping
{

  public FederatedUserAttributeMapping(Schema mainSchema, List<Schema> extensions)
  {
    // base selection
    JpqlTableJoin baseJpqlTableJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_ENTITY);

    // participating tables required for the usage of multivalued attributes
    JpqlTableJoin userAttributesJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_ENTITY,
                                                          JpaEntityReferences.FED_USER_ATTRIBUTES,
                                                          "id",
                                                          "userId",
                                                          false);
    // Groups are reached in two steps. First the federated user id joins the membership userId,
    // then the membership groupId joins the group id.
    JpqlTableJoin groupMembershipJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_ENTITY,
                                                           JpaEntityReferences.FED_USER_GROUPS_MEMBERSHIP,
                                                           "id",
                                                           "userId",
                                                           false);
    // This join starts from the membership table, so in every join array it must come after
    // groupMembershipJoin.
    JpqlTableJoin groupsJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_GROUPS_MEMBERSHIP,
                                                  JpaEntityReferences.GROUPS_ENTITY,
                                                  "groupId",
                                                  "id",
                                                  false);
    // Roles follow the same two-step pattern as groups. rolesJoin starts from the role mapping
    // table and must come after roleMembershipJoin.
    JpqlTableJoin roleMembershipJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_ENTITY,
                                                          JpaEntityReferences.FED_USER_ROLE_MAPPING_ENTITY,
                                                          "id",
                                                          "userId",
                                                          false);
    JpqlTableJoin rolesJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_ROLE_MAPPING_ENTITY,
                                                 JpaEntityReferences.ROLE_ENTITY,
                                                 "roleId",
                                                 "id",
                                                 false);

    // Every name in this list is skipped by the generic name-value mapping at the end. An
    // attribute mapped explicitly below must appear here as well. "password" is listed but never
    // added, so it gets no mapping at all.
    String emailVerifiedKey = "emailVerified";
    // the attributes that are mapped explicitly and are excluded from the generic name-value table mapping
    List<String> staticAttributes = List.of("id",
                                            "password",
                                            "userName",
                                            "active",
                                            emailVerifiedKey,
                                            // the roles sub attributes are also static
                                            "realmRoles.value",
                                            "realmRoles.display",
                                            "realmRoles.type",
                                            "realmRoles.$ref",
                                            "name.givenName",
                                            "name.familyName",
                                            "emails.value",
                                            "meta.created",
                                            "groups.value",
                                            "groups.display");

    // the created timestamp is stored within the attributes table
    Schema metaSchema = extensions.stream()
                                  .filter(s -> "urn:ietf:params:scim:schemas:core:2.0:Meta".equals(s.getNonNullId()))
                                  .findAny()
                                  .orElseThrow();
    // The Meta schema must be among the extensions, because the orElseThrow above aborts
    // construction otherwise. The null column plus a key means the value is looked up by that key
    // in the attributes table.
    addAttribute(metaSchema.getSchemaAttribute("meta.created"),
                 null,
                 AbstractUserAdapterFederatedStorage.CREATED_TIMESTAMP_ATTRIBUTE,
                 new JpqlTableJoin[]{userAttributesJoin});

    // the id is the key of the federated user table => no join required
    addAttribute(mainSchema.getSchemaAttribute("id"), "id", new JpqlTableJoin[]{baseJpqlTableJoin});

    // the username is a static value of an attribute but requires a join as we have to work on federated tables
    addAttribute(mainSchema.getSchemaAttribute("userName"),
                 null,
                 "username",
                 new JpqlTableJoin[]{userAttributesJoin});

    // the names are stored within a multivalued table and have to be resolved by a join
    addAttribute(mainSchema.getSchemaAttribute("name.givenName"),
                 null,
                 AbstractUserAdapterFederatedStorage.FIRST_NAME_ATTRIBUTE,
                 new JpqlTableJoin[]{userAttributesJoin});
    // Given and family names are separate keyed rows, so each one is matched through the
    // attributes join on its own.
    addAttribute(mainSchema.getSchemaAttribute("name.familyName"),
                 null,
                 AbstractUserAdapterFederatedStorage.LAST_NAME_ATTRIBUTE,
                 new JpqlTableJoin[]{userAttributesJoin});

    // a few other static attributes
    addAttribute(mainSchema.getSchemaAttribute(emailVerifiedKey),
                 null,
                 AbstractUserAdapterFederatedStorage.EMAIL_VERIFIED_ATTRIBUTE,
                 new JpqlTableJoin[]{userAttributesJoin});
    // "active" has no column here; it is read from the enabled key of the attributes table.
    addAttribute(mainSchema.getSchemaAttribute("active"),
                 null,
                 AbstractUserAdapterFederatedStorage.ENABLED_ATTRIBUTE,
                 new JpqlTableJoin[]{userAttributesJoin});

    // map the group ids and names to the according keycloak resource group id attribute
    // and the group name to the key used as identifier
    addAttribute(mainSchema.getSchemaAttribute("groups.value"),
                 "id",
                 new JpqlTableJoin[]{groupMembershipJoin, groupsJoin});
    // Group names are matched against the group table's name column, and group ids against its id.
    addAttribute(mainSchema.getSchemaAttribute("groups.display"),
                 "name",
                 new JpqlTableJoin[]{groupMembershipJoin, groupsJoin});

    // the multivalued emails attribute is stored within an attribute table => requires a join
    // the first join is for the auto join in the base query the second is a final join
    addMultiMappingAttribute(mainSchema.getSchemaAttribute("emails.value"),
                             null, // a member attributes is no static mapping thus the key should be empty
                             null,
                             true,
                             new JpqlTableJoin[]{userAttributesJoin}, // join for auto join
                             null,
                             AbstractUserAdapterFederatedStorage.EMAIL_ATTRIBUTE, // the key within the attributes table
                             false,
                             new JpqlTableJoin[]{userAttributesJoin}); // the join for the final query

    // the realm roles stored within a v-table that has to be joined
    if (mainSchema.getSchemaAttribute("realmRoles") != null)
    {
      // The role mappings are added only when the schema defines realmRoles. Its sub attributes
      // stay in staticAttributes either way, so without realmRoles they get no mapping.
      addAttribute(mainSchema.getSchemaAttribute("realmRoles.value"),
                   "id",
                   new JpqlTableJoin[]{roleMembershipJoin, rolesJoin});
      addAttribute(mainSchema.getSchemaAttribute("realmRoles.display"),
                   "name",
                   new JpqlTableJoin[]{roleMembershipJoin, rolesJoin});
    }

    // Any attribute of the main schema or the extensions that is not in staticAttributes becomes a
    // name-value lookup through userAttributesJoin.
    addNameValueTableAttributeMappings(mainSchema, extensions, staticAttributes, userAttributesJoin);
  }

}
