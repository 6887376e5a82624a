/*
 * Group filtering that loads, with JPQL, the federated-user members and the child-group members of
 * given groups. Results are limited to the current realm and to resources that already have an
 * external resource id mapped. The optional remote filtering appends extra SQL: the group filter
 * narrows the realm clause and the child query, while its user extension narrows the user query.
 * Both queries use the inherited keycloakSession and realmModel, so realmModel must be set before
 * they run.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.groups.AbstractGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim.groups.FederatedGroupAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.GroupEntity;

import lombok.extern.slf4j.Slf4j;

/**
 * This implementation of the group-filtering extension is used by the scim-client-synchronization-update process. This
 * implementation will expose the user-group-members and group-child-members in an efficient manner during a group-update
 * event.
 */
@Slf4j
public class ScimClientFederatedGroupFiltering extends AbstractGroupFiltering
{

  /**
   * When null, every query keeps its unextended form. For the user-member query it must be a
   * RemoteGroupFiltering, because that method casts it.
   */
  private final RemoteResourceFiltering scimClientResourceFiltering;

  /**
   * Constructor for member lookups only: paging starts at index 1 with a count of 0, and no
   * filter, sorting or attribute mapping is given.
   */
  public ScimClientFederatedGroupFiltering(KeycloakSession keycloakSession,
                                           RemoteResourceFiltering scimClientResourceFiltering)
  {
    super(keycloakSession, 1L, 0, null, null, null, null);
    this.scimClientResourceFiltering = scimClientResourceFiltering;
  }

  /**
   * All arguments except the remote filtering go unchanged to the base, for callers that also
   * page, filter or sort.
   */
  public ScimClientFederatedGroupFiltering(KeycloakSession keycloakSession,
                                           RemoteResourceFiltering scimClientResourceFiltering,
                                           long startIndex,
                                           int count,
                                           FilterNode filterNode,
                                           SchemaAttribute sortBy,
                                           SortOrder sortOrder,
                                           FederatedGroupAttributeMapping groupAttributeMapping)
  {
    super(keycloakSession, startIndex, count, filterNode, sortBy, sortOrder, groupAttributeMapping);
    this.scimClientResourceFiltering = scimClientResourceFiltering;
  }

  /**
   * extends the query with not filtered resources in order to omit them from the result
   */
  @Override
  protected String getRealmRestrictionClause()
  {
    // The remote filtering SQL is appended directly after the base realm clause, with no separator
    // added here.
    String sqlStatementExtension = super.getRealmRestrictionClause();
    if (scimClientResourceFiltering == null)
    {
      return sqlStatementExtension;
    }
    sqlStatementExtension += scimClientResourceFiltering.getExtendedFilteringSql(keycloakSession, realmModel);
    return sqlStatementExtension;
  }

  /**
   * retrieves the user-members-list of the given groups
   * 
   * @param groupIds the ids of the parent groups
   * @return a list of the group-members encoded in the following format: [(groupId, externalId, username)]
   */
  @Override
  public List<Triple<String, String, String>> getGroupUserMembers(List<String> groupIds)
  {
    // language="JPAQL"
    String jpqlQuery = " select distinct g.id, erm.externalResourceId, u_username.value from GroupEntity g\n"
                       + " inner join FederatedUserGroupMembershipEntity fugm on g.id = fugm.groupId\n"
                       + " inner join FederatedUser fu on fu.id = fugm.userId\n"
                       + " inner join FederatedUserAttributeEntity u_username on fu.id = u_username.userId\n"
                       + "                                                    and u_username.name = :usernameKey\n"
                       + " inner join ScimExternalResourceMapping erm on erm.localResourceId = fu.id\n"
                       + "                                             and erm.realmId = :realmId\n" + "      "
                       + "where g.id in (:groupIdList)\n" + "        and g.realm = :realmId\n"
                       + "        and erm.externalResourceId is not null\n";
    if (scimClientResourceFiltering != null)
    {
      // Only the user extension held by the group filter is applied here, not the group filter
      // itself. An empty extension adds nothing.
      Optional<RemoteResourceFiltering> userResourceFiltering = ((RemoteGroupFiltering)scimClientResourceFiltering).getUserResourceFilteringExtension();
      jpqlQuery += userResourceFiltering.map(filtering -> filtering.getExtendedFilteringSql(keycloakSession,
                                                                                            realmModel))
                                        .orElse("");
    }
    jpqlQuery += "order by g.id";
    log.debug("Loading user-group-members with query: {}", jpqlQuery);
    final Query query = getEntityManager().createQuery(jpqlQuery);
    // The username comes from the federated attribute named username. Because of the inner join,
    // users without that attribute are left out entirely.
    query.setParameter("usernameKey", "username");
    // The same realm id restricts both the group and the external mapping, so a mapping from
    // another realm cannot match.
    query.setParameter("realmId", realmModel.getId());
    query.setParameter("groupIdList", groupIds);
    @SuppressWarnings("unchecked")
    Stream<Object[]> resultStream = (Stream<Object[]>)query.getResultStream();
    // Each row becomes (group id, remote external id, username) in select order. For example, a
    // user mapped to remote id r7 in group g1 with username u1 yields (g1, r7, u1).
    return resultStream.map(objectArray -> Triple.of((String)objectArray[0],
                                                     (String)objectArray[1],
                                                     (String)objectArray[2]))
                       .toList();
  }

  /**
   * retrieves the child-members-list of the given groups
   * 
   * @param groupIds the ids of the parent groups
   * @return a list of the group-members encoded in the following format: [(externalId, GroupEntity)]
   */
  @Override
  public List<Pair<String, GroupEntity>> getGroupChildMembers(List<String> groupIds)
  {
    // language="JPAQL"
    final String jpqlQuery = "select distinct erm.externalResourceId, g from GroupEntity g\n"
                             + "inner join ScimExternalResourceMapping erm on erm.localResourceId = g.id\n"
                             + "                                           and erm.realmId = :realmId\n"
                             + " where g.parentId in (:groupIdList)\n" + "   and g.realm = :realmId\n"
                             + "   and erm.externalResourceId is not null\n"
                             + (scimClientResourceFiltering == null ? ""
                               : scimClientResourceFiltering.getExtendedFilteringSql(keycloakSession, realmModel))
                             + "order by g.name";
    // Children are matched on parentId, so only direct children of the given groups are found,
    // ordered by name. The group filter itself narrows them.
    log.debug("Loading child-group-members with query: {}", jpqlQuery);
    // This query is typed to Object[], so no unchecked cast is needed. Each row holds the
    // mapping's external id and the child GroupEntity.
    final TypedQuery<Object[]> query = getEntityManager().createQuery(jpqlQuery, Object[].class);
    query.setParameter("groupIdList", groupIds);
    query.setParameter("realmId", realmModel.getId());
    final List<Pair<String, GroupEntity>> groupChildren = query.getResultStream()
                                                               .map(objects -> Pair.of((String)objects[0],
                                                                                       (GroupEntity)objects[1]))
                                                               .toList();
    log.debug("Retrieved {} group-children from the database", groupChildren.size());
    return groupChildren;
  }
}
