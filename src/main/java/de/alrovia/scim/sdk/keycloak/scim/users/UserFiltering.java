package de.alrovia.scim.sdk.keycloak.scim.users;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.UserEntity;

/**
 * Filtering over the local users of the realm. Service accounts of clients are no SCIM users and are left out
 */
public class UserFiltering extends AbstractUserFiltering<UserEntity>
{

  /**
   * Has no attribute mapping, zero paging and no filter or sort. getUserGroups uses none of these.
   */
  public UserFiltering(KeycloakSession keycloakSession)
  {
    super(keycloakSession, null, 0, 0, null, null, null);
  }

  public UserFiltering(KeycloakSession keycloakSession,
                       UserAttributeMapping userAttributeMapping,
                       long startIndex,
                       int count,
                       FilterNode filterNode,
                       SchemaAttribute sortBy,
                       SortOrder sortOrder)
  {
    super(keycloakSession, userAttributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
  }

  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    return new JpqlSimpleJoin(JpaEntityReferences.USER_ENTITY);
  }

  @Override
  protected String getRealmRestrictionClause()
  {
    // The service accounts of clients are excluded here. The format index 1 inserts the same
    // entity alias twice.
    return String.format("%1$s.realmId = :userRealmId and %1$s.serviceAccountClientLink is null",
                         JpaEntityReferences.USER_ENTITY.getIdentifier());
  }

  @Override
  protected void addParamsToQuery(Query query)
  {
    // The parameter name must match the one in the realm restriction clause.
    query.setParameter("userRealmId", realmModel.getId());
  }

  @Override
  protected List<UserEntity> parseResultStream(Stream<Object> resultStream)
  {
    return resultStream.map(object -> (UserEntity)object).collect(Collectors.toList());
  }

  @Override
  public List<Pair<GroupEntity, String>> getUserGroups(List<String> userIds)
  {
    // An empty id list returns early and no query with an empty in-list is run.
    if (userIds.isEmpty())
    {
      return Collections.emptyList();
    }
    // Rows are distinct per group and user, restricted to the realm and ordered by user id. Only
    // realm groups are returned.
    String jpqlQuery = """
                       select distinct g, u.id from GroupEntity g
                        inner join UserGroupMembershipEntity ugm on g.id = ugm.groupId
                        inner join UserEntity u on ugm.user.id = u.id
                        where u.realmId = :realmId
                          and u.id in (:userIdList)
                          and g.type = :realmGroupType
                        order by u.id
                       """;
    TypedQuery<Object[]> query = getEntityManager().createQuery(jpqlQuery, Object[].class);
    query.setParameter("realmId", realmModel.getId());
    query.setParameter("userIdList", userIds);
    // organization groups are no SCIM groups
    query.setParameter("realmGroupType", GroupModel.Type.REALM.intValue());
    // Each row is [GroupEntity, user id].
    return query.getResultStream().map(row -> Pair.of((GroupEntity)row[0], (String)row[1])).toList();
  }
}
