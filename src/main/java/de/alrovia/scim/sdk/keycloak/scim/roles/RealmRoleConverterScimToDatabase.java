package de.alrovia.scim.sdk.keycloak.scim.roles;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRealmRole;
import de.alrovia.scim.sdk.keycloak.scim.AbstractScimToDatabaseConverter;

import java.util.List;
import java.util.Map;

import org.keycloak.models.RoleModel;

/**
 * converts the scim complex model into a keycloak database model
 */
public final class RealmRoleConverterScimToDatabase extends AbstractScimToDatabaseConverter<ScimRealmRole>
{

  /**
   * the keycloak {@link RoleModel} that should have the values set of the given scim model
   */
  private final RoleModel roleModel;

  /**
   * the attributes of the role entity
   */
  private final Map<String, List<String>> resourceAttributes;

  /**
   * The role's attribute map is read once here. All later checks use this field instead of calling
   * getAttributes again.
   */
  public RealmRoleConverterScimToDatabase(ScimRealmRole originalScimRole, RoleModel roleModel)
  {
    super(originalScimRole);
    this.roleModel = roleModel;
    resourceAttributes = roleModel.getAttributes();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void addAttributeToDatabase(String key, List<String> values)
  {
    roleModel.setAttribute(key, values);
  }

  /**
   * updates regular fixed fields that are allowed to be set like the name
   *
   * @param resource the resource that should be updated
   * @param attribute the attribute to set
   */
  @Override
  protected boolean handleAttributeAndSkipAttributeTableHandling(ScimRealmRole resource, SchemaAttribute attribute)
  {
    // The id is never written to the role. Returning true keeps it out of the attribute table
    // handling.
    if ("id".equals(attribute.getScimNodeName()))
    {
      return true;
    }
    // The name is a column of the role, not a name-value attribute, so it is set directly and
    // skipped afterwards.
    if (attribute.getName().equals("name"))
    {
      roleModel.setName(resource.getName());
      return true;
    }
    return false;
  }

  /**
   * Uses the map captured at construction, not the resourceAttributes parameter.
   */
  @Override
  protected boolean skipSchemaDeletion(Schema schema,
                                       List<Schema> extensions,
                                       Map<String, List<String>> resourceAttributes)
  {
    // Deletion is skipped when the role has no attributes at all, or only the two timestamp keys,
    // meaning no schema attributes are stored that could be removed.
    boolean skipSchemaDeletion = this.resourceAttributes.isEmpty()
                                 || (this.resourceAttributes.size() == 2
                                     && this.resourceAttributes.containsKey(ScimConstants.AttributeNames.FULL_CREATED_KEY)
                                     && this.resourceAttributes.containsKey(ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY));


    return skipSchemaDeletion;
  }

  @Override
  protected void removeSingleAttribute(String attributeName)
  {
    roleModel.removeAttribute(attributeName);
  }

  @Override
  protected Map<String, List<String>> getResourceAttributes()
  {
    return resourceAttributes;
  }
}
