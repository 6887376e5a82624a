package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * the validator for resource-type requests
 */
public class ResourceTypeRequestValidatorServer implements RequestValidator<ScimResourceType>, KeycloakBackendHandler
{

  private BiFunction<List<ScimResourceType.ResourceTypeSchema>, EntityManager, List<ScimSchemaEntity>> getSchemaEntities;

  private BiFunction<List<ScimResourceType.RealmRole>, EntityManager, List<RoleEntity>> getRoleEntities;

  /**
   * The two lookup functions map request references to entities; the checks below rely on them
   * returning one entity per existing id, since missing ones are found by comparing list sizes.
   */
  public ResourceTypeRequestValidatorServer(BiFunction<List<ScimResourceType.ResourceTypeSchema>, EntityManager, List<ScimSchemaEntity>> getSchemaEntities,
                                            BiFunction<List<ScimResourceType.RealmRole>, EntityManager, List<RoleEntity>> getRoleEntities)
  {
    this.getSchemaEntities = getSchemaEntities;
    this.getRoleEntities = getRoleEntities;
  }

  @Override
  public void validateCreate(ScimResourceType scimResourceType, ValidationContext validationContext, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    validateCreateAndUpdate(scimResourceType, validationContext, entityManager);
  }

  @Override
  public void validateUpdate(Supplier<ScimResourceType> supplier,
                             ScimResourceType scimResourceType,
                             ValidationContext validationContext,
                             Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // Shared checks run first; the service-provider comparison below runs even if they already
    // added errors.
    validateCreateAndUpdate(scimResourceType, validationContext, entityManager);

    // lets verify that scim service-provider has not been changed
    ScimResourceTypeEntity originalResourceType = entityManager.find(ScimResourceTypeEntity.class,
                                                                    scimResourceType.getId().get());
    // Both null counts as unchanged; a null original against a non-null new value, or a differing
    // id, counts as a change.
    boolean isSameServiceProvider = (originalResourceType.getServiceProviderId() == null
                                     && scimResourceType.getServiceProviderId() == null)
                                    || Optional.ofNullable(originalResourceType.getServiceProviderId())
                                               .map(id -> id.equals(scimResourceType.getServiceProviderId()))
                                               .orElse(false);
    if (!isSameServiceProvider)
    {
      validationContext.addError("serviceProviderId", "The Service Provider for a resource-type is not updatable");
    }
  }

  /**
   * checks that all references between the resource-type and the schemas, realm roles and SCIM providers
   * are correctly inserted
   *
   * @param validationContext the validation context
   */
  private void validateCreateAndUpdate(ScimResourceType scimResourceType,
                                       ValidationContext validationContext,
                                       EntityManager entityManager)
  {
    // we need to check the service-provider
    if (scimResourceType.getServiceProviderId() == null && !scimResourceType.isDefault())
    {
      validationContext.addError("serviceProviderId",
                                 "The service provider does not exist cannot be removed from the resource-type.");
      return;
    }

    if (!scimResourceType.isDefault())
    {
      // A default resource-type skips this lookup; its null provider is enforced by the check
      // further below.
      ScimServiceProviderEntity serviceProvider = entityManager.find(ScimServiceProviderEntity.class,
                                                                     scimResourceType.getServiceProviderId());

      if (serviceProvider == null)
      {
        validationContext.addError("serviceProviderId",
                                   String.format("The service provider '%s' does not exist.",
                                                 scimResourceType.getServiceProviderId()));
        return;
      }
    }

    if (scimResourceType.isDefault() && scimResourceType.getServiceProviderId() != null)
    {
      validationContext.addError("serviceProviderId", "Default resource-types must not have service providers!");
      return;
    }

    // Both endpoint checks run independently, so an endpoint like "users" gets the '/' error, and
    // "/a-b" only the alphanumeric one.
    if (!StringUtils.startsWith(scimResourceType.getEndpoint(), "/"))
    {
      validationContext.addError("endpoint", String.format("The endpoint value must start with a '/' character but was '%s'",
                                                          scimResourceType.getEndpoint()));
    }

    // The leading character is dropped before the check; "/" alone leaves an empty string, which
    // StringUtils does not accept as alphanumeric.
    if (!StringUtils.isAlphanumeric(StringUtils.substring(scimResourceType.getEndpoint(), 1)))
    {
      validationContext.addError("endpoint", String.format("The endpoint must be alphanumeric but was '%s'",
                                                          scimResourceType.getEndpoint()));
    }

    if (!StringUtils.isAlphanumeric(scimResourceType.getName()))
    {
      validationContext.addError("name",
                                 String.format("The name should be alphanumeric but was '%s'", scimResourceType.getName()));
    }

    verifySchemasDoExist(scimResourceType, validationContext, entityManager);
    // This relies on any error so far, including endpoint or name errors, skipping the relation
    // check; it needs the main schema to exist, because the lookup below calls get() on it.
    if (!validationContext.hasErrors())
    {
      // we need a special check that all schemas including the main-schema do have unique ids
      // but only if the verification above was successful
      verifySchemaRelations(scimResourceType, validationContext, entityManager);
    }

    // check that all required realm-roles exist
    verifyThatResourceRolesDoExist(scimResourceType, validationContext, entityManager);
  }

  /**
   * checks that all schemas do not use the same uri
   *
   * @param scimResourceType the resourceType that should be saved into the database
   * @param validationContext the validation context
   */
  private void verifySchemaRelations(ScimResourceType scimResourceType,
                                     ValidationContext validationContext,
                                     EntityManager entityManager)
  {
    // The list is copied so adding the main schema does not modify the request's extension list.
    List<ScimResourceType.ResourceTypeSchema> resourceTypeSchemas = new ArrayList<>(scimResourceType.getSchemaExtensions());
    resourceTypeSchemas.add(scimResourceType.getSchema());

    List<ScimSchemaEntity> existingSchemas = getSchemaEntities.apply(resourceTypeSchemas, entityManager);

    // the main schema is removed from the list and checked separately against the extension uris
    ScimSchemaEntity mainSchema = existingSchemas.stream()
                                                 .filter(schema -> schema.getId().equals(scimResourceType.getSchema()
                                                                                                         .getId()))
                                                 .findAny()
                                                 .get();
    // Removes only the first matching entity; the remaining list holds the extensions' entities.
    existingSchemas.remove(mainSchema);

    String mainSchemaUri = mainSchema.getSchemaId();
    List<String> schemaUris = existingSchemas.stream().map(ScimSchemaEntity::getSchemaId).collect(Collectors.toList());
    // Example: main schema uri U and an extension also resolving to U reports the collision on
    // both schema and schemaExtensions.
    if (schemaUris.contains(mainSchemaUri))
    {
      String errorMessage = String.format("Found schema uri collision with uri '%s'. Each schema uri must be assigned uniquely to a resource type.",
                                          mainSchemaUri);
      validationContext.addError("schema", errorMessage);
      validationContext.addError("schemaExtensions", errorMessage);
    }

    // check uniqueness for real extension uris
    Set<String> duplicateSchemaUris = getDuplicateValues(schemaUris);
    if (!duplicateSchemaUris.isEmpty())
    {
      String errorMessage = String.format("Found schema uri collision with uris '%s'. Each schema uri must be assigned uniquely to a resource type.",
                                          duplicateSchemaUris);
      validationContext.addError("schemaExtensions", errorMessage);
    }
  }

  /**
   * checks if a provided list has duplicate values
   *
   * @param list the list with possible duplicates
   * @return a set with duplicate values or empty if no duplicates were found
   */
  private Set<String> getDuplicateValues(List<String> list)
  {
    // The list gives the first-seen values and the set collects repeats, so a value seen three
    // times is reported once.
    List<String> bag = new ArrayList<>();
    Set<String> set = new HashSet<>();

    for (String value : list)
    {
      if (bag.contains(value))
      {
        set.add(value);
      }
      else
      {
        bag.add(value);
      }
    }
    return set;
  }

  /**
   * This will check that all schemas defined in the resource-type do exist
   *
   * @param scimResourceType the resource type that should be written into the database
   * @param validationContext the validation context
   */
  private void verifySchemasDoExist(ScimResourceType scimResourceType,
                                    ValidationContext validationContext,
                                    EntityManager entityManager)
  {
    ScimResourceType.ResourceTypeSchema mainSchema = scimResourceType.getSchema();
    List<ScimResourceType.ResourceTypeSchema> schemaExtensions = scimResourceType.getSchemaExtensions();
    // The main schema is always appended, so the list holds at least one element and the empty
    // check below never returns.
    List<ScimResourceType.ResourceTypeSchema> schemas = Stream.concat(schemaExtensions.stream(), Stream.of(mainSchema))
                                                              .collect(Collectors.toList());

    if (schemas.isEmpty())
    {
      return;
    }

    List<String> databaseSchemaIds = getSchemaEntities.apply(schemas, entityManager)
                                                      .stream()
                                                      .map(ScimSchemaEntity::getId)
                                                      .collect(Collectors.toList());

    // Equal sizes are taken to mean all found; a duplicate reference that resolves to fewer
    // entities falls through to the per-schema search, which may then report nothing.
    if (schemas.size() == databaseSchemaIds.size())
    {
      // if this is fulfilled then all schemas were found in the database
      return;
    }

    // find and describe the missing elements
    List<ScimResourceType.ResourceTypeSchema> missingSchemas = schemas.stream()
                                                                       .filter(schema -> databaseSchemaIds.stream()
                                                                                                          .noneMatch(dbSchemaId -> dbSchemaId.equals(schema.getId())))
                                                                       .collect(Collectors.toList());

    missingSchemas.forEach(missingSchema -> {
      String errorMessage = String.format("schema with id '%s' does not exist", missingSchema.getId());
      // if it is the main schema put the error on the main schema field
      // if it is one of the extensions put the error on the extensions field instead
      if (missingSchema.getId().equals(mainSchema.getId()))
      {
        validationContext.addError("schema", "main-" + errorMessage);
      }
      else
      {
        validationContext.addError("schemaExtensions", "extension-" + errorMessage);
      }
    });

  }

  /**
   * checks that all provided realm-roles exist in the database
   *
   * @param scimResourceType the resource-type that should be created in the database
   */
  private void verifyThatResourceRolesDoExist(ScimResourceType scimResourceType,
                                              ValidationContext validationContext,
                                              EntityManager entityManager)
  {
    // Each role list is checked separately so errors name the exact field; all six run regardless
    // of earlier errors.
    verifyAllRolesExist(scimResourceType.getEndpointRoles(), entityManager, "endpointRoles", validationContext);
    verifyAllRolesExist(scimResourceType.getCreateRoles(), entityManager, "createRoles", validationContext);
    verifyAllRolesExist(scimResourceType.getGetRoles(), entityManager, "getRoles", validationContext);
    verifyAllRolesExist(scimResourceType.getListRoles(), entityManager, "listRoles", validationContext);
    verifyAllRolesExist(scimResourceType.getUpdateRoles(), entityManager, "updateRoles", validationContext);
    verifyAllRolesExist(scimResourceType.getDeleteRoles(), entityManager, "deleteRoles", validationContext);
  }

  /**
   * Checks whether all provided roles do exist in the database
   *
   * @param realmRoles the realm roles that are provided within the request
   */
  private void verifyAllRolesExist(List<ScimResourceType.RealmRole> realmRoles,
                                   EntityManager entityManager,
                                   String fieldname,
                                   ValidationContext validationContext)
  {
    List<RoleEntity> roleEntities = getRoleEntities.apply(realmRoles, entityManager);
    // Equal counts skip the search; an empty role list returns here with no error.
    if (realmRoles.size() == roleEntities.size())
    {
      return;
    }

    List<String> roleEntityIds = roleEntities.stream().map(RoleEntity::getId).collect(Collectors.toList());
    List<ScimResourceType.RealmRole> missingRoles = realmRoles.stream()
                                                              .filter(role -> roleEntityIds.stream()
                                                                                           .noneMatch(roleId -> roleId.equals(role.getId())))
                                                              .collect(Collectors.toList());
    missingRoles.forEach(missingRole -> validationContext.addError(fieldname,
                                                                   String.format("Role with id '%s' does not exist",
                                                                                 missingRole.getId())));
  }
}
