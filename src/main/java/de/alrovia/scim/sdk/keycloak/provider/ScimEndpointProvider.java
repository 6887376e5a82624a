package de.alrovia.scim.sdk.keycloak.provider;

import de.alrovia.scim.sdk.keycloak.administration.backend.ScimBackendEndpoint;
import de.alrovia.scim.sdk.keycloak.administration.backend.import_export.ImportExportEndpoint;
import de.alrovia.scim.sdk.keycloak.auth.Authentication;
import de.alrovia.scim.sdk.keycloak.constants.ContextPaths;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceServerEndpoint;

import jakarta.ws.rs.Path;

import lombok.RequiredArgsConstructor;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

/**
 * the root resource of the plugin under "/realms/{realm}/scim"
 */
@RequiredArgsConstructor
public class ScimEndpointProvider implements RealmResourceProvider
{

  /**
   * the keycloak session of the current request
   */
  private final KeycloakSession keycloakSession;

  @Override
  public Object getResource()
  {
    // The provider is itself the JAX-RS resource, and its @Path methods are sub-resource locators.
    return this;
  }

  /**
   * the SCIM server of the realm
   */
  @Path(ContextPaths.SCIM_VERSION_PATH)
  public ScimResourceServerEndpoint getScimResourceServerEndpoint()
  {
    // Unlike the admin locators below, no admin check is made here; a fresh Authentication is
    // handed to the endpoint.
    return new ScimResourceServerEndpoint(keycloakSession, new Authentication());
  }

  /**
   * the backend of the SCIM administration for an authenticated SCIM admin
   */
  @Path(ContextPaths.ADMIN + ContextPaths.ADMINISTRATION_BACKEND)
  public ScimBackendEndpoint getBackendEndpoint()
  {
    // The admin check runs while the path is being resolved, before the backend endpoint is built,
    // and its result is passed in.
    return new ScimBackendEndpoint(keycloakSession, new Authentication().authenticateScimAdmin(keycloakSession));
  }

  /**
   * the import and export of the SCIM configuration for an authenticated SCIM admin
   */
  @Path(ContextPaths.ADMIN + ContextPaths.ADMINISTRATION_IMPORT_EXPORT)
  public ImportExportEndpoint getImportExportEndpoint()
  {
    // Goes through the same admin check as the backend endpoint.
    return new ImportExportEndpoint(keycloakSession, new Authentication().authenticateScimAdmin(keycloakSession));
  }

  @Override
  public void close()
  {
  }
}
