package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.KeycloakSession;

/**
 * the group filtering on groups whose members are stored in the federated user tables
 */
public class FederatedGroupFiltering extends AbstractGroupFiltering
{

  public FederatedGroupFiltering(KeycloakSession keycloakSession)
  {
    super(keycloakSession);
  }

  public FederatedGroupFiltering(KeycloakSession keycloakSession,
                                 long startIndex,
                                 int count,
                                 FilterNode filterNode,
                                 SchemaAttribute sortBy,
                                 SortOrder sortOrder,
                                 FederatedGroupAttributeMapping groupAttributeMapping)
  {
    super(keycloakSession, startIndex, count, filterNode, sortBy, sortOrder, groupAttributeMapping);
  }

  /**
   * @return a triple of group id, user id and username for each federated user member of the given groups. The
   *         username is read from the federated attribute "username"
   */
  @Override
  public List<Triple<String, String, String>> getGroupUserMembers(List<String> groupIds)
  {
    // The inner join on the "username" attribute leaves out federated members that have no such
    // attribute. Distinct only merges rows whose three values are all equal.
    String jpqlQuery = """
                       select distinct g.id, fu.id, u_username.value from GroupEntity g
                        inner join FederatedUserGroupMembershipEntity fugm on g.id = fugm.groupId
                        inner join FederatedUser fu on fu.id = fugm.userId
                        inner join FederatedUserAttributeEntity u_username on fu.id = u_username.userId
                                                                          and u_username.name = :usernameKey
                        where g.id in (:groupIdList)
                          and g.realm = :realmId
                       """;
    // Each row holds the selected columns in order: group id, user id, username.
    TypedQuery<Object[]> query = getEntityManager().createQuery(jpqlQuery, Object[].class);
    query.setParameter("usernameKey", "username");
    // The converter only calls this with a non-empty id list.
    query.setParameter("groupIdList", groupIds);
    // Limits the result to groups of the current realm, even if ids of other realms are passed.
    query.setParameter("realmId", realmModel.getId());
    return query.getResultStream()
                .map(row -> Triple.of((String)row[0], (String)row[1], (String)row[2]))
                .toList();
  }
}
