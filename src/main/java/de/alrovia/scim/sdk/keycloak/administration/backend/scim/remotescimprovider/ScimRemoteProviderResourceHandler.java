/*
 * Serves the SCIM endpoint that creates, reads, lists, updates and deletes remote SCIM provider
 * configurations, which are stored as JPA entities inside a Keycloak session. Incoming SCIM
 * resources become entities through RemoteScimProviderToDatabaseConverter, and stored entities go
 * back out through RemoteScimProviderToScimConverter. After a write, the realm linked to the
 * provider is reported to the static ScimClientConfigProvider cache by realm id. The request
 * validator checks the fields and compares the caller's client roles with realm ids. It can also
 * test the configuration against the remote server before a create or update goes ahead.
 * postConstruct must run before listResources and updateResource, because they use the attribute
 * mapping and config loader that it sets up.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider;

import de.alrovia.scim.sdk.client.resources.MetaConfiguration;
import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions.AccessDeniedException;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication.RemoteProviderConfigLoader;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication.RemoteProviderConfigTester;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.remoteprovider.RemoteProviderConfigHandler;
import de.alrovia.scim.sdk.keycloak.custom.constants.AuthenticationType;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RealmEntity;

/**
 * Handles the ScimRemoteProvider resource type and also acts as a Keycloak backend handler, which
 * gives it the session and entity manager lookups used by every request method.
 */
@Slf4j
public class ScimRemoteProviderResourceHandler extends ResourceHandler<ScimRemoteProvider>
  implements KeycloakBackendHandler
{

  /**
   * this component handles the loading of the remote provider configuration
   */
  private RemoteProviderConfigLoader remoteProviderConfigLoader;

  /**
   * this component handles the testing of the remote provider configuration before changes are persisted to the
   * database
   */
  private RemoteProviderConfigTester remoteProviderConfigTester;

  /**
   * handles the complex attribute mapping between SCIM and database model
   */
  private RemoteProviderAttributeMapping attributeMapping;

  /**
   * this method is called after the resource type has been created
   */
  @Override
  protected void postConstruct(ResourceType resourceType)
  {
    // Builds the default loader and tester here. The package-private setters further down can swap
    // them out afterwards.
    remoteProviderConfigLoader = new RemoteProviderConfigLoader();
    remoteProviderConfigTester = new RemoteProviderConfigTester();

    // Gives the dotted path of the authenticationType sub-attribute inside the complex
    // authenticationList attribute of the main schema.
    String authTypeKey = String.format("%s.%s", "authenticationList", "authenticationType");
    // Sets the attribute's canonical values to the name of every AuthenticationType constant, so
    // the schema lists exactly the enum's names.
    resourceType.getMainSchema()
                .getSchemaAttribute(authTypeKey)
                .setCanonicalValues(Arrays.stream(AuthenticationType.values())
                                          .map(Enum::name)
                                          .toList());
    // Built from the main schema after its canonical values were changed. listResources hands this
    // mapping to the filtering component.
    attributeMapping = new RemoteProviderAttributeMapping(resourceType.getMainSchema());
  }

  /**
   * Here the user is either authorized or rejected by throwing a {@link AccessDeniedException}.
   */
  public void authorizeUser(Context context)
  {
    // The context must be a BackendRequestContext, or this cast throws ClassCastException.
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // Any client role at all lets the caller through, and only an empty role set is rejected.
    // Which realm the caller may act on is checked later, in validateRealmAssignment.
    boolean hasNoScimAdminRoles = backendRequestContext.getAuthorization().getClientRoles().isEmpty();
    if (hasNoScimAdminRoles)
    {
      throw new AccessDeniedException();
    }
  }

  /**
   * a POST request to create a resource
   *
   * @param resource the resource to create
   * @param context the context holds additional request data
   * @return the persisted resource
   */
  @Override
  public ScimRemoteProvider createResource(ScimRemoteProvider resource, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);

    // The converter fills in a fresh entity and returns the instance to use, so its return value
    // replaces the local variable.
    ScimRemoteProviderEntity remoteProvider = new ScimRemoteProviderEntity();
    remoteProvider = RemoteScimProviderToDatabaseConverter.toDatabaseRepresentation(resource,
                                                                                    remoteProvider,
                                                                                    entityManager);
    // A single Instant is used for both timestamps, so a newly created provider has equal created
    // and lastModified values.
    Instant created = Instant.now();
    remoteProvider.setCreated(created);
    remoteProvider.setLastModified(created);
    entityManager.persist(remoteProvider);
    // Flushing runs the insert now rather than at commit, so database errors come up inside this
    // call, before the cache is told and the response is built.
    entityManager.flush();
    // Cache listeners are told about the change only when the new provider is already mapped to a
    // realm.
    initiateCacheConfigChange(remoteProvider);
    return RemoteScimProviderToScimConverter.toScimRepresentation(remoteProvider);
  }

  /**
   * a GET request for a single resource
   *
   * @param id the resource id
   * @param context the context can copy additional data from
   * @return the found resource
   * @throws ResourceNotFoundException if no resource exists for the given id
   */
  @Override
  public ScimRemoteProvider getResource(String id, List<SchemaAttribute> attributes,
                                        List<SchemaAttribute> excludedAttributes, Context context)
  {
    authorizeUser(context);
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // Looks up the entity by primary key. A missing id gives null, which is turned into
    // ResourceNotFoundException just below.
    ScimRemoteProviderEntity scimRemoteProvider = entityManager.find(ScimRemoteProviderEntity.class, id);
    if (scimRemoteProvider == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with ID '%s' does not exist", id));
    }
    return RemoteScimProviderToScimConverter.toScimRepresentation(scimRemoteProvider);
  }

  /**
   * a GET request for a multiple resources
   *
   * @param startIndex the start index of the first resource when dealing with paging
   * @param count the amount of resources to return when dealing with paging
   * @param filter the filter to apply when querying the database
   * @param sortBy the attribute that is representing the attribute name for the resources sort order
   * @param sortOrder the order of the resources (ascending, descending, none)
   * @param context the context can copy additional data from
   * @return the found resources
   */
  @Override
  public PartialListResponse<ScimRemoteProvider> listResources(long startIndex, int count, FilterNode filter,
                                                               SchemaAttribute sortBy, SortOrder sortOrder,
                                                               List<SchemaAttribute> attributes,
                                                               List<SchemaAttribute> excludedAttributes,
                                                               Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    // Paging, filter and sort arguments all go to a single filtering object. Its counting and
    // fetching both work from these same inputs.
    RemoteScimProviderFiltering filtering = new RemoteScimProviderFiltering(keycloakSession,
                                                                            attributeMapping,
                                                                            startIndex,
                                                                            count,
                                                                            filter,
                                                                            sortBy,
                                                                            sortOrder,
                                                                            context);
    // The total is counted in a call separate from the page fetch, so totalResults describes every
    // matching provider while resources holds only the fetched entities.
    long totalResults = filtering.countResources();
    List<ScimRemoteProviderEntity> remoteScimProviders = filtering.filterResources();
    List<ScimRemoteProvider> resources = remoteScimProviders.stream()
                                                            .map(scimRemoteProvider -> RemoteScimProviderToScimConverter.toScimRepresentation(scimRemoteProvider))
                                                            .collect(Collectors.toList());
    return PartialListResponse.<ScimRemoteProvider> builder().resources(resources).totalResults(totalResults).build();
  }

  /**
   * a PUT request
   *
   * @param resource the resource to update
   * @param context the context can copy additional data from
   * @return the persisted resource
   */
  @Override
  public ScimRemoteProvider updateResource(ScimRemoteProvider resource, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    // An update request without an id throws NoSuchElementException here, before any database
    // access.
    String id = resource.getId().orElseThrow();
    ScimRemoteProviderEntity scimRemoteProvider = entityManager.find(ScimRemoteProviderEntity.class, id);
    if (scimRemoteProvider == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with ID '%s' does not exist", id));
    }

    // The change is signalled before the branches below, so the two early-return branches also
    // notify the cache. The ordinary path notifies a second time after flushing.
    initiateCacheConfigChange(scimRemoteProvider);
    // The default configuration wins over reloading when both flags are set. Either branch imports
    // meta configuration for the stored entity, returns the request resource unchanged, and skips
    // field conversion and the lastModified update.
    if (resource.isUseDefaultScimConfiguration())
    {
      MetaConfiguration metaConfiguration = remoteProviderConfigLoader.loadDefaultConfiguration();
      RemoteProviderConfigHandler remoteProviderConfigHandler = new RemoteProviderConfigHandler(entityManager);
      remoteProviderConfigHandler.importRemoteProviderConfiguration(scimRemoteProvider, metaConfiguration);
      return resource;
    }

    if (resource.isReloadConfiguration())
    {
      // The reload flag has just been checked, so reloadProviderConfiguration reaches the remote
      // provider here and does not return null.
      MetaConfiguration metaConfiguration = reloadProviderConfiguration(resource, scimRemoteProvider);
      RemoteProviderConfigHandler remoteProviderConfigHandler = new RemoteProviderConfigHandler(entityManager);
      remoteProviderConfigHandler.importRemoteProviderConfiguration(scimRemoteProvider, metaConfiguration);
      return resource;
    }

    // Copies the request's fields onto the managed entity that was looked up above, keeping the
    // converter's returned instance.
    scimRemoteProvider = RemoteScimProviderToDatabaseConverter.toDatabaseRepresentation(resource,
                                                                                        scimRemoteProvider,
                                                                                        entityManager);
    scimRemoteProvider.setLastModified(Instant.now());
    // Merges and flushes so the update is written before the cache is notified and before the
    // response is built from the entity.
    entityManager.merge(scimRemoteProvider);
    entityManager.flush();
    initiateCacheConfigChange(scimRemoteProvider);
    return RemoteScimProviderToScimConverter.toScimRepresentation(scimRemoteProvider);
  }

  /**
   * a DELETE request
   *
   * @param id the resource id
   * @param context the context can copy additional data from
   */
  @Override
  public void deleteResource(String id, Context context)
  {
    authorizeUser(context);
    KeycloakSession keycloakSession = getKeycloakSession(context);
    EntityManager entityManager = getEntityManager(keycloakSession);
    ScimRemoteProviderEntity scimRemoteProvider = entityManager.find(ScimRemoteProviderEntity.class, id);
    if (scimRemoteProvider == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with ID '%s' does not exist", id));
    }
    // The cache entry is cleared first, while the entity and its realm mapping can still be read.
    clearFromCache(scimRemoteProvider);
    // Associated rows are deleted before the provider itself is removed. The flush then writes
    // every removal during this request.
    RemoteScimProviderToDatabaseConverter.deleteAssociatedResources(scimRemoteProvider, entityManager);
    entityManager.remove(scimRemoteProvider);
    entityManager.flush();
  }

  /**
   * removes the cached configuration of the realm that is assigned to the given provider
   */
  private void clearFromCache(ScimRemoteProviderEntity scimRemoteProvider)
  {
    // A provider with no realm mapping has no cache entry, so nothing happens for it.
    Optional.ofNullable(scimRemoteProvider.getRealmMapping())
            .ifPresent(realmEntity -> ScimClientConfigProvider.removeConfig(realmEntity.getId()));
  }

  /**
   * signals the SCIM remote provider component that the configuration has changed
   */
  private void initiateCacheConfigChange(ScimRemoteProviderEntity scimRemoteProvider)
  {
    // Unlike clearFromCache, this reports a change for the realm instead of removing its entry.
    Optional.ofNullable(scimRemoteProvider.getRealmMapping())
            .ifPresent(realmEntity -> ScimClientConfigProvider.configChanged(realmEntity.getId()));
  }

  /**
   * @return this method will return the new meta configuration if the reloading was requested. If no reloading was
   *         requested this method will return null
   */
  private MetaConfiguration reloadProviderConfiguration(ScimRemoteProvider scimRemoteProvider,
                                                        ScimRemoteProviderEntity scimRemoteProviderEntity)
  {
    // Returns null only when the reload flag is false. updateResource calls this method only after
    // that flag has been checked.
    if (scimRemoteProvider.isReloadConfiguration())
    {
      log.debug("Reloading remote provider meta configuration for {}", scimRemoteProvider.getName());
      return remoteProviderConfigLoader.loadConfigurationFromRemoteProvider(scimRemoteProviderEntity);
    }
    return null;
  }

  /**
   * returns a validator for a resource
   *
   * @return a validator for a resource
   */
  @Override
  public RequestValidator<ScimRemoteProvider> getRequestValidator()
  {
    // Create and update follow the same path: first check the settings, then optionally test
    // against the remote server.
    return new RequestValidator<>()
    {

      @Override
      public void validateCreate(ScimRemoteProvider resource, ValidationContext validationContext, Context requestContext)
      {
        // The remote test is skipped whenever settings validation has already recorded an error,
        // so an invalid configuration is never sent to the remote provider.
        validateSettings(resource, validationContext, requestContext);
        if (validationContext.hasErrors())
        {
          return;
        }
        testConfiguration(resource, validationContext);
      }

      @Override
      public void validateUpdate(Supplier<ScimRemoteProvider> oldResourceSupplier,
                                 ScimRemoteProvider newResource,
                                 ValidationContext validationContext,
                                 Context requestContext)
      {
        validateSettings(newResource, validationContext, requestContext);
        if (validationContext.hasErrors())
        {
          return;
        }
        testConfiguration(newResource, validationContext);
      }

      private void validateSettings(ScimRemoteProvider scimRemoteProvider, ValidationContext validationContext,
                                    Context requestContext)
      {
        // An unauthorized caller gets an AccessDeniedException here, which ends validation,
        // instead of a recorded validation error.
        authorizeUser(requestContext);
        if (StringUtils.isBlank(scimRemoteProvider.getName()))
        {
          validationContext.addError("name", "name must not be blank");
        }
        if (StringUtils.isBlank(scimRemoteProvider.getBaseUrl()))
        {
          validationContext.addError("baseUrl", "baseUrl must not be blank");
        }

        // An absent timeout counts as 1 and passes. Only a given value of zero or below fails: for
        // example, requestTimeout 0 gives 0 <= 0, which records an error, while 5 passes.
        if (scimRemoteProvider.getRequestTimeout().orElse(1) <= 0)
        {
          validationContext.addError("requestTimeout", "must be a positive value > 0");
        }

        if (scimRemoteProvider.getConnectionTimeout().orElse(1) <= 0)
        {
          validationContext.addError("connectionTimeout", "must be a positive value > 0");
        }

        if (scimRemoteProvider.getSocketTimeout().orElse(1) <= 0)
        {
          validationContext.addError("socketTimeout", "must be a positive value > 0");
        }

        // The truststore and the authentication types are checked against the same validation
        // context, so their errors add up with the field errors above.
        AuthenticationValidator authenticationValidator = new AuthenticationValidator(validationContext,
                                                                                      scimRemoteProvider);
        authenticationValidator.validateTruststore();
        authenticationValidator.validateAuthenticationTypes();
        validateRealmAssignment(scimRemoteProvider, validationContext, requestContext);
      }

      private void validateRealmAssignment(ScimRemoteProvider scimRemoteProvider, ValidationContext validationContext,
                                           Context requestContext)
      {
        KeycloakSession keycloakSession = getKeycloakSession(requestContext);
        EntityManager entityManager = getEntityManager(keycloakSession);
        BackendRequestContext backendRequestContext = (BackendRequestContext)requestContext;
        // When no realm is requested, only an existing provider (one with an id) is checked, to
        // see whether it loses a realm it currently has. A new provider without a realm passes.
        if (scimRemoteProvider.getAssignedRealm().isEmpty())
        {
          // check if the user has the permissions to remove that assignment
          scimRemoteProvider.getId().ifPresent(resourceIdToUpdate -> {
            ScimRemoteProviderEntity remoteProvider = entityManager.find(ScimRemoteProviderEntity.class,
                                                                         resourceIdToUpdate);
            // A stored provider with no realm mapping has nothing to unassign, so it returns
            // without an error.
            RealmEntity assignedRealm = remoteProvider.getRealmMapping();
            if (assignedRealm == null)
            {
              return;
            }
            // Permission is granted when the caller has a client role whose name equals the realm
            // id. For example, unassigning realm id "r1" requires a client role named "r1".
            boolean isAuthorizedForUnassignment = backendRequestContext.getAuthorization()
                                                                       .getClientRoles()
                                                                       .contains(assignedRealm.getId());
            if (!isAuthorizedForUnassignment)
            {
              validationContext.addError("assignedRealm",
                                         String.format("You are not authorized to unassign the current realm from provider '%s'",
                                                       scimRemoteProvider.getName()));
              // The error is paired with HTTP status 403, so the rejection is reported as
              // forbidden rather than as a plain validation failure.
              validationContext.setHttpResponseStatus(403);
            }
          });
          return;
        }
        ScimRemoteProvider.AssignedRealm assignedRealm = scimRemoteProvider.getAssignedRealm().get();
        // Assigning a realm needs the same role match, using the realm id from the request rather
        // than the stored mapping.
        boolean isAuthorizedForAssignment = backendRequestContext.getAuthorization()
                                                                 .getClientRoles()
                                                                 .contains(assignedRealm.getRealmId());
        if (!isAuthorizedForAssignment)
        {
          validationContext.addError("assignedRealm",
                                     String.format("You are not authorized to assign realm '%s' to provider '%s'",
                                                   Optional.ofNullable(assignedRealm.getRealmName())
                                                           .orElse(assignedRealm.getRealmId()),
                                                   scimRemoteProvider.getName()));
          validationContext.setHttpResponseStatus(403);
        }

      }

      private void testConfiguration(ScimRemoteProvider scimRemoteProvider, ValidationContext validationContext)
      {
        // The remote connection test runs only when the request asks for it. Any failures are
        // written into the same validation context.
        if (scimRemoteProvider.isTestConfiguration())
        {
          remoteProviderConfigTester.testRemoteScimProviderConfig(scimRemoteProvider, validationContext);
        }
      }
    };
  }

  /**
   * allows to set the config loader from outside
   */
  void setRemoteProviderConfigLoader(RemoteProviderConfigLoader remoteProviderConfigLoader)
  {
    // This replaces the instance that postConstruct creates, so it has to be called after
    // postConstruct or the replacement is overwritten.
    this.remoteProviderConfigLoader = remoteProviderConfigLoader;
  }

  /**
   * allows to set the config tester from outside
   */
  void setRemoteProviderConfigTester(RemoteProviderConfigTester remoteProviderConfigTester)
  {
    // Replaces the tester built in postConstruct, under the same ordering rule as the loader
    // setter above.
    this.remoteProviderConfigTester = remoteProviderConfigTester;
  }
}
