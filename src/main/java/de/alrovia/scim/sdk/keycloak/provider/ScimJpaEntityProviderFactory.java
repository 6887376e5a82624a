package de.alrovia.scim.sdk.keycloak.provider;

import org.keycloak.Config;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * registers the SCIM entities at keycloak's JPA setup (SPI "jpa-entity-provider")
 */
public class ScimJpaEntityProviderFactory implements JpaEntityProviderFactory
{

  /**
   * keycloak records the applied changesets of the changelog under this id, so it must never change
   */
  public static final String ID = "scim-entity-provider";

  @Override
  public JpaEntityProvider create(KeycloakSession session)
  {
    // a new provider is created for every session that asks for one; the factory itself holds no
    // state
    return new ScimJpaEntityProvider();
  }

  /**
   * the factory has no settings, so the configuration scope is not read
   */
  @Override
  public void init(Config.Scope config)
  {}

  @Override
  public void postInit(KeycloakSessionFactory factory)
  {}

  @Override
  public void close()
  {}

  @Override
  public String getId()
  {
    // the fixed id, see ID
    return ID;
  }
}
