package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.users.FederatedUserAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.users.FederatedUserFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import java.util.Optional;

import org.keycloak.models.KeycloakSession;

import lombok.extern.slf4j.Slf4j;

/**
 * Narrows federated user filtering for one SCIM 2.0 Synchronizer instance. The remote filtering
 * strategy's SQL is appended to the realm restriction clause that the superclass produces.
 */
@Slf4j
public class ScimClientFederatedUserFiltering extends FederatedUserFiltering
{

  /**
   * the strategy for limiting the number of processed entities to a particular SCIM 2.0 Synchronizer instance
   */
  private final RemoteResourceFiltering resourceFiltering;

  /**
   * this constructor is only used to build a user filtering-object for a SCIM 2.0 Synchronizer instance to enforce
   * the filtering strategy
   */
  public ScimClientFederatedUserFiltering(KeycloakSession keycloakSession,
                                          RemoteResourceFiltering resourceFiltering)
  {
    // No attribute mapping, a start index and count of zero, and no filter or sort are passed. The
    // only contribution of this instance is the extended realm restriction clause.
    super(keycloakSession, null, 0, 0, null, null, null);
    this.resourceFiltering = resourceFiltering;
  }

  public ScimClientFederatedUserFiltering(KeycloakSession keycloakSession,
                                          RemoteResourceFiltering resourceFiltering,
                                          FederatedUserAttributeMapping userAttributeMapping,
                                          long startIndex,
                                          int count,
                                          FilterNode filterNode,
                                          SchemaAttribute sortBy,
                                          SortOrder sortOrder)
  {
    super(keycloakSession, userAttributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
    // Each Optional turns a null filter, sort attribute or sort order into a null log argument, so
    // logging never dereferences null.
    log.debug("initiate user filtering: startIndex: {}, count: {}, filter: {}, sortBy: {}, sortOrder: {}",
              startIndex,
              count,
              Optional.ofNullable(filterNode).map(Object::toString).orElse(null),
              Optional.ofNullable(sortBy).map(SchemaAttribute::getFullResourceName).orElse(null),
              Optional.ofNullable(sortOrder).map(Enum::name).orElse(null));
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
    // Without a strategy the base clause is returned unchanged, so every realm user remains in
    // scope.
    if ( resourceFiltering == null )
    {
      return sqlStatementExtension;
    }

    // The fragment is appended with no separator, so it has to start with its own whitespace and
    // conjunction to keep the query valid.
    sqlStatementExtension += resourceFiltering.getExtendedFilteringSql(keycloakSession, realmModel);

    return sqlStatementExtension;
  }
}
