package de.alrovia.scim.sdk.keycloak.scim.filtering;

/**
 * the kinds of joins of the JPQL queries of the filtering
 */
public enum JpqlJoinType
{

  /**
   * keeps only rows that have a joined row
   */
  INNER("inner join"),

  /**
   * keeps the rows that have no joined row
   */
  LEFT("left join");

  /**
   * This text is put into the query as it stands, so it must stay valid JPQL join syntax.
   */
  private final String jpql;

  JpqlJoinType(String jpql)
  {
    this.jpql = jpql;
  }

  /**
   * @return the keywords of the join in JPQL
   */
  public String getJpql()
  {
    return jpql;
  }
}
