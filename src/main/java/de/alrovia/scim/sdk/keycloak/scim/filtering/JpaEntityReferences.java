package de.alrovia.scim.sdk.keycloak.scim.filtering;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;

import org.keycloak.models.jpa.entities.GroupAttributeEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleAttributeEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.entities.UserGroupMembershipEntity;
import org.keycloak.models.jpa.entities.UserRoleMappingEntity;
import org.keycloak.storage.jpa.entity.FederatedUser;
import org.keycloak.storage.jpa.entity.FederatedUserAttributeEntity;
import org.keycloak.storage.jpa.entity.FederatedUserGroupMembershipEntity;
import org.keycloak.storage.jpa.entity.FederatedUserRoleMappingEntity;

/**
 * the JPA entities the filtering reads, each with the identifier (alias) it has in the JPQL queries
 */
public enum JpaEntityReferences
{

  /**
   * The identifier of each constant is used as its alias in the JPQL queries, so no two constants
   * may share one, or a query that joins both would have two entities under the same alias.
   */
  USER_ENTITY(UserEntity.class, "u"),

  USER_ATTRIBUTES(UserAttributeEntity.class, "ua"),

  USER_GROUPS_MEMBERSHIP(UserGroupMembershipEntity.class, "ugm"),

  USER_ROLE_MAPPING_ENTITY(UserRoleMappingEntity.class, "urm"),

  GROUPS_ENTITY(GroupEntity.class, "g"),

  GROUPS_ATTRIBUTES_ENTITY(GroupAttributeEntity.class, "ga"),

  ROLE_ENTITY(RoleEntity.class, "r"),

  ROLE_ATTRIBUTES_ENTITY(RoleAttributeEntity.class, "ra"),

  REALM_ENTITY(RealmEntity.class, "re"),

  FED_USER_ENTITY(FederatedUser.class, "fu"),

  FED_USER_ATTRIBUTES(FederatedUserAttributeEntity.class, "fua"),

  FED_USER_GROUPS_MEMBERSHIP(FederatedUserGroupMembershipEntity.class, "fugm"),

  FED_USER_ROLE_MAPPING_ENTITY(FederatedUserRoleMappingEntity.class, "furm"),

  SCIM_SERVICEPROVIDER_ENTITY(ScimServiceProviderEntity.class, "sp"),

  RESOURCE_TYPE_ENTITY(ScimResourceTypeEntity.class, "rt"),

  RESOURCE_SCHEMA_ENTITY(ScimSchemaEntity.class, "rs"),

  SCHEMA_ATTRIBUTE_ENTITY(ScimSchemaAttributeEntity.class, "sa"),

  REMOTE_SCIM_PROVIDER(ScimRemoteProviderEntity.class, "rp");

  /**
   * the class of the entity
   */
  private final Class<?> entityClass;

  /**
   * the alias of the entity in the queries
   */
  private final String identifier;

  JpaEntityReferences(Class<?> entityClass, String identifier)
  {
    this.entityClass = entityClass;
    this.identifier = identifier;
  }

  public Class<?> getEntityClass()
  {
    return entityClass;
  }

  /**
   * @return the name of the entity in JPQL
   */
  public String getEntityName()
  {
    // This relies on the default JPA entity name, which is the unqualified class name. An entity
    // class that sets another name in its @Entity annotation would not be found under this name.
    return entityClass.getSimpleName();
  }

  /**
   * Joins that read the same entity more than once must make this alias distinct, as
   * JpqlNameValueTableJoin does with its suffix.
   */
  public String getIdentifier()
  {
    return identifier;
  }
}
