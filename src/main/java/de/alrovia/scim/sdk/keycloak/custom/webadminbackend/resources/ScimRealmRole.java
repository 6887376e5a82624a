package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;

import java.util.Arrays;

import lombok.Builder;

/**
 * the definition of a keycloak realm role
 */
public class ScimRealmRole extends ResourceNode
{

  /**
   * The schema is set here too, so a parsed role is identified as a RealmRole.
   */
  public ScimRealmRole()
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  @Builder
  public ScimRealmRole(String id, Meta meta, String name)
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setMeta(meta);
    setName(name);
  }

  /**
   * the name of the role
   */
  public String getName()
  {
    // Throws NoSuchElementException when no name has been set.
    return getStringAttribute(FieldNames.NAME).get();
  }

  /**
   * the name of the role
   */
  public void setName(String name)
  {
    setAttribute(FieldNames.NAME, name);
  }

  public static class FieldNames
  {

    /**
     * urn:goldfish:params:scim:schemas:core:2.0:RealmRole
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:RealmRole";

    /**
     * the name of the role
     */
    public static final String NAME = "name";
  }
}
