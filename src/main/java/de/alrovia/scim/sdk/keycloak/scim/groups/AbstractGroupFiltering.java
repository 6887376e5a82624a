package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractFiltering;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this builder collects all jpql elements required to execute a query against the groups database table
 */
public abstract class AbstractGroupFiltering extends AbstractFiltering<GroupEntity>
{

  private static final Logger log = LoggerFactory.getLogger(AbstractGroupFiltering.class);

  public AbstractGroupFiltering(KeycloakSession keycloakSession)
  {
    // The default constructor has no mapping, filter, sort, or paging. It is only meant for helper
    // queries such as loading child groups or user members.
    super(keycloakSession, null, 0, 0, null, null, null);
  }

  public AbstractGroupFiltering(KeycloakSession keycloakSession,
                                long startIndex,
                                int count,
                                FilterNode filterNode,
                                SchemaAttribute sortBy,
                                SortOrder sortOrder,
                                AbstractAttributeMapping groupAttributeMapping)
  {
    super(keycloakSession, groupAttributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
  }

  /**
   * will create the base selection on the groups table
   *
   * @return the join of the base selection
   */
  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    return new JpqlSimpleJoin(JpaEntityReferences.GROUPS_ENTITY);
  }

  @Override
  protected String getRealmRestrictionClause()
  {
    String tableShortcut = JpaEntityReferences.GROUPS_ENTITY.getIdentifier();
    // The realm id is concatenated directly into the JPQL text instead of being bound as a
    // parameter.
    String sqlStatementExtension = String.format("%s.realm = '%s'", tableShortcut, realmModel.getId());
    String groupIdentifier = JpaEntityReferences.GROUPS_ENTITY.getIdentifier();
    // Only realm-type groups are matched, which excludes groups of other types such as
    // organization groups.
    sqlStatementExtension += " and %1$s.type = %2$s\n".formatted(groupIdentifier, GroupModel.Type.REALM.intValue());
    return sqlStatementExtension;
  }

  @Override
  protected List<GroupEntity> parseResultStream(Stream<Object> resultStream)
  {
    return resultStream.map(o -> (GroupEntity)o).collect(Collectors.toList());
  }

  /**
   * will retrieve all child groups of the given groups paired with their ids
   */
  public List<Pair<String, GroupEntity>> getGroupChildMembers(List<String> groupIds)
  {
    // Both the id and the entity are selected so that callers can pair each child with its id.
    // Children are sorted by name; no parent id is returned, so grouping by parent has to use the
    // entity.
    String jpqlQuery = "select distinct g.id, g from GroupEntity g\n" //
                       + " where g.realm = :realmId\n" //
                       + "   and g.parentId in (:groupIdList)\n" + " order by g.name\n";
    log.debug("Loading child-group-members with query: {}", jpqlQuery);
    TypedQuery<Object[]> query = getEntityManager().createQuery(jpqlQuery, Object[].class);
    query.setParameter("realmId", realmModel.getId());
    // An empty id list gives an empty "in ()" clause, which some databases reject, so callers
    // should pass at least one id.
    query.setParameter("groupIdList", groupIds);

    return query.getResultStream()
                .map(objects -> Pair.<String, GroupEntity> of((String)objects[0], (GroupEntity)objects[1]))
                .toList();
  }

  /**
   * will return all user members for the given group ids mapped to the resources
   *
   * @param groupIds the group ids
   * @return an id triple group id - resource entity - user entity
   */
  public abstract List<Triple<String, String, String>> getGroupUserMembers(List<String> groupIds);
}
