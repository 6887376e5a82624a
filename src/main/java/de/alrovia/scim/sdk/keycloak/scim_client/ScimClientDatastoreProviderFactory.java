package de.alrovia.scim.sdk.keycloak.scim_client;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.storage.DatastoreProvider;
import org.keycloak.storage.DatastoreProviderFactory;
import org.keycloak.storage.datastore.DefaultDatastoreProviderFactory;

/**
 * replaces keycloaks default datastore by a {@link ScimClientDatastoreProvider}. Its order makes it the default
 * datastore, while keycloaks default datastore factory keeps doing its own initialization
 */
public class ScimClientDatastoreProviderFactory implements DatastoreProviderFactory
{

  /**
   * the id of keycloaks default datastore
   */
  private static final String DEFAULT_DATASTORE_ID = "legacy";

  /**
   * the datastore is already used by the database migration, before {@link #postInit(KeycloakSessionFactory)} is
   * called, so keycloaks default datastore factory is looked up for every session
   */
  @Override
  public DatastoreProvider create(KeycloakSession keycloakSession)
  {
    // Looked up on every call because migration creates sessions before postInit. The cast expects
    // the "legacy" factory to be keycloaks DefaultDatastoreProviderFactory.
    DefaultDatastoreProviderFactory defaultFactory = (DefaultDatastoreProviderFactory)keycloakSession.getKeycloakSessionFactory()
                                                                                                     .getProviderFactory(DatastoreProvider.class,
                                                                                                                         DEFAULT_DATASTORE_ID);
    // Each session gets its own provider, which registers its own after-commit callback.
    return new ScimClientDatastoreProvider(defaultFactory, keycloakSession);
  }

  @Override
  public void init(Config.Scope config)
  {
    // nothing to configure
  }

  @Override
  public void postInit(KeycloakSessionFactory keycloakSessionFactory)
  {
    // nothing to initialize
  }

  @Override
  public void close()
  {
    // nothing to close
  }

  @Override
  public String getId()
  {
    // The id this factory registers under, which is separate from DEFAULT_DATASTORE_ID.
    return "scim";
  }

  /**
   * a positive order makes this factory the default of the datastore SPI
   */
  @Override
  public int order()
  {
    return 1;
  }
}
