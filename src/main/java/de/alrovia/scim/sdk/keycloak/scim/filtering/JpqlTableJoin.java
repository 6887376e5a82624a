package de.alrovia.scim.sdk.keycloak.scim.filtering;

import java.util.function.Function;

/**
 * a table of a JPQL query: an entity alone or an entity joined to another one
 */
public abstract class JpqlTableJoin
{

  /**
   * @return the entity the join starts from
   */
  public abstract JpaEntityReferences getBaseEntity();

  /**
   * @return the joined entity or null if this names its base entity alone
   */
  public abstract JpaEntityReferences getJoinedEntity();

  /**
   * @return the kind of join
   */
  public abstract JpqlJoinType getJoinType();

  /**
   * @return the identifier of the joined entity, or of the base entity if nothing is joined, in the main query
   */
  public abstract String getJoinedIdentifier();

  /**
   * @param baseIdentifier the identifier of the base entity in the query
   * @param joinedIdentifier the identifier of the joined entity in the query
   * @param parameterBinder adds a parameter with the given value to the query and returns its JPQL name
   * @return the condition that connects the joined entity with the base entity
   */
  public abstract String getJoinCondition(String baseIdentifier,
                                          String joinedIdentifier,
                                          Function<Object, String> parameterBinder);

  /**
   * @param attributeName the name of an attribute of the joined entity
   * @return the path of the attribute in the main query, e.g. "u.username"
   */
  public String getJpqlAttributeMapping(String attributeName)
  {
    // The path is built from getJoinedIdentifier, so a subclass that changes the identifier
    // changes every path too. For example, "u" and "username" give "u.username".
    return String.format("%s.%s", getJoinedIdentifier(), attributeName);
  }
}
