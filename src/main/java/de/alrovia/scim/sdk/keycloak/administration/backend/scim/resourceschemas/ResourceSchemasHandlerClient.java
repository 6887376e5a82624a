package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.common.exceptions.NotImplementedException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;

import jakarta.persistence.EntityManager;

import java.util.Optional;

import org.keycloak.models.KeycloakSession;

/**
 * the client implementation to handle all resource schema requests
 */
public class ResourceSchemasHandlerClient implements ResourceSchemaHandler, KeycloakBackendHandler
{

  /**
   * creating schemas is not supported for a remote SCIM provider configuration
   * 
   * @param resource the scim resource
   * @param context the context of the given request
   * @return never returns
   * @throws NotImplementedException always
   */
  @Override
  public ScimResourceSchema createResource(ScimResourceSchema resource, Context context)
  {
    throw new NotImplementedException("Not supported for remote SCIM provider configuration");
  }

  /**
   * will update an existing schema configuration.
   *
   * @param resource the scim resource
   * @param context the context of the given request
   * @return the modified resource
   */
  @Override
  public ScimResourceSchema updateResource(ScimResourceSchema resource, Context context)
  {
    // The cast requires a BackendRequestContext; any other Context type throws a
    // ClassCastException.
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // No local role check applies here because the remote provider decides whether the change is
    // allowed.
    new ResourceSchemaClientAuthHandler().authorizeUser(backendRequestContext); // will always be allowed
    KeycloakSession keycloakSession = getKeycloakSession(context);
    final EntityManager entityManager = getEntityManager(keycloakSession);
    // The request must carry an id; an empty Optional makes get() throw a NoSuchElementException.
    String id = resource.getId().get();
    ScimSchemaEntity oldSchema = entityManager.find(ScimSchemaEntity.class, id);
    // An unknown id fails here, before any attribute name is touched.
    if ( oldSchema == null )
    {
      throw new ResourceNotFoundException(String.format("Schema with id '%s' does not exist", id));
    }

    {
      Optional<ScimResourceSchema.SchemaAttributeNameStrategy> renamingStrategyOptional = resource.getSchemaAttributeNameStrategy();
      // Without a strategy the attribute names stay as they are, and only the config change
      // notification below runs.
      if ( renamingStrategyOptional.isPresent() ) // strategy existing
      {
        // handle the implementations
        ScimResourceSchema.SchemaAttributeNameStrategy renamingStrategy = renamingStrategyOptional.get();
        // The strategy works on the stored entity, not on the request resource, and flushes its
        // own changes.
        AttributeNameMappingStrategyFactory.getStrategyHandler(entityManager, renamingStrategy)
                                           .applySimpleMappingStrategy(oldSchema,
                                                                       renamingStrategy.isOverrideExistingNames());
      }
    }
    // The provider id is taken from the stored schema, not from the request.
    ScimRemoteProviderEntity remoteProvider = entityManager.find(ScimRemoteProviderEntity.class,
                                                                 oldSchema.getScimRemoteProviderId());
    // configChanged is called only when the provider has a realm mapping, and then with that
    // realm's id.
    Optional.ofNullable(remoteProvider.getRealmMapping())
            .ifPresent(realm -> ScimClientConfigProvider.configChanged(realm.getId()));
    // The request resource is returned as received and is not read back from the database.
    return resource;
  }

  /**
   * check the correctness of user input
   */
  @Override
  public RequestValidator<ScimResourceSchema> getRequestValidator()
  {
    return null;
  }
}
