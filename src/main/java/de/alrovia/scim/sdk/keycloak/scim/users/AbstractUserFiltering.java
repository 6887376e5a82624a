package de.alrovia.scim.sdk.keycloak.scim.users;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractFiltering;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.GroupEntity;

/**
 * Base for user filtering over either the local or the federated user tables. It adds a batch
 * lookup of group memberships for a set of user ids.
 */
public abstract class AbstractUserFiltering<T> extends AbstractFiltering<T>
{

  /**
   * Paging, filter and sort settings go unchanged to AbstractFiltering.
   */
  public AbstractUserFiltering(KeycloakSession keycloakSession,
                               AbstractAttributeMapping attributeMapping,
                               long startIndex,
                               int count,
                               FilterNode filterNode,
                               SchemaAttribute sortBy,
                               SortOrder sortOrder)
  {
    super(keycloakSession, attributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
  }

  /**
   * will resolve the group memberships to the given user ids
   *
   * @param userIds the list of user ids for that the groups should be returned
   * @return pairs of group entity and according user id
   */
  public abstract List<Pair<GroupEntity, String>> getUserGroups(List<String> userIds);

}
