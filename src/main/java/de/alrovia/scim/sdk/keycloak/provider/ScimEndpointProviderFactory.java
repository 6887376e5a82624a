package de.alrovia.scim.sdk.keycloak.provider;

import de.alrovia.scim.sdk.keycloak.constants.ContextPaths;
import de.alrovia.scim.sdk.keycloak.provider.initializer.StartupInitializer;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

/**
 * the start of the plugin: keycloak loads this factory for the SPI "realm-restapi-extension" with the id "scim", so the
 * plugin is served under "/realms/{realm}/scim" and its settings are read from "spi-realm-restapi-extension-scim-*"
 */
public class ScimEndpointProviderFactory implements RealmResourceProviderFactory
{

  /**
   * reads the plugin settings and checks the license key
   */
  @Override
  public void init(Config.Scope config)
  {
    // Runs once at startup, before any provider is created, with the settings scope of this
    // factory.
    new ScimPluginConfiguration(config).init();
  }

  /**
   * registers the listener for the keycloak provider events once all factories are ready
   */
  @Override
  public void postInit(KeycloakSessionFactory factory)
  {
    // postInit runs after all factories are initialized, so the listener can rely on them.
    StartupInitializer.registerEventListener(factory);
  }

  @Override
  public RealmResourceProvider create(KeycloakSession session)
  {
    // A new provider is created for each session, so it only ever uses that request's session.
    return new ScimEndpointProvider(session);
  }

  @Override
  public void close()
  {
  }

  @Override
  public String getId()
  {
    // This id is the path segment after "/realms/{realm}/" and part of the settings keys, so
    // changing it moves both.
    return ContextPaths.SCIM_BASE_PATH;
  }
}
