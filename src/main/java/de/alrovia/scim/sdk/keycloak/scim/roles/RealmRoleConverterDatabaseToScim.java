/*
 * Turns a Keycloak RoleModel into a ScimRealmRole. The id and name are copied directly, and meta
 * timestamps are read from the role's stored attributes. Then every role attribute is passed to
 * the inherited addAttribute. Reading can also write: a missing or blank created or lastModified
 * value is replaced with the current time and stored back on the role.
 */
package de.alrovia.scim.sdk.keycloak.scim.roles;

import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRealmRole;
import de.alrovia.scim.sdk.keycloak.scim.AbstractDatabaseToScimConverter;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.server.endpoints.Context;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.RoleModel;

/**
 * converts the database model into the SCIM-model
 */
public final class RealmRoleConverterDatabaseToScim
  extends
  AbstractDatabaseToScimConverter<ScimRealmRole, RoleModel>
{

  public RealmRoleConverterDatabaseToScim(ResourceTypeWithCustomMappings realmRolesCustomAttributeRegister,
                                          List<SchemaAttribute> attributes,
                                          List<SchemaAttribute> excludedAttributes,
                                          Context context)
  {
    super(realmRolesCustomAttributeRegister, attributes, excludedAttributes, context);
  }

  /**
   * Timestamps are stored as epoch-millisecond strings, so "1500" parses to an Instant 1.5 seconds
   * after the epoch. A value that is not numeric makes Long.parseLong throw NumberFormatException.
   */
  @SuppressWarnings("unchecked")
  private static void addCreatedAndLastModified(RoleModel roleModel, ScimRealmRole scimRealmRole)
  {
    final String createdString = roleModel.getFirstAttribute(ScimConstants.AttributeNames.FULL_CREATED_KEY);
    final String lastModifiedString = roleModel.getFirstAttribute(ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY);
    Meta meta = Meta.builder().build();
    if (StringUtils.isNotBlank(createdString))
    {
      Instant created = Instant.ofEpochMilli(Long.parseLong(createdString));
      meta.setCreated(created);
    }
    else
    {
      // Truncating to milliseconds makes the in-memory value equal to what the stored epoch-millis
      // string gives back on the next read.
      Instant created = Instant.now().truncatedTo(ChronoUnit.MILLIS);
      meta.setCreated(created);
      // Storing the fallback value keeps the created time stable across later conversions, so it
      // does not move on every read.
      roleModel.setSingleAttribute(ScimConstants.AttributeNames.FULL_CREATED_KEY, String.valueOf(created.toEpochMilli()));
    }
    if (StringUtils.isNotBlank(lastModifiedString))
    {
      Instant lastModified = Instant.ofEpochMilli(Long.parseLong(lastModifiedString));
      meta.setLastModified(lastModified);
    }
    else
    {
      Instant lastModified = Instant.now().truncatedTo(ChronoUnit.MILLIS);
      meta.setLastModified(lastModified);
      roleModel.setSingleAttribute(ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY,
                                   String.valueOf(lastModified.toEpochMilli()));
    }
    scimRealmRole.setMeta(meta);
  }

  /**
   * will convert the current {@link RoleModel} into its {@link ScimRealmRole} model representation
   *
   * @return the scim model representation of this role
   */
  @Override
  public ScimRealmRole toScimModel(RoleModel roleModel)
  {
    final ScimRealmRole scimRealmRole = new ScimRealmRole();
    scimRealmRole.setId(roleModel.getId());
    scimRealmRole.setName(roleModel.getName());
    // The timestamp step runs first, so any timestamp keys it has just written may also appear in
    // the attribute map walked on the next line.
    addCreatedAndLastModified(roleModel, scimRealmRole);
    roleModel.getAttributes().forEach((key, values) -> addAttribute(scimRealmRole, key, values));
    return scimRealmRole;
  }
}
