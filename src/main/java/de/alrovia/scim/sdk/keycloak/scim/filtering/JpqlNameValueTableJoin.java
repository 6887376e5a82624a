package de.alrovia.scim.sdk.keycloak.scim.filtering;

import java.util.function.Function;

/**
 * a join of a name-value attribute table that is restricted to the rows of one attribute name, e.g. the row
 * "username" of the attributes of a federated user
 */
public class JpqlNameValueTableJoin extends JpqlTableJoin
{

  /**
   * the join of the attribute table
   */
  private final JpqlSimpleJoin tableJoin;

  /**
   * makes the identifier of this join differ from other joins of the same table
   */
  private final String identifierSuffix;

  /**
   * the name of the attribute rows
   */
  private final String attributeName;

  /**
   * true if the rows are named with an element index, like "&lt;attributeName&gt;[0]"
   */
  private final boolean indexedName;

  public JpqlNameValueTableJoin(JpqlSimpleJoin tableJoin,
                                String identifierSuffix,
                                String attributeName,
                                boolean indexedName)
  {
    this.tableJoin = tableJoin;
    this.identifierSuffix = identifierSuffix;
    this.attributeName = attributeName;
    this.indexedName = indexedName;
  }

  @Override
  public JpaEntityReferences getBaseEntity()
  {
    return tableJoin.getBaseEntity();
  }

  @Override
  public JpaEntityReferences getJoinedEntity()
  {
    return tableJoin.getJoinedEntity();
  }

  @Override
  public JpqlJoinType getJoinType()
  {
    return tableJoin.getJoinType();
  }

  @Override
  public String getJoinedIdentifier()
  {
    // Non-word characters become "_" so that the suffix yields a valid JPQL identifier. For
    // example, with "fua" and the suffix "user-name" the identifier is "fua_user_name".
    return String.format("%s_%s", tableJoin.getJoinedIdentifier(), identifierSuffix.replaceAll("\\W", "_"));
  }

  @Override
  public String getJoinCondition(String baseIdentifier,
                                 String joinedIdentifier,
                                 Function<Object, String> parameterBinder)
  {
    // The name condition is part of the join condition, so each base row is joined only to the
    // rows of this attribute and not once for every attribute row it has.
    return String.format("%s and %s",
                         tableJoin.getJoinCondition(baseIdentifier, joinedIdentifier, parameterBinder),
                         getNameCondition(joinedIdentifier, attributeName, indexedName, parameterBinder));
  }

  /**
   * @param attributeName the name of the attribute, null for the value of the attribute rows
   * @return the path of the given attribute of the joined rows
   */
  @Override
  public String getJpqlAttributeMapping(String attributeName)
  {
    // A null name selects the "value" column of the matching rows instead of a named attribute.
    return super.getJpqlAttributeMapping(attributeName == null ? "value" : attributeName);
  }

  /**
   * @return the condition that restricts the rows of a name-value table to the given attribute name
   */
  static String getNameCondition(String identifier,
                                 String attributeName,
                                 boolean indexedName,
                                 Function<Object, String> parameterBinder)
  {
    if (indexedName)
    {
      // The characters '!', '%' and '_' are escaped with '!' so that they match literally. For
      // example, "first_name" gives "first!_name[%", which matches "first_name[0]" but not
      // "firstXname[0]".
      String pattern = attributeName.replaceAll("([!%_])", "!$1") + "[%";
      return String.format("%s.name like %s escape '!'", identifier, parameterBinder.apply(pattern));
    }
    // Without an index the name must match exactly, so no escaping is needed.
    return String.format("%s.name = %s", identifier, parameterBinder.apply(attributeName));
  }
}
