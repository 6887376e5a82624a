/*
 * Supplies the remote-provider specifics to the generic filtering base: the query root with its
 * realm join, a realm restriction built from the caller's authorization, and the cast of result
 * rows to provider entities.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractFiltering;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlJoinType;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.models.KeycloakSession;

/**
 * This class allows filtering the remote SCIM provider entity table
 */
public class RemoteScimProviderFiltering extends AbstractFiltering<ScimRemoteProviderEntity>
{

  /**
   * Kept to reach the caller's authorization; it must be a BackendRequestContext, or the cast in
   * getRealmRestrictionClause fails.
   */
  private Context requestContext;

  public RemoteScimProviderFiltering(KeycloakSession keycloakSession,
                                     RemoteProviderAttributeMapping attributeMapping,
                                     long startIndex,
                                     int count,
                                     FilterNode filterNode,
                                     SchemaAttribute sortBy,
                                     SortOrder sortOrder,
                                     Context requestContext)
  {
    super(keycloakSession, attributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
    this.requestContext = requestContext;
  }

  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    // A LEFT join keeps providers that have no realm assigned, which the restriction clause then
    // lets through.
    return new JpqlSimpleJoin(JpaEntityReferences.REMOTE_SCIM_PROVIDER,
                              JpaEntityReferences.REALM_ENTITY,
                              "realmMapping",
                              false,
                              JpqlJoinType.LEFT);
  }

  @Override
  protected String getRealmRestrictionClause()
  {
    final BackendRequestContext backendRequestContext = (BackendRequestContext)requestContext;
    // The caller's client roles are used as the ids of the realms it may see.
    Set<String> realmIds = backendRequestContext.getAuthorization().getClientRoles();

    if (realmIds.isEmpty())
    {
      // no accessible realms: restrict to an always false condition
      return "false = true";
    }
    else
    {
      String remoteProviderIdentifier = JpaEntityReferences.REMOTE_SCIM_PROVIDER.getIdentifier();
      // For example, roles {r1, r2} give 'r1','r2' and the clause (P.realmMapping.id in
      // ('r1','r2') or P.realmMapping is null), where P is the provider identifier. Providers
      // without a realm match for any caller that has at least one role.
      String realmIdList = realmIds.stream().map(s -> String.format("'%s'", s)).collect(Collectors.joining(","));
      return """
             (%1$s.realmMapping.id in (%2$s) or %1$s.realmMapping is null)
             """.formatted(remoteProviderIdentifier, realmIdList);
    }
  }

  @Override
  protected List<ScimRemoteProviderEntity> parseResultStream(Stream<Object> resultStream)
  {
    // Rows come back as plain objects, and each is cast to the provider entity.
    return resultStream.map(o -> (ScimRemoteProviderEntity)o).toList();
  }
}
