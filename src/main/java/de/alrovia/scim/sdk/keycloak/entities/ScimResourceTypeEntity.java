package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.entities.converter.InstantConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * a SCIM resource type. The default resource types (isDefault) belong to no service provider and serve as templates
 * that are copied for each service provider; the resource types of a remote provider carry its id instead
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "SCIM_RESOURCE_TYPE")
public class ScimResourceTypeEntity
{

  /**
   * The builder constructor overwrites this with the given id, or with a new one when none is
   * given.
   */
  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  @Column(name = "ENABLED")
  private boolean enabled;

  /**
   * Copies made with the copy constructor are never defaults, even when the source is one.
   */
  @Column(name = "IS_DEFAULT")
  private boolean isDefault;

  @Column(name = "SERVICE_PROVIDER_ID")
  private String serviceProviderId;

  /**
   * The copy constructor carries this over unchanged from the source resource type.
   */
  @Column(name = "SCIM_REMOTE_PROVIDER_ID")
  private String scimRemoteProviderId;

  @Enumerated(EnumType.STRING)
  @Column(name = "RESOURCE_ASSIGNMENT")
  private ResourceAssignment resourceAssignment;

  @Enumerated(EnumType.STRING)
  @Column(name = "SCIM_CLIENT_UPDATE_STRATEGY")
  private ScimClientUpdateStrategy scimClientUpdateStrategy;

  @Enumerated(EnumType.STRING)
  @Column(name = "PATCH_ATTR_NAMING_STRATEGY")
  private AttributeNameMappingStrategyType patchAttributeNamingStrategy;

  @Column(name = "REQUIRE_AUTHENTICATION")
  private boolean requireAuthentication;

  @Column(name = "NAME")
  private String name;

  @Column(name = "DESCRIPTION")
  private String description;

  @Column(name = "ENDPOINT")
  private String endpoint;

  @Column(name = "AUTO_FILTERING")
  private boolean autoFiltering;

  @Column(name = "AUTO_SORTING")
  private boolean autoSorting;

  @Column(name = "ETAG_ENABLED")
  private boolean etagEnabled;

  @Column(name = "DISABLE_CREATE")
  private boolean disableCreate;

  @Column(name = "DISABLE_GET")
  private boolean disableGet;

  @Column(name = "DISABLE_LIST")
  private boolean disableList;

  @Column(name = "DISABLE_UPDATE")
  private boolean disableUpdate;

  @Column(name = "DISABLE_DELETE")
  private boolean disableDelete;

  /**
   * true if one of the listed roles is enough, false if all of them are required
   */
  @Column(name = "IS_OR_ON_ROLES")
  private boolean isOrOnRoles;

  /**
   * The role lists live in join tables without a foreign key to keycloak's role table, so removing a role or its
   * realm is never blocked by them.
   */
  @ManyToMany
  @JoinTable(name = "SCIM_ENDPOINT_ROLES", joinColumns = @JoinColumn(name = "RESOURCE_TYPE_ID"),
             inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
  private List<RoleEntity> endpointRoles;

  @ManyToMany
  @JoinTable(name = "SCIM_CREATE_ROLES", joinColumns = @JoinColumn(name = "RESOURCE_TYPE_ID"),
             inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
  private List<RoleEntity> createRoles;

  @ManyToMany
  @JoinTable(name = "SCIM_GET_ROLES", joinColumns = @JoinColumn(name = "RESOURCE_TYPE_ID"),
             inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
  private List<RoleEntity> getRoles;

  @ManyToMany
  @JoinTable(name = "SCIM_LIST_ROLES", joinColumns = @JoinColumn(name = "RESOURCE_TYPE_ID"),
             inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
  private List<RoleEntity> listRoles;

  @ManyToMany
  @JoinTable(name = "SCIM_UPDATE_ROLES", joinColumns = @JoinColumn(name = "RESOURCE_TYPE_ID"),
             inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
  private List<RoleEntity> updateRoles;

  @ManyToMany
  @JoinTable(name = "SCIM_DELETE_ROLES", joinColumns = @JoinColumn(name = "RESOURCE_TYPE_ID"),
             inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
  private List<RoleEntity> deleteRoles;

  /**
   * The converter decides how the instant is stored in the column.
   */
  @Convert(converter = InstantConverter.class)
  @Column(name = "CREATED")
  private Instant created;

  @Convert(converter = InstantConverter.class)
  @Column(name = "LAST_MODIFIED")
  private Instant lastModified;

  /**
   * A null id gets a freshly generated one, so a resource type built without an id is stored as a new row.
   */
  @Builder
  public ScimResourceTypeEntity(String id,
                                boolean enabled,
                                boolean isDefault,
                                String serviceProviderId,
                                String scimRemoteProviderId,
                                ResourceAssignment resourceAssignment,
                                ScimClientUpdateStrategy scimClientUpdateStrategy,
                                AttributeNameMappingStrategyType patchAttributeNamingStrategy,
                                boolean requireAuthentication,
                                String name,
                                String description,
                                String endpoint,
                                boolean autoFiltering,
                                boolean autoSorting,
                                boolean etagEnabled,
                                boolean disableCreate,
                                boolean disableGet,
                                boolean disableList,
                                boolean disableUpdate,
                                boolean disableDelete,
                                boolean isOrOnRoles,
                                List<RoleEntity> endpointRoles,
                                List<RoleEntity> createRoles,
                                List<RoleEntity> getRoles,
                                List<RoleEntity> listRoles,
                                List<RoleEntity> updateRoles,
                                List<RoleEntity> deleteRoles,
                                Instant created,
                                Instant lastModified)
  {
    // An id that is passed in is kept, so building with an existing id yields an entity for that
    // row.
    this.id = Optional.ofNullable(id).orElseGet(KeycloakModelUtils::generateId);
    this.enabled = enabled;
    this.isDefault = isDefault;
    this.serviceProviderId = serviceProviderId;
    this.scimRemoteProviderId = scimRemoteProviderId;
    this.resourceAssignment = resourceAssignment;
    this.scimClientUpdateStrategy = scimClientUpdateStrategy;
    this.patchAttributeNamingStrategy = patchAttributeNamingStrategy;
    this.requireAuthentication = requireAuthentication;
    this.name = name;
    this.description = description;
    this.endpoint = endpoint;
    this.autoFiltering = autoFiltering;
    this.autoSorting = autoSorting;
    this.etagEnabled = etagEnabled;
    this.disableCreate = disableCreate;
    this.disableGet = disableGet;
    this.disableList = disableList;
    this.disableUpdate = disableUpdate;
    this.disableDelete = disableDelete;
    this.isOrOnRoles = isOrOnRoles;
    this.endpointRoles = endpointRoles;
    this.createRoles = createRoles;
    this.getRoles = getRoles;
    this.listRoles = listRoles;
    this.updateRoles = updateRoles;
    this.deleteRoles = deleteRoles;
    this.created = created;
    this.lastModified = lastModified;
  }

  /**
   * copies a (default) resource type for the given service provider. The copy gets a new id, is no default resource
   * type and is created now; the role lists are copied, not shared.
   */
  public ScimResourceTypeEntity(ScimResourceTypeEntity resourceType, String serviceProviderId)
  {
    // Passing null as the id makes the copy get a new one. The remote provider id is taken from
    // the source, not replaced.
    this(null,
         resourceType.isEnabled(),
         false,
         serviceProviderId,
         resourceType.getScimRemoteProviderId(),
         resourceType.getResourceAssignment(),
         resourceType.getScimClientUpdateStrategy(),
         resourceType.getPatchAttributeNamingStrategy(),
         resourceType.isRequireAuthentication(),
         resourceType.getName(),
         resourceType.getDescription(),
         resourceType.getEndpoint(),
         resourceType.isAutoFiltering(),
         resourceType.isAutoSorting(),
         resourceType.isEtagEnabled(),
         resourceType.isDisableCreate(),
         resourceType.isDisableGet(),
         resourceType.isDisableList(),
         resourceType.isDisableUpdate(),
         resourceType.isDisableDelete(),
         resourceType.isOrOnRoles(),
         copyRoles(resourceType.getEndpointRoles()),
         copyRoles(resourceType.getCreateRoles()),
         copyRoles(resourceType.getGetRoles()),
         copyRoles(resourceType.getListRoles()),
         copyRoles(resourceType.getUpdateRoles()),
         copyRoles(resourceType.getDeleteRoles()),
         Instant.now(),
         null);
    // Both fields refer to the same Instant, so a fresh copy reads as never modified.
    this.lastModified = this.created;
  }

  /**
   * @return a new list with the same roles, or null for null
   */
  private static List<RoleEntity> copyRoles(List<RoleEntity> roles)
  {
    // Shallow: the list is new but the RoleEntity objects are shared. Adding or removing roles on
    // the copy leaves the source's list unchanged.
    return roles == null ? null : new ArrayList<>(roles);
  }
}
