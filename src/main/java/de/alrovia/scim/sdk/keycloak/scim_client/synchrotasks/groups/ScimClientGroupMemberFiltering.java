package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.groups.AbstractGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.GroupEntity;

/**
 * implementation of extended filtering to avoid the actual loading of group members
 */
@Slf4j
public class ScimClientGroupMemberFiltering extends AbstractGroupFiltering
{

  /**
   * this is important to ensure that only external group or user members are handled. This is necessary when loading external members
   */
  private final RemoteResourceFiltering scimClientResourceFiltering;

  /**
   * Passing null for the filtering disables every extension clause below, and each query then
   * falls back to the realm and mapping restrictions alone.
   */
  public ScimClientGroupMemberFiltering(KeycloakSession keycloakSession,
                                        RemoteResourceFiltering scimClientResourceFiltering)
  {
    super(keycloakSession);
    this.scimClientResourceFiltering = scimClientResourceFiltering;
  }

  public ScimClientGroupMemberFiltering(KeycloakSession keycloakSession,
                                        RemoteResourceFiltering scimClientResourceFiltering,
                                        long startIndex,
                                        int count,
                                        FilterNode filterNode,
                                        SchemaAttribute sortBy,
                                        SortOrder sortOrder,
                                        AbstractAttributeMapping groupAttributeMapping)
  {
    super(keycloakSession, startIndex, count, filterNode, sortBy, sortOrder, groupAttributeMapping);
    this.scimClientResourceFiltering = scimClientResourceFiltering;
  }

  @Override
  protected String getRealmRestrictionClause()
  {
    String sqlStatementExtension = super.getRealmRestrictionClause();
    // only select realm groups and no other group types that are built upon the group model
    String groupIdentifier = JpaEntityReferences.GROUPS_ENTITY.getIdentifier();
    // Restricts the result to plain realm groups, because other group kinds share the same entity
    // table and would otherwise be listed as SCIM groups.
    sqlStatementExtension += (" and %1$s.type = %2$s\n").formatted(groupIdentifier, GroupModel.Type.REALM.intValue());

    // Without an extension only the realm and group type restrictions apply, so local groups
    // without an external mapping are also selected.
    if (scimClientResourceFiltering == null)
    { // there is no extension
      return sqlStatementExtension;
    }
    // The extension is appended verbatim and relies on the preceding clause ending in a newline to
    // stay separated from it.
    sqlStatementExtension += scimClientResourceFiltering.getExtendedFilteringSql(keycloakSession, realmModel);

    return sqlStatementExtension;
  }

  /**
   * this method queries all user members of the given groups from the database
   *
   * @param groupIds the group ids for which the user members should be loaded
   * @return the left hand side contains the group id, the mid value the external id, and the right side the username
   */
  @Override
  public List<Triple<String, String, String>> getGroupUserMembers(List<String> groupIds)
  {
    // The inner join on the external mapping drops every user that has no external id for users in
    // this realm, so only remotely known users are returned. Distinct removes duplicates when a
    // user matches more than one mapping row.
    String jpqlQuery = """
                       select distinct g.id, erm.externalResourceId, u.username
                         from GroupEntity g
                         inner join UserGroupMembershipEntity ugm on g.id = ugm.groupId
                         inner join UserEntity u on ugm.user.id = u.id
                         inner join ScimExternalResourceMapping erm on erm.localResourceId = u.id
                                                                    and erm.realmId = :realmId
                                                                    and erm.resourceAssignment = :resourceAssignment
                         where g.id in (:groupIdList)
                           and g.realm = :realmId
                       """;

    if (scimClientResourceFiltering != null)
    {
      // The cast assumes that a filter handed to this class for group members is always a
      // RemoteGroupFiltering; any other RemoteResourceFiltering implementation throws a
      // ClassCastException here instead of being ignored.
      Optional<RemoteResourceFiltering> userResourceFiltering = ((RemoteGroupFiltering)scimClientResourceFiltering).getUserResourceFilteringExtension();
      // The user extension is appended after the closing newline of the text block, so its text
      // must begin with a connector such as "and" that continues the where clause.
      jpqlQuery += userResourceFiltering.map(userFiltering -> userFiltering.getExtendedFilteringSql(keycloakSession,
                                                                                                    realmModel))
                                        .orElse("");
    }
    log.debug("Loading external user-group-members with query: {}", jpqlQuery);
    Query query = getEntityManager().createQuery(jpqlQuery);
    // An empty id list yields an "in ()" clause, which JPA providers may reject, so callers should
    // pass at least one id.
    query.setParameter("groupIdList", groupIds);
    query.setParameter("realmId", realmModel.getId());
    // The assignment value separates user mappings from group mappings that can share the same
    // local id column.
    query.setParameter("resourceAssignment", ResourceAssignment.USERS);
    Stream<Object[]> resultStream = query.getResultStream();
    return resultStream.map(objectArray -> Triple.of((String)objectArray[0], // dbGroup.id
                                                     (String)objectArray[1], // externalResourceId
                                                     (String)objectArray[2] // dbUser.username
    )).toList();
  }

  /**
   * this method queries all group members of the given groups from the database
   *
   * @param groupIds the group ids for which the group members should be loaded
   * @return the left hand side contains the external id and the right hand side the {@link GroupEntity} object
   */
  @Override
  public List<Pair<String, GroupEntity>> getGroupChildMembers(List<String> groupIds)
  {
    // Only direct children are selected through parentId, so grandchildren need a further call
    // with the child ids.
    String jpqlQuery = """
                       select distinct erm.externalResourceId, g from GroupEntity g
                       inner join ScimExternalResourceMapping erm on erm.localResourceId = g.id
                                                                  and erm.realmId = :realmId
                                                                  and erm.resourceAssignment = :resourceAssignment
                        where g.parentId in (:groupIdList)
                          and g.realm = :realmId
                       """;
    if (scimClientResourceFiltering != null)
    {
      jpqlQuery += scimClientResourceFiltering.getExtendedFilteringSql(keycloakSession, realmModel);
    }
    // The appended filter text ends without a separator here, so any extension SQL must end in
    // whitespace or a newline, otherwise "order by" fuses with its last token and the query fails
    // to parse.
    jpqlQuery += "order by g.name";
    log.debug("Loading child-group-members with query: {}", jpqlQuery);
    TypedQuery<Object[]> query = getEntityManager().createQuery(jpqlQuery, Object[].class);
    query.setParameter("groupIdList", groupIds);
    query.setParameter("realmId", realmModel.getId());
    // Group assignment here, unlike the user query, so user mappings with an equal local id never
    // match a group.
    query.setParameter("resourceAssignment", ResourceAssignment.GROUPS);
    final List<Pair<String, GroupEntity>> groupChildren = query.getResultStream()
                                                               .map(objects -> Pair.of((String)objects[0],
                                                                                       (GroupEntity)objects[1]))
                                                               .toList();
    log.debug("Retrieved {} group-children from the database", groupChildren.size());
    return groupChildren;
  }
}
