package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.users.UserAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.users.UserFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import org.keycloak.models.KeycloakSession;

import lombok.extern.slf4j.Slf4j;

/**
 * Same narrowing as the federated variant, applied to the plain user filtering query.
 */
@Slf4j
public class ScimClientUserFiltering extends UserFiltering
{

  /**
   * the strategy for limiting the number of processed entities to a particular SCIM 2.0 Synchronizer instance
   */
  private final RemoteResourceFiltering resourceFiltering;

  /**
   * this constructor is only used to build a user filtering-object for a SCIM 2.0 Synchronizer instance to enforce
   * the filtering strategy
   */
  public ScimClientUserFiltering(KeycloakSession keycloakSession, RemoteResourceFiltering resourceFiltering)
  {
    // The mapping, paging and sorting are left empty. Only the restriction clause below is used.
    super(keycloakSession, null, 0, 0, null, null, null);
    this.resourceFiltering = resourceFiltering;
  }

  public ScimClientUserFiltering(KeycloakSession keycloakSession,
                                 RemoteResourceFiltering resourceFiltering,
                                 UserAttributeMapping userAttributeMapping,
                                 long startIndex,
                                 int count,
                                 FilterNode filterNode,
                                 SchemaAttribute sortBy,
                                 SortOrder sortOrder)
  {
    super(keycloakSession, userAttributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
    this.resourceFiltering = resourceFiltering;
  }

  /**
   * @return adds a clause to the filtering sql query that limits the number of user entities that must be
   *         processed by
   *         a particular SCIM 2.0 Client-Instance
   */
  @Override
  protected String getRealmRestrictionClause()
  {
    String sqlStatementExtension = super.getRealmRestrictionClause();
    // A null strategy adds nothing, and the superclass clause is returned unchanged.
    if ( resourceFiltering == null )
    {
      return sqlStatementExtension;
    }

    // This is plain string concatenation, so the returned fragment must carry its own leading
    // space and conjunction.
    sqlStatementExtension += resourceFiltering.getExtendedFilteringSql(keycloakSession, realmModel);

    return sqlStatementExtension;
  }
}
