package de.alrovia.scim.sdk.keycloak.provider;

import de.alrovia.scim.sdk.keycloak.entities.ScimExternalResourceMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteAuthTokenConfigEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteAuthenticationEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderFilteringEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;

import java.util.List;

import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;

/**
 * hands the SCIM entities and the changelog that creates their tables to keycloak's JPA setup
 */
public class ScimJpaEntityProvider implements JpaEntityProvider
{

  /**
   * the liquibase changelog that creates the tables of the SCIM entities
   */
  public static final String CHANGELOG_LOCATION = "META-INF/scim-changelog.xml";

  @Override
  public List<Class<?>> getEntities()
  {
    // Only entities listed here are known to JPA, e.g. ScimExternalResourceMapping, which
    // AttributeHelper queries. A new entity needs both an entry here and a table in the changelog.
    return List.of(ScimServiceProviderEntity.class,
                   ScimResourceTypeEntity.class,
                   ScimResourceTypeSchemaMapping.class,
                   ScimSchemaEntity.class,
                   ScimSchemaAttributeEntity.class,
                   ScimRemoteProviderEntity.class,
                   ScimRemoteAuthenticationEntity.class,
                   ScimRemoteAuthTokenConfigEntity.class,
                   ScimRemoteProviderFilteringEntity.class,
                   ScimExternalResourceMapping.class,
                   ScimRemoteOperationEntity.class);
  }

  @Override
  public String getChangelogLocation()
  {
    // The changelog must create the tables of every entity listed above.
    return CHANGELOG_LOCATION;
  }

  @Override
  public String getFactoryId()
  {
    // Keycloak matches this provider to its factory by this id.
    return ScimJpaEntityProviderFactory.ID;
  }

  @Override
  public void close()
  {}
}
