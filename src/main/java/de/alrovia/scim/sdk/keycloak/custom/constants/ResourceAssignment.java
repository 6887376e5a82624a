package de.alrovia.scim.sdk.keycloak.custom.constants;

import java.util.Arrays;
import java.util.Optional;

/**
 * an enumeration holding all types of relevant scim resources.
 */
public enum ResourceAssignment
{
  /**
   * no assignment defined
   */
  NONE(null, null),

  /**
   * will apply the object on all user resources
   */
  USERS("User", "urn:ietf:params:scim:schemas:core:2.0:User"),

  /**
   * will apply the object on all group resources
   */
  GROUPS("Group", "urn:ietf:params:scim:schemas:core:2.0:Group");

  /**
   * the name of the resource type that will receive this new object
   */
  private final String resourceTypeName;

  /**
   * the main SCIM schema this resource target extends
   */
  private final String mainSchemaUri;

  /**
   * NONE carries null for both values, so lookups and getters must tolerate null for that
   * constant.
   */
  ResourceAssignment(String resourceTypeName, String mainSchemaUri)
  {
    this.resourceTypeName = resourceTypeName;
    this.mainSchemaUri = mainSchemaUri;
  }

  /**
   * returns the resource matching this enumeration on a provided name, resource type name or main schema uri
   *
   * @param name the name of the resource endpoint ( User | Group | Custom Resource )
   */
  public static Optional<ResourceAssignment> getByValue(String name)
  {
    // Matches case-insensitively on the enum name, the resource type name or the schema uri, so
    // "users", "User" and the full User schema uri all resolve. The null-guarded optionals keep
    // NONE from throwing; a null name matches nothing and gives an empty Optional. Since every
    // value is distinct across constants, at most one constant can match, which makes findAny
    // deterministic.
    return Arrays.stream(ResourceAssignment.values())
                 .filter(resourceTarget -> resourceTarget.name().equalsIgnoreCase(name)
                                           || Optional.ofNullable(resourceTarget.resourceTypeName)
                                                      .map(resourceName -> resourceName.equalsIgnoreCase(name))
                                                      .orElse(false)
                                           || Optional.ofNullable(resourceTarget.mainSchemaUri)
                                                      .map(schemaUri -> schemaUri.equalsIgnoreCase(name))
                                                      .orElse(false))
                 .findAny();
  }

  /**
   * the name of the resource type that will receive this new object
   */
  public String getResourceTypeName()
  {
    return resourceTypeName;
  }

  /**
   * the main SCIM schema this resource target extends
   */
  public String getMainSchemaUri()
  {
    return mainSchemaUri;
  }
}
