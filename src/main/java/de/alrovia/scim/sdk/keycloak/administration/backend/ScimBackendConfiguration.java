package de.alrovia.scim.sdk.keycloak.administration.backend;

import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.resources.complex.SortConfig;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.migration.ScimMigrationResourceHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.ScimRemoteProviderResourceHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas.ResourceSchemasResourceHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes.ResourceTypesResourceHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes.SchemaAttributesResourceHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.serviceprovider.ServiceProviderResourceHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.synchronization.RemoteSynchroResourceHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.RealmRolesEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.RemoteSynchroResourceEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.ResourceSchemaAttributesEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.ResourceSchemasEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.ResourceTypesEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.ScimMigrationEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.ScimRemoteProviderEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.ScimServiceProviderEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim.roles.RealmRolesHandler;
import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;

import java.util.List;

/**
 * holds the SCIM endpoint of the admin backend with the configuration resources of this extension. The endpoint is
 * the same for all realms; its handlers are called with a {@link BackendRequestContext}.
 */
public final class ScimBackendConfiguration
{

  /**
   * the endpoint, created on its first use
   */
  private static ResourceEndpoint resourceEndpoint;

  /**
   * @return the endpoint of the admin backend
   */
  public static synchronized ResourceEndpoint getResourceEndpoint()
  {
    // Creation is lazy under the class lock, so concurrent first requests build exactly one
    // endpoint and every later call returns that instance. Nothing here resets it, so a later
    // change of the legacy migration setting does not add or remove the migration resource.
    if (resourceEndpoint == null)
    {
      resourceEndpoint = createResourceEndpoint();
    }
    return resourceEndpoint;
  }

  private static ResourceEndpoint createResourceEndpoint()
  {
    // This describes the backend to SCIM clients: bearer tokens are the only authentication
    // scheme, a filtered response holds at most 1000 resources, and sorting and patching are
    // supported.
    ServiceProvider serviceProvider = ServiceProvider.builder()
                                                     .authenticationSchemes(List.of(AuthenticationScheme.builder()
                                                                                                        .name("Keycloak Access Tokens")
                                                                                                        .description("Bearer tokens of Keycloak users holding the role 'scim-admin'")
                                                                                                        .type("oauthbearertoken")
                                                                                                        .build()))
                                                     .filterConfig(FilterConfig.builder()
                                                                               .supported(true)
                                                                               .maxResults(1000)
                                                                               .build())
                                                     .sortConfig(SortConfig.builder().supported(true).build())
                                                     .patchConfig(PatchConfig.builder().supported(true).build())
                                                     .build();
    // The configuration resource types are passed to the constructor. The realm roles and the
    // optional migration resource are registered afterwards because they need extra steps.
    ResourceEndpoint endpoint = new ResourceEndpoint(serviceProvider,
                                                     new ScimServiceProviderEndpointDefinition(new ServiceProviderResourceHandler()),
                                                     new ResourceTypesEndpointDefinition(new ResourceTypesResourceHandler()),
                                                     new ResourceSchemasEndpointDefinition(new ResourceSchemasResourceHandler()),
                                                     new ResourceSchemaAttributesEndpointDefinition(new SchemaAttributesResourceHandler()),
                                                     new ScimRemoteProviderEndpointDefinition(new ScimRemoteProviderResourceHandler()),
                                                     new RemoteSynchroResourceEndpointDefinition(new RemoteSynchroResourceHandler()));
    // The handler is held in a variable because postConfigure must be called on this same instance
    // once its endpoint definition is registered.
    RealmRolesHandler realmRolesHandler = new RealmRolesHandler(false, TableListStrategy.USER_ENTITY);
    endpoint.registerEndpoint(new RealmRolesEndpointDefinition(realmRolesHandler));
    // This runs after registerEndpoint, so the handler is configured only once its endpoint
    // definition exists on the endpoint.
    realmRolesHandler.postConfigure();
    // The setting is read once, when the endpoint is created. With it disabled, requests for the
    // migration resource type find no registered endpoint.
    if (ScimPluginConfiguration.isLegacyMigrationEnabled())
    {
      endpoint.registerEndpoint(new ScimMigrationEndpointDefinition(new ScimMigrationResourceHandler()));
    }
    return endpoint;
  }

  /**
   * This class has only static members and is never instantiated.
   */
  private ScimBackendConfiguration()
  {

  }
}
