/*
 * Turns an administration view of a SCIM resource type into a ScimResourceTypeEntity, either from
 * the web admin form or from a resource type found at a remote provider. For the form path, the
 * six role lists are resolved by id through JPQL before the entity is built. While doing so, other
 * resource types of the same remote provider that hold the requested resource assignment are
 * switched to NONE, so one provider keeps each assignment on at most one resource type. The
 * remote-discovery path needs no database access and fills only basic fields plus fixed defaults.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import static de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType.FULL_NAME;
import static de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment.NONE;

import de.alrovia.scim.sdk.client.resources.ResourceType;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * converts the values from the administration resource type to their database representation
 */
public final class ResourceTypesToDatabaseConverter
{

  /**
   * converts the administration resource type to its database representation and resets the resource assignment of
   * other resource types of the same remote provider that share the same assignment
   */
  public static ScimResourceTypeEntity toDatabaseRepresentation(ScimResourceType scimResourceType,
                                                                EntityManager entityManager)
  {
    // Each role list is loaded separately, so up to six queries run here; ids with no matching
    // RoleEntity simply do not appear in the resulting lists.
    List<RoleEntity> endpointRoles = getRoleEntities(scimResourceType.getEndpointRoles(), entityManager);
    List<RoleEntity> createRoles = getRoleEntities(scimResourceType.getCreateRoles(), entityManager);
    List<RoleEntity> getRoles = getRoleEntities(scimResourceType.getGetRoles(), entityManager);
    List<RoleEntity> listRoles = getRoleEntities(scimResourceType.getListRoles(), entityManager);
    List<RoleEntity> updateRoles = getRoleEntities(scimResourceType.getUpdateRoles(), entityManager);
    List<RoleEntity> deleteRoles = getRoleEntities(scimResourceType.getDeleteRoles(), entityManager);

    // This changes other managed entities in the current persistence context before the new entity
    // exists, so those changes are written with the same flush or commit as the caller's save.
    updateAssignedResourceForOtherResourceTypes(scimResourceType, entityManager);

    // Assignment and patch naming strategy only apply to remote provider resource types; for local
    // ones both are stored as null, while an absent value on a remote type falls back to NONE or
    // FULL_NAME.
    final boolean isRemoteProviderResourceType = scimResourceType.getScimRemoteProviderId().isPresent();
    final ResourceAssignment resourceAssignment = isRemoteProviderResourceType ? scimResourceType.getScimResourceAssignment()
      .orElse(NONE)
      : null;
    final AttributeNameMappingStrategyType patchAttributeNameStrategy = isRemoteProviderResourceType ? scimResourceType.getPatchAttributeNamingStrategy()
      .orElse(FULL_NAME) : null;

    // An absent id is stored as null, which leaves the entity without an id for the persistence
    // layer to treat as new.
    return ScimResourceTypeEntity.builder()
      .id(scimResourceType.getId().orElse(null))
      .enabled(scimResourceType.isActive())
      .isDefault(scimResourceType.isDefault())
      .serviceProviderId(scimResourceType.getServiceProviderId())
      .scimRemoteProviderId(scimResourceType.getScimRemoteProviderId().orElse(null))
      .resourceAssignment(resourceAssignment)
      .scimClientUpdateStrategy(scimResourceType.getScimRemoteUpdateStrategy().orElse(null))
      .patchAttributeNamingStrategy(patchAttributeNameStrategy)
      .requireAuthentication(scimResourceType.isRequireAuthentication())
      .name(scimResourceType.getName())
      .description(scimResourceType.getDescription().orElse(null))
      .endpoint(scimResourceType.getEndpoint())
      .autoFiltering(scimResourceType.isAutoFiltering())
      .autoSorting(scimResourceType.isAutoSorting())
      .etagEnabled(scimResourceType.isEtagEnabled())
      .disableCreate(scimResourceType.isDisableCreate())
      .disableGet(scimResourceType.isDisableGet())
      .disableList(scimResourceType.isDisableList())
      .disableUpdate(scimResourceType.isDisableUpdate())
      .disableDelete(scimResourceType.isDisableDelete())
      .isOrOnRoles(scimResourceType.isOrOnRoles())
      .endpointRoles(endpointRoles)
      .createRoles(createRoles)
      .getRoles(getRoles)
      .listRoles(listRoles)
      .updateRoles(updateRoles)
      .deleteRoles(deleteRoles)
      .build();
  }

  /**
   * sets the resource assignment of other resource types of the same remote provider to
   * {@link ResourceAssignment#NONE} if they have the same resource assignment as the current resource type
   */
  private static void updateAssignedResourceForOtherResourceTypes(ScimResourceType scimResourceType,
                                                                  EntityManager entityManager)
  {
    // Local resource types have no provider siblings to reset.
    if (scimResourceType.getScimRemoteProviderId().isEmpty())
    {
      return;
    }

    // Rows without an assignment and rows with the same name as the incoming type are excluded in
    // the database, so renaming an existing type still reaches the id check below.
    String jpql = "select R from ScimResourceTypeEntity R\n"
                  + " where R.scimRemoteProviderId = :scimRemoteProviderId\n"
                  + "   and R.resourceAssignment is not null\n"
                  + "   and R.name != :resourceTypeName\n";
    TypedQuery<ScimResourceTypeEntity> query = entityManager.createQuery(jpql, ScimResourceTypeEntity.class);
    List<ScimResourceTypeEntity> resourceTypeEntities = query.setParameter("scimRemoteProviderId",
                                                                           scimResourceType.getScimRemoteProviderId()
                                                                             .orElseThrow())
      .setParameter("resourceTypeName", scimResourceType.getName())
      .getResultList();

    // Example: the incoming type asks for assignment X; siblings A holding X and B holding Y are
    // loaded, only A passes and is reset to NONE. If the incoming assignment is absent it counts
    // as NONE, and siblings already on NONE are matched and left unchanged in effect.
    List<ScimResourceTypeEntity> sameResourceAssignments = resourceTypeEntities.stream()
      .filter(rt -> rt.getResourceAssignment().equals(scimResourceType.getScimResourceAssignment().orElse(NONE)))
      .filter(rt -> !rt.getId().equals(scimResourceType.getId().orElse(null)))
      .toList();

    for ( ScimResourceTypeEntity sameResourceAssignment : sameResourceAssignments )
    {
      // Returned entities are managed, so setting the field is enough to persist it; no merge is
      // called.
      sameResourceAssignment.setResourceAssignment(ResourceAssignment.NONE);
    }
  }

  /**
   * loads the role entities based on the role ids
   *
   * @return a list with all found role entities
   */
  private static List<RoleEntity> getRoleEntities(List<ScimResourceType.RealmRole> realmRoles,
                                                  EntityManager entityManager)
  {
    // Skips the query entirely when no roles were selected.
    if (realmRoles.isEmpty())
    {
      return Collections.emptyList();
    }
    List<String> roleIds = realmRoles.stream().map(ScimResourceType.RealmRole::getId).collect(Collectors.toList());

    String jpql = "select R from RoleEntity R where R.id in (:roleIds)";

    // The result holds only existing roles, in the order the database returns, not the order of
    // the ids given.
    TypedQuery<RoleEntity> query = entityManager.createQuery(jpql, RoleEntity.class).setParameter("roleIds", roleIds);
    return query.getResultList();
  }

  /**
   * converts the scim-sdk basic resource type to the database representation so we can save it
   */
  public static ScimResourceTypeEntity toDatabaseRepresentation(ScimRemoteProviderEntity remoteProvider,
                                                                ResourceType resourceType)
  {
    // A newly discovered remote type starts enabled, not default, without a service provider and
    // with assignment NONE; all other fields keep the builder's defaults.
    return ScimResourceTypeEntity.builder()
      .scimRemoteProviderId(remoteProvider.getId())
      .enabled(true)
      .isDefault(false)
      .serviceProviderId(null)
      .name(resourceType.getName())
      .resourceAssignment(NONE)
      .description(resourceType.getDescription().orElse(null))
      .endpoint(resourceType.getEndpoint())
      .build();
  }

  /**
   * prevent instantiation
   */
  private ResourceTypesToDatabaseConverter()
  {}
}
