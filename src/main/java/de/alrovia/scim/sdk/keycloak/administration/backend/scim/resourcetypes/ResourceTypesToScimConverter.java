/*
 * Builds the web admin ScimResourceType from a stored ScimResourceTypeEntity. Besides copying the
 * entity's own fields and role lists, it looks up the linked schemas through the
 * ScimResourceTypeSchemaMapping table: the single non-extension mapping gives the main schema,
 * every extension mapping gives an extension schema together with its required flag. The two
 * schema lookups are public and can also be used on their own with an entity that already has an
 * id.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType.RealmRole;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType.ResourceTypeSchema;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * converts the database resource types to their scim representation
 */
public final class ResourceTypesToScimConverter
{

  /**
   * Runs two schema queries against the given entity id, then copies the fields and roles from the
   * entity, which must already be persisted for the mapping lookups to find anything.
   */
  public static ScimResourceType toScimRepresentation(ScimResourceTypeEntity resourceTypeEntity,
                                                      EntityManager entityManager)
  {
    // Fails with the JPA exception from getSingleResult when the entity has no main schema mapping
    // or more than one.
    final ResourceTypeSchema mainSchema = getMainSchema(resourceTypeEntity, entityManager);
    // Yields an empty list when the type has no extensions.
    final List<ResourceTypeSchema> schemaExtensions = getExtensionSchemas(resourceTypeEntity, entityManager);

    // Each role is reduced to its id and name; the six lists are converted the same way and keep
    // the entity's order.
    final List<RealmRole> endpointRoles = resourceTypeEntity.getEndpointRoles()
      .stream()
      .map(ResourceTypesToScimConverter::toRealmRole)
      .collect(Collectors.toList());
    final List<RealmRole> createRoles = resourceTypeEntity.getCreateRoles()
      .stream()
      .map(ResourceTypesToScimConverter::toRealmRole)
      .collect(Collectors.toList());
    final List<RealmRole> getRoles = resourceTypeEntity.getGetRoles()
      .stream()
      .map(ResourceTypesToScimConverter::toRealmRole)
      .collect(Collectors.toList());
    final List<RealmRole> listRoles = resourceTypeEntity.getListRoles()
      .stream()
      .map(ResourceTypesToScimConverter::toRealmRole)
      .collect(Collectors.toList());
    final List<RealmRole> updateRoles = resourceTypeEntity.getUpdateRoles()
      .stream()
      .map(ResourceTypesToScimConverter::toRealmRole)
      .collect(Collectors.toList());
    final List<RealmRole> deleteRoles = resourceTypeEntity.getDeleteRoles()
      .stream()
      .map(ResourceTypesToScimConverter::toRealmRole)
      .collect(Collectors.toList());

    return ScimResourceType.builder()
      .id(resourceTypeEntity.getId())
      .active(resourceTypeEntity.isEnabled())
      .isDefault(resourceTypeEntity.isDefault())
      .serviceProviderId(resourceTypeEntity.getServiceProviderId())
      .scimRemoteProviderId(resourceTypeEntity.getScimRemoteProviderId())
      .scimResourceAssignment(resourceTypeEntity.getResourceAssignment())
      .scimRemoteUpdateStrategy(resourceTypeEntity.getScimClientUpdateStrategy())
      .patchAttributeNamingStrategy(resourceTypeEntity.getPatchAttributeNamingStrategy())
      .requireAuthentication(resourceTypeEntity.isRequireAuthentication())
      .schema(mainSchema)
      .schemaExtensions(schemaExtensions)
      .name(resourceTypeEntity.getName())
      .description(resourceTypeEntity.getDescription())
      .endpoint(resourceTypeEntity.getEndpoint())
      .autoFiltering(resourceTypeEntity.isAutoFiltering())
      .autoSorting(resourceTypeEntity.isAutoSorting())
      .etagEnabled(resourceTypeEntity.isEtagEnabled())
      .disableCreate(resourceTypeEntity.isDisableCreate())
      .disableGet(resourceTypeEntity.isDisableGet())
      .disableList(resourceTypeEntity.isDisableList())
      .disableUpdate(resourceTypeEntity.isDisableUpdate())
      .disableDelete(resourceTypeEntity.isDisableDelete())
      .isOrOnRoles(resourceTypeEntity.isOrOnRoles())
      .endpointRoles(endpointRoles)
      .createRoles(createRoles)
      .getRoles(getRoles)
      .listRoles(listRoles)
      .updateRoles(updateRoles)
      .deleteRoles(deleteRoles)
      .meta(Meta.builder()
              .created(resourceTypeEntity.getCreated())
              .lastModified(resourceTypeEntity.getLastModified())
              .resourceType("KeycloakResourceType")
              .build())
      .build();
  }

  /**
   * converts a database role to the scim role representation
   */
  private static RealmRole toRealmRole(RoleEntity roleEntity)
  {
    // Only id and name are carried over from the Keycloak role.
    return RealmRole.builder().id(roleEntity.getId()).name(roleEntity.getName()).build();
  }

  /**
   * @return the main schema of a resourcetype
   */
  public static ResourceTypeSchema getMainSchema(ScimResourceTypeEntity resourceType, EntityManager entityManager)
  {
    // A mapping flagged as non-extension marks the main schema; the select returns the schema
    // entity itself, not the mapping.
    String jpql = "select s.schema from ScimResourceTypeSchemaMapping s\n"
                  + " where s.extension = false\n"
                  + "   and s.resourceType.id = :resourceTypeId";
    TypedQuery<ScimSchemaEntity> query = entityManager.createQuery(jpql, ScimSchemaEntity.class)
      .setParameter("resourceTypeId", resourceType.getId());
    // Throws NoResultException for no match and NonUniqueResultException for several.
    ScimSchemaEntity schemaEntity = query.getSingleResult();
    // The main schema carries no required flag, unlike the extensions built below.
    return ResourceTypeSchema.builder()
      .id(schemaEntity.getId())
      .uri(schemaEntity.getSchemaId())
      .name(schemaEntity.getName())
      .build();
  }

  /**
   * @return a collection of schema extensions for the given resource type
   */
  public static List<ResourceTypeSchema> getExtensionSchemas(ScimResourceTypeEntity resourceType,
                                                             EntityManager entityManager)
  {
    // Selecting two values makes each result row an Object array, so an untyped Query is used here
    // instead of a TypedQuery.
    String jpql = "select s.schema, s.required from ScimResourceTypeSchemaMapping s\n"
                  + " where s.extension = true\n"
                  + "   and s.resourceType.id = :resourceTypeId";
    Query query = entityManager.createQuery(jpql).setParameter("resourceTypeId", resourceType.getId());
    Stream<Object> resultStream = query.getResultStream();
    // Each row holds the schema entity at index 0 and the mapping's required flag at index 1, in
    // the order of the select clause.
    return resultStream.map(o -> (Object[])o).map(array -> {
      ScimSchemaEntity schema = (ScimSchemaEntity)array[0];
      // The cast unboxes the required column into a primitive boolean.
      boolean isRequired = (boolean)array[1];
      return ResourceTypeSchema.builder()
        .id(schema.getId())
        .uri(schema.getSchemaId())
        .name(schema.getName())
        .required(isRequired)
        .build();
    }).collect(Collectors.toList());
  }

  /**
   * prevent instantiation
   */
  private ResourceTypesToScimConverter()
  {}

}
