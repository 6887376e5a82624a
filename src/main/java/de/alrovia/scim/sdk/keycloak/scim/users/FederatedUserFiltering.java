/*
 * Adapts the generic JPQL user filtering to users kept in the federated storage tables, whose
 * username and other values live as rows of a name-value attribute table. The base selection joins
 * each federated user to its "username" attribute row, and the realm clause keeps only users of
 * the current realm that have such a row. Filter values are turned into JPQL parameters in two
 * matching steps: getTypedParameterName wraps numeric and date-time parameters in a cast, and
 * setParameterValue queues a setter that binds a value of the same Java type when a query is later
 * handed to it. Result rows are reduced to their FederatedUser, and getUserGroups resolves group
 * memberships for a batch of user ids in one query.
 */
package de.alrovia.scim.sdk.keycloak.scim.users;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlNameValueTableJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;
import de.alrovia.scim.sdk.server.filter.AttributeExpressionLeaf;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import jakarta.persistence.Query;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.storage.jpa.entity.FederatedUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FederatedUserFiltering extends AbstractUserFiltering<FederatedUser>
{

  private static final Logger log = LoggerFactory.getLogger(FederatedUserFiltering.class);

  /**
   * Carries no attribute mapping, filter or sort and zero paging values; getUserGroups relies only
   * on the realm and the entity manager.
   */
  public FederatedUserFiltering(KeycloakSession keycloakSession)
  {
    super(keycloakSession, null, 0, 0, null, null, null);
  }

  public FederatedUserFiltering(KeycloakSession keycloakSession,
                                FederatedUserAttributeMapping userAttributeMapping,
                                long startIndex,
                                int count,
                                FilterNode filterNode,
                                SchemaAttribute sortBy,
                                SortOrder sortOrder)
  {
    super(keycloakSession, userAttributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
    // Each Optional turns a null argument into a logged null instead of a NullPointerException
    // from toString, getFullResourceName or name.
    log.debug("initiate user filtering: startIndex: {}, count: {}, filter: {}, sortBy: {}, sortOrder: {}",
              startIndex,
              count,
              Optional.ofNullable(filterNode).map(Object::toString).orElse(null),
              Optional.ofNullable(sortBy).map(SchemaAttribute::getFullResourceName).orElse(null),
              Optional.ofNullable(sortOrder).map(SortOrder::name).orElse(null));
  }

  /**
   * a join of the federated user table on the federated user attributes table that selects the username
   * entry
   */
  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    // Links the federated user's id to the userId column of the attribute table.
    JpqlSimpleJoin baseJpqlTableJoin = new JpqlSimpleJoin(JpaEntityReferences.FED_USER_ENTITY,
                                                          JpaEntityReferences.FED_USER_ATTRIBUTES,
                                                          "id",
                                                          "userId",
                                                          false);
    // Narrows that join to the attribute row stored under the key "username", matched to the SCIM
    // attribute "userName".
    return new JpqlNameValueTableJoin(baseJpqlTableJoin, "userName", "username", false);
  }

  /**
   * the users are of type {@link FederatedUser} instead of UserEntity
   *
   * @param resultStream the resultStream
   * @return the list of found federated users
   */
  @Override
  protected List<FederatedUser> parseResultStream(Stream<Object> resultStream)
  {
    // A row arrives as an Object[] when the query selects more than one item; the user is then its
    // first element, otherwise the row is the user itself.
    return resultStream.map(object -> {
      if (object.getClass().isArray())
      {
        return (FederatedUser)((Object[])object)[0];
      }
      return (FederatedUser)object;
    }).collect(Collectors.toList());
  }

  @Override
  protected String getRealmRestrictionClause()
  {
    // The cast holds because getBaseSelection in this class always returns a
    // JpqlNameValueTableJoin.
    JpqlNameValueTableJoin baseSelection = (JpqlNameValueTableJoin)getBaseSelection();
    String tableShortcut = JpaEntityReferences.FED_USER_ENTITY.getIdentifier();
    // For realm id "r1" this yields "<alias>.realmId = 'r1' and not (<username mapping> is null)",
    // so users without a username attribute row are left out.
    return String.format("%s.realmId = '%s' and not (%s is null)",
                         tableShortcut,
                         realmModel.getId(),
                         baseSelection.getJpqlAttributeMapping(null));
  }

  @Override
  public List<Pair<GroupEntity, String>> getUserGroups(List<String> userIds)
  {
    // Returns without running a query when no ids are given.
    if (userIds.isEmpty())
    {
      return Collections.emptyList();
    }
    // "distinct" drops repeated group-user pairs, and ordering by user id keeps each user's groups
    // next to each other.
    String jpqlQuery = "select distinct g, u.id from GroupEntity g\n"
                       + " inner join FederatedUserGroupMembershipEntity ugm on g.id = ugm.groupId\n"
                       + " inner join FederatedUser u on ugm.userId = u.id\n" + "      where u.realmId = :realmId\n"
                       + "        and u.id in (:userIdList)\n" + "   order by u.id";
    log.debug("Loading user groups with query: {}", jpqlQuery);
    Query query = getEntityManager().createQuery(jpqlQuery);
    query.setParameter("realmId", realmModel.getId());
    query.setParameter("userIdList", userIds);
    Stream<Object[]> resultStream = query.getResultStream();
    // Each row is [GroupEntity, user id], which becomes one pair.
    return resultStream.map(objectArray -> Pair.of((GroupEntity)objectArray[0], (String)objectArray[1]))
                       .toList();
  }

  @Override
  protected String getTypedParameterName(Type type, String jpqlParameterName)
  {
    // DATE_TIME and INTEGER compare as Long, so ":p" becomes "CAST (:p AS java.lang.Long)"; this
    // matches the epoch milliseconds and long values bound in setParameterValue.
    boolean isSimpleNumberBasedValue = Type.DATE_TIME.equals(type) || Type.INTEGER.equals(type);
    if (isSimpleNumberBasedValue)
    {
      return String.format("CAST (%s AS java.lang.Long)", jpqlParameterName);
    }
    boolean isDecimalNumberValue = Type.DECIMAL.equals(type);
    if (isDecimalNumberValue)
    {
      // DECIMAL compares as Double, matching the double bound for that type; every other type
      // keeps the bare parameter name.
      return String.format("CAST (%s AS java.lang.Double)", jpqlParameterName);
    }
    return jpqlParameterName;
  }

  @Override
  protected void setParameterValue(AttributeExpressionLeaf attributeExpressionLeaf, String parameterName)
  {
    // Each branch reads the leaf's value now but only queues a setter, which is applied once the
    // query exists.
    switch (attributeExpressionLeaf.getType())
    {
      case DATE_TIME ->
      {
        // Date-times are bound as epoch milliseconds, e.g. an instant 1.5 seconds after the epoch
        // binds 1500.
        Instant instant = attributeExpressionLeaf.getDateTime().orElse(null);
        getParameterResolverList().add(query -> {
          log.debug("sql param: '{}' with value: '{}'", parameterName, instant);
          query.setParameter(parameterName, instant.toEpochMilli());
        });
      }
      case INTEGER ->
      {
        // The decimal part is dropped, so a number value of 12.9 binds 12.
        Long longValue = attributeExpressionLeaf.getNumberValue().map(BigDecimal::longValue).orElse(null);
        getParameterResolverList().add(query -> {
          log.debug("sql param: '{}' with value: '{}'", parameterName, longValue);
          query.setParameter(parameterName, longValue);
        });
      }
      case DECIMAL ->
      {
        Double doubleValue = attributeExpressionLeaf.getNumberValue().map(BigDecimal::doubleValue).orElse(null);
        getParameterResolverList().add(query -> {
          log.debug("sql param: '{}' with value: '{}'", parameterName, doubleValue);
          query.setParameter(parameterName, doubleValue);
        });
      }
      default ->
      {
        // All other types bind the raw string value of the leaf.
        String stringValue = attributeExpressionLeaf.getValue();
        getParameterResolverList().add(query -> {
          log.debug("sql param: '{}' with value: '{}'", parameterName, stringValue);
          query.setParameter(parameterName, stringValue);
        });
      }
    }
  }
}
