package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.KeycloakSession;

/**
 * the group filtering on groups whose members are stored in the local user tables
 */
public class GroupsFiltering extends AbstractGroupFiltering
{

  public GroupsFiltering(KeycloakSession keycloakSession)
  {
    super(keycloakSession);
  }

  public GroupsFiltering(KeycloakSession keycloakSession,
                         long startIndex,
                         int count,
                         FilterNode filterNode,
                         SchemaAttribute sortBy,
                         SortOrder sortOrder,
                         GroupAttributeMapping groupAttributeMapping)
  {
    super(keycloakSession, startIndex, count, filterNode, sortBy, sortOrder, groupAttributeMapping);
  }

  /**
   * @return a triple of group id, user id and username for each user member of the given groups
   */
  @Override
  public List<Triple<String, String, String>> getGroupUserMembers(List<String> groupIds)
  {
    // The inner joins mean groups without local user members produce no rows. Distinct removes
    // repeated identical rows.
    String jpqlQuery = """
                       select distinct g.id, u.id, u.username from GroupEntity g
                        inner join UserGroupMembershipEntity ugm on g.id = ugm.groupId
                        inner join UserEntity u on ugm.user.id = u.id
                        where g.id in (:groupIdList)
                          and g.realm = :realmId
                       """;
    TypedQuery<Object[]> query = getEntityManager().createQuery(jpqlQuery, Object[].class);
    // The converter only calls this with a non-empty id list.
    query.setParameter("groupIdList", groupIds);
    query.setParameter("realmId", realmModel.getId());
    return query.getResultStream()
                .map(row -> Triple.of((String)row[0], (String)row[1], (String)row[2]))
                .toList();
  }
}
