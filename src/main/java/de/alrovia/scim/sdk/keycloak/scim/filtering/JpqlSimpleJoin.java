package de.alrovia.scim.sdk.keycloak.scim.filtering;

import java.util.function.Function;

/**
 * an entity alone or an entity joined to another one by an attribute of each or by an association of the base
 * entity
 */
public class JpqlSimpleJoin extends JpqlTableJoin
{

  private final JpaEntityReferences baseEntity;

  private final JpaEntityReferences joinedEntity;

  /**
   * the attribute of the base entity the join compares, or the association of the base entity if
   * {@link #joinedAttribute} is null
   */
  private final String baseAttribute;

  /**
   * the attribute of the joined entity the join compares
   */
  private final String joinedAttribute;

  private final JpqlJoinType joinType;

  /**
   * names the given entity alone
   */
  public JpqlSimpleJoin(JpaEntityReferences baseEntity)
  {
    // With no joined entity, getJoinedIdentifier falls back to the alias of the base entity.
    this(baseEntity, null, null, null, JpqlJoinType.LEFT);
  }

  /**
   * joins the entities where the attribute of the base entity equals the attribute of the joined entity
   *
   * @param innerJoin true for an inner join, false for a left join that keeps base rows without joined row
   */
  public JpqlSimpleJoin(JpaEntityReferences baseEntity,
                        JpaEntityReferences joinedEntity,
                        String baseAttribute,
                        String joinedAttribute,
                        boolean innerJoin)
  {
    this(baseEntity, joinedEntity, baseAttribute, joinedAttribute, innerJoin ? JpqlJoinType.INNER : JpqlJoinType.LEFT);
  }

  /**
   * joins the entity that the given association of the base entity refers to
   *
   * @param innerJoin true for an inner join, false for a left join that keeps base rows without joined row
   */
  public JpqlSimpleJoin(JpaEntityReferences baseEntity,
                        JpaEntityReferences joinedEntity,
                        String association,
                        boolean innerJoin)
  {
    this(baseEntity, joinedEntity, association, null, innerJoin ? JpqlJoinType.INNER : JpqlJoinType.LEFT);
  }

  /**
   * joins the entity that the given association of the base entity refers to with the given kind of join, which
   * takes the place of the innerJoin flag
   */
  public JpqlSimpleJoin(JpaEntityReferences baseEntity,
                        JpaEntityReferences joinedEntity,
                        String association,
                        boolean innerJoin,
                        JpqlJoinType joinType)
  {
    this(baseEntity, joinedEntity, association, null, joinType);
  }

  /**
   * Every public constructor ends here. A null joinedAttribute marks the association form, and
   * getJoinCondition relies on that.
   */
  private JpqlSimpleJoin(JpaEntityReferences baseEntity,
                         JpaEntityReferences joinedEntity,
                         String baseAttribute,
                         String joinedAttribute,
                         JpqlJoinType joinType)
  {
    this.baseEntity = baseEntity;
    this.joinedEntity = joinedEntity;
    this.baseAttribute = baseAttribute;
    this.joinedAttribute = joinedAttribute;
    this.joinType = joinType;
  }

  @Override
  public JpaEntityReferences getBaseEntity()
  {
    return baseEntity;
  }

  @Override
  public JpaEntityReferences getJoinedEntity()
  {
    return joinedEntity;
  }

  @Override
  public JpqlJoinType getJoinType()
  {
    return joinType;
  }

  @Override
  public String getJoinedIdentifier()
  {
    // The base entity alone is addressed by its own alias.
    return joinedEntity == null ? baseEntity.getIdentifier() : joinedEntity.getIdentifier();
  }

  @Override
  public String getJoinCondition(String baseIdentifier,
                                 String joinedIdentifier,
                                 Function<Object, String> parameterBinder)
  {
    // In the association form, the association path is compared with the joined alias itself. For
    // example, "ugm.user = u".
    if (joinedAttribute == null)
    {
      return String.format("%s.%s = %s", baseIdentifier, baseAttribute, joinedIdentifier);
    }
    // In the attribute form, two attribute paths are compared. For example, "ugm.groupId = g.id".
    return String.format("%s.%s = %s.%s", baseIdentifier, baseAttribute, joinedIdentifier, joinedAttribute);
  }
}
