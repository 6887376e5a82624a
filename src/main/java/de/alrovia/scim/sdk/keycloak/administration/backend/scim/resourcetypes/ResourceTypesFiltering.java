/*
 * Builds the paged, filtered and sorted JPQL query for resource types and limits the results to
 * realms the caller may see. The base selection joins each resource type to its service provider.
 * The realm restriction clause names a :realmIds parameter, which addParamsToQuery fills from the
 * caller's client roles. parseResultStream then casts the returned rows back to entities. Default
 * resource types are hidden unless the filter itself asks for them.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractFiltering;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.filter.AttributeExpressionLeaf;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.Query;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.models.KeycloakSession;

/**
 * will filter resource-types and apply restrictions based on the service providers that bind these resource-types
 */
class ResourceTypesFiltering extends AbstractFiltering<ScimResourceTypeEntity>
{

  /**
   * for extracting the authorization of the logged-in user
   */
  private final Context context;

  /**
   * True only when the whole filter is a single leaf on the default attribute with the value true;
   * otherwise default resource types are excluded.
   */
  private final boolean includeDefault;

  public ResourceTypesFiltering(KeycloakSession keycloakSession,
                                ResourceTypeAttributeMapping attributeMapping,
                                long startIndex,
                                int countParam,
                                FilterNode filterTree,
                                SchemaAttribute sortBy,
                                SortOrder sortOrder,
                                Context context)
  {
    super(keycloakSession, attributeMapping, startIndex, countParam, filterTree, sortBy, sortOrder);
    this.context = context;
    // A null filter tree or a compound filter leaves this false, even when the compound contains a
    // default comparison.
    includeDefault = Optional.ofNullable(filterTree).map(filter -> {
      if (filter instanceof AttributeExpressionLeaf)
      {
        AttributeExpressionLeaf attributeExpressionLeaf = (AttributeExpressionLeaf)filter;
        // The comparison operator is not inspected, and a leaf without a boolean value falls back
        // to false.
        return "default".equals(attributeExpressionLeaf.getSchemaAttribute().getName())
               && (boolean)attributeExpressionLeaf.getBooleanValue().orElse(false);
      }
      return false;
    }).orElse(false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    // Joins each resource type's serviceProviderId to the provider's id, so the restriction clause
    // can test the provider's realmId.
    return new JpqlSimpleJoin(JpaEntityReferences.RESOURCE_TYPE_ENTITY,
                              JpaEntityReferences.SCIM_SERVICEPROVIDER_ENTITY,
                              "serviceProviderId",
                              "id",
                              false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getRealmRestrictionClause()
  {
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    String serviceProviderIdentifier = JpaEntityReferences.SCIM_SERVICEPROVIDER_ENTITY.getIdentifier();
    String resourceTypeIdentifier = JpaEntityReferences.RESOURCE_TYPE_ENTITY.getIdentifier();
    // Master SCIM admins also see resource types whose provider has a null realmId. All other
    // users see only resource types in their authorized realms or bound to a remote provider.
    if (backendRequestContext.hasMasterScimAdminRole())
    {
      String clause = """
                            (
                             %1$s.realmId is null or %1$s.realmId in (:realmIds)  or %2$s.scimRemoteProviderId is not null
                            )""".formatted(serviceProviderIdentifier, resourceTypeIdentifier);
      // The check is appended after the closing parenthesis, so it is joined by "and" to the whole
      // OR group rather than to its last term.
      if (!includeDefault)
      {
        clause += String.format("\nand %s.isDefault = false", resourceTypeIdentifier);
      }
      return clause;
    }
    else
    {
      String clause = """
                          (
                           %1$s.realmId in (:realmIds)  or %2$s.scimRemoteProviderId is not null)""".formatted(serviceProviderIdentifier,
                                                                                                               resourceTypeIdentifier);
      if (!includeDefault)
      {
        clause += String.format("\nand %s.isDefault = false", resourceTypeIdentifier);
      }
      return clause;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addParamsToQuery(Query query)
  {
    // The caller's client role names are used as realm ids. Both branches of
    // getRealmRestrictionClause reference this parameter name, so it must stay in step with them.
    Set<String> authorizedRealmIds = context.getAuthorization().getClientRoles();
    query.setParameter("realmIds", authorizedRealmIds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<ScimResourceTypeEntity> parseResultStream(Stream<Object> resultStream)
  {
    // Each row is cast directly, which expects the query to select whole resource-type entities
    // rather than single columns.
    return resultStream.map(object -> (ScimResourceTypeEntity)object).collect(Collectors.toList());
  }
}
