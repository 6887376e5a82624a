package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;

import java.util.Arrays;

import lombok.Builder;

/**
 * A SCIM resource that describes one realm for a migration, with its user and group counts.
 */
public class ScimMigrationData extends ResourceNode
{

  /**
   * The no-arg constructor also sets the schema, so parsed instances declare it.
   */
  public ScimMigrationData()
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  @Builder
  public ScimMigrationData(String id,
                           Meta meta,
                           String realmName,
                           Long numberOfUsers,
                           Long numberOfGroups,
                           String migrationType)
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setMeta(meta);
    setRealmName(realmName);
    setNumberOfUsers(numberOfUsers);
    setNumberOfGroups(numberOfGroups);
    setMigrationType(migrationType);
  }

  /**
   * required value for all migration types
   */
  public String getRealmName()
  {
    // Required: throws NoSuchElementException when the realm name is unset.
    return getStringAttribute(FieldNames.REALMNAME).get();
  }

  /**
   * required value for all migration types
   */
  public void setRealmName(String realmName)
  {
    setAttribute(FieldNames.REALMNAME, realmName);
  }

  /**
   * required value for all migration types
   */
  public Long getNumberOfUsers()
  {
    // Required: throws NoSuchElementException when unset, so 0 must be stored explicitly for an
    // empty realm.
    return getLongAttribute(FieldNames.NUMBEROFUSERS).get();
  }

  /**
   * required value for all migration types
   */
  public void setNumberOfUsers(Long numberOfUsers)
  {
    setAttribute(FieldNames.NUMBEROFUSERS, numberOfUsers);
  }

  /**
   * required value for all migration types
   */
  public Long getNumberOfGroups()
  {
    // Required: throws NoSuchElementException when unset, just as the user count does.
    return getLongAttribute(FieldNames.NUMBEROFGROUPS).get();
  }

  /**
   * required value for all migration types
   */
  public void setNumberOfGroups(Long numberOfGroups)
  {
    setAttribute(FieldNames.NUMBEROFGROUPS, numberOfGroups);
  }

  /**
   * optional value for the migration type
   */
  public String getMigrationType()
  {
    // Optional: returns null instead of throwing when unset.
    return getStringAttribute(FieldNames.MIGRATIONTYPE).orElse(null);
  }

  /**
   * optional value for the migration type
   */
  public void setMigrationType(String migrationType)
  {
    setAttribute(FieldNames.MIGRATIONTYPE, migrationType);
  }

  public static class FieldNames
  {

    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:ScimMigrationData";

    /**
     * required value for all migration types
     */
    public static final String REALMNAME = "realmName";

    /**
     * required value for all migration types
     */
    public static final String NUMBEROFUSERS = "numberOfUsers";

    /**
     * required value for all migration types
     */
    public static final String NUMBEROFGROUPS = "numberOfGroups";

    /**
     * optional value for the migration type
     */
    public static final String MIGRATIONTYPE = "migrationType";
  }

}
