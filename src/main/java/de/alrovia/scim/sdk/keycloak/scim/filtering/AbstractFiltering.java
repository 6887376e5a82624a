package de.alrovia.scim.sdk.keycloak.scim.filtering;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping.AttributeMapping;
import de.alrovia.scim.sdk.server.filter.AndExpressionNode;
import de.alrovia.scim.sdk.server.filter.AttributeExpressionLeaf;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.filter.NotExpressionNode;
import de.alrovia.scim.sdk.server.filter.OrExpressionNode;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.metamodel.Metamodel;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * reads the resources of a SCIM listing from the database: it turns the filter, the sorting and the paging of the
 * request into a JPQL query over the entities that the attribute mapping names. A filter expression on a joined
 * entity becomes an "exists" sub-query, so that every resource is selected once. All values of the filter are bound
 * as parameters
 *
 * @param <T> the type of the selected entities
 */
public abstract class AbstractFiltering<T> implements KeycloakSessionHelper
{

  private static final Logger log = LoggerFactory.getLogger(AbstractFiltering.class);

  /**
   * the uri of the schema of the meta attribute, whose timestamps are stored as epoch milliseconds
   */
  private static final String META_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:Meta";

  protected final KeycloakSession keycloakSession;

  /**
   * the realm of the current request
   */
  protected final RealmModel realmModel;

  private final AbstractAttributeMapping attributeMapping;

  /**
   * the 1-based index of the first resource
   */
  private final long startIndex;

  /**
   * the maximum number of resources
   */
  private final int count;

  private final FilterNode filterNode;

  private final SchemaAttribute sortBy;

  private final SortOrder sortOrder;

  /**
   * binds the parameters of the query that is being built
   */
  private final List<Consumer<Query>> parameterResolverList = new ArrayList<>();

  /**
   * the java types of the compared values by the names of their parameters
   */
  private final Map<String, Class<?>> parameterTypes = new HashMap<>();

  /**
   * numbers the parameters p1, p2, ... and keeps counting across the queries of this object; only
   * names that are unique within one query matter
   */
  private int parameterCounter;

  /**
   * numbers the aliases of joined entities, so that two joins of the same entity in one query get
   * different aliases, e.g. "<identifier>1" and "<identifier>2"
   */
  private int identifierCounter;

  public AbstractFiltering(KeycloakSession keycloakSession,
                           AbstractAttributeMapping attributeMapping,
                           long startIndex,
                           int count,
                           FilterNode filterNode,
                           SchemaAttribute sortBy,
                           SortOrder sortOrder)
  {
    this.keycloakSession = keycloakSession;
    // the realm is taken once from the context of the session at construction
    this.realmModel = keycloakSession.getContext().getRealm();
    this.attributeMapping = attributeMapping;
    this.startIndex = startIndex;
    this.count = count;
    this.filterNode = filterNode;
    this.sortBy = sortBy;
    this.sortOrder = sortOrder;
  }

  /**
   * @return the selected entity, possibly joined with another entity that the realm restriction needs
   */
  protected abstract JpqlTableJoin getBaseSelection();

  /**
   * @return the JPQL condition that restricts the selection to the resources the request may see, null for none
   */
  protected abstract String getRealmRestrictionClause();

  /**
   * @return the selected entities
   */
  protected abstract List<T> parseResultStream(Stream<Object> resultStream);

  /**
   * binds the parameters of the realm restriction clause
   */
  protected void addParamsToQuery(Query query)
  {
    // the default realm restriction clauses have no parameters
  }

  /**
   * @param type the type of the compared attribute
   * @param jpqlParameterName the name of the parameter in JPQL, e.g. ":p1"
   * @return the JPQL expression of the compared value
   */
  protected String getTypedParameterName(Type type, String jpqlParameterName)
  {
    // by default the value is compared as given; an override that wraps the parameter also causes
    // the name-value path to be converted in getComparison
    return jpqlParameterName;
  }

  /**
   * binds the value of a filter expression in the type of the compared column
   *
   * @param parameterName the name of the parameter without the leading colon
   */
  protected void setParameterValue(AttributeExpressionLeaf attributeExpressionLeaf, String parameterName)
  {
    // getComparison records the type under this name before it calls this method
    Object value = toParameterValue(attributeExpressionLeaf, parameterTypes.get(parameterName));
    getParameterResolverList().add(query -> query.setParameter(parameterName, value));
  }

  /**
   * @return the binders of the parameters of the query that is being built
   */
  protected List<Consumer<Query>> getParameterResolverList()
  {
    return parameterResolverList;
  }

  public EntityManager getEntityManager()
  {
    return getEntityManager(keycloakSession);
  }

  /**
   * @return the number of all resources that match the filter
   */
  public long countResources()
  {
    // the count query has no order by and no paging
    return ((Number)createQuery(true).getSingleResult()).longValue();
  }

  /**
   * @return the resources of the requested page that match the filter in the requested order
   */
  @SuppressWarnings("unchecked")
  public List<T> filterResources()
  {
    Query query = createQuery(false);
    // SCIM's startIndex is 1-based and JPA's first result is 0-based: startIndex 1 gives 0 and 11
    // gives 10; values below 1 are treated as 1
    query.setFirstResult((int)Math.max(0, startIndex - 1));
    query.setMaxResults(count);
    return parseResultStream(query.getResultStream());
  }

  private Query createQuery(boolean countOnly)
  {
    // the binders and types are rebuilt for every query, so the count query and the page query can
    // be built one after another from the same object
    parameterResolverList.clear();
    parameterTypes.clear();
    JpqlTableJoin baseSelection = getBaseSelection();
    JpaEntityReferences baseEntity = baseSelection.getBaseEntity();
    Map<JpaEntityReferences, String> identifiers = new HashMap<>();
    // the aliases tell each join which alias its base entity has in this query
    identifiers.put(baseEntity, baseEntity.getIdentifier());
    StringBuilder from = new StringBuilder(String.format(" from %s %s",
                                                         baseEntity.getEntityName(),
                                                         baseEntity.getIdentifier()));
    // the base selection may join a second entity; its alias is registered so that mappings on
    // that entity compare in the main query
    if (baseSelection.getJoinedEntity() != null)
    {
      from.append(getJoinClause(baseSelection, baseEntity.getIdentifier(), baseSelection.getJoinedIdentifier()));
      identifiers.put(baseSelection.getJoinedEntity(), baseSelection.getJoinedIdentifier());
    }

    List<String> conditions = new ArrayList<>();
    // a null or blank restriction adds no condition
    Optional.ofNullable(getRealmRestrictionClause()).filter(clause -> !clause.isBlank()).ifPresent(conditions::add);
    Optional.ofNullable(filterNode).map(filter -> toJpql(filter, identifiers)).ifPresent(conditions::add);
    // getOrderByClause appends its joins to from, so it must run before the query is put together
    String orderBy = countOnly || sortBy == null ? "" : getOrderByClause(from, identifiers);

    String select = countOnly ? String.format("select count(%s)", baseEntity.getIdentifier())
      : "select " + baseEntity.getIdentifier();
    // each condition is wrapped in parentheses so that an "or" inside one cannot bind with the
    // "and" between them, e.g. "(realm) and (a or b)"
    String where = conditions.isEmpty() ? ""
      : conditions.stream().map(condition -> "(" + condition + ")").collect(Collectors.joining(" and ", " where ", ""));
    String jpql = select + from + where + orderBy;
    log.debug("Filtering with query: {}", jpql);

    Query query = getEntityManager().createQuery(jpql);
    // the binders were collected while the query was built; they can only be applied once the
    // query exists
    parameterResolverList.forEach(parameterResolver -> parameterResolver.accept(query));
    addParamsToQuery(query);
    return query;
  }

  private String getJoinClause(JpqlTableJoin join, String baseIdentifier, String joinedIdentifier)
  {
    return String.format(" %s %s %s on %s",
                         join.getJoinType().getJpql(),
                         join.getJoinedEntity().getEntityName(),
                         joinedIdentifier,
                         join.getJoinCondition(baseIdentifier, joinedIdentifier, this::bindParameter));
  }

  /**
   * adds a parameter with the given value to the query
   *
   * @return the name of the parameter in JPQL
   */
  private String bindParameter(Object value)
  {
    String parameterName = "p" + (++parameterCounter);
    parameterResolverList.add(query -> query.setParameter(parameterName, value));
    return ":" + parameterName;
  }

  /**
   * turns the filter into a JPQL condition
   */
  private String toJpql(FilterNode filter, Map<JpaEntityReferences, String> identifiers)
  {
    // and and or are wrapped in parentheses to keep the grouping of the filter
    if (filter instanceof AndExpressionNode andNode)
    {
      return String.format("(%s and %s)",
                           toJpql(andNode.getLeftNode(), identifiers),
                           toJpql(andNode.getRightNode(), identifiers));
    }
    if (filter instanceof OrExpressionNode orNode)
    {
      return String.format("(%s or %s)",
                           toJpql(orNode.getLeftNode(), identifiers),
                           toJpql(orNode.getRightNode(), identifiers));
    }
    if (filter instanceof NotExpressionNode notNode)
    {
      return String.format("not (%s)", toJpql(notNode.getRightNode(), identifiers));
    }
    if (filter instanceof AttributeExpressionLeaf leaf)
    {
      return toJpql(leaf, identifiers);
    }
    // an unknown node type gives a SCIM error of type invalidFilter
    throw new BadRequestException("Unsupported filter expression: " + filter, "invalidFilter");
  }

  /**
   * turns a filter expression into a JPQL condition that is true if any place of the attribute's values matches
   */
  private String toJpql(AttributeExpressionLeaf leaf, Map<JpaEntityReferences, String> identifiers)
  {
    SchemaAttribute attribute = leaf.getSchemaAttribute();
    // an attribute marked with ignoreInFilterExpressions matches every resource, so "x eq 1 and y
    // eq 2" with y ignored selects what "x eq 1" selects; under a not it matches none
    if (Optional.ofNullable(attribute.get("ignoreInFilterExpressions")).map(node -> node.asBoolean()).orElse(false))
    {
      return "1 = 1";
    }
    List<AttributeMapping> mappings = getAttributeMappings(attribute);
    // an unmapped attribute cannot be filtered by, so the request is rejected
    if (mappings.isEmpty())
    {
      throw new BadRequestException(String.format("Filtering by attribute '%s' is not supported",
                                                  attribute.getFullResourceName()),
                                    "invalidFilter");
    }
    // a match at any one place is enough; for ne this means a resource matches if any place
    // differs
    return mappings.stream()
                   .map(mapping -> toJpql(leaf, mapping, identifiers))
                   .collect(Collectors.joining(" or ", "(", ")"));
  }

  private String toJpql(AttributeExpressionLeaf leaf,
                        AttributeMapping mapping,
                        Map<JpaEntityReferences, String> identifiers)
  {
    List<JpqlTableJoin> joins = getJoins(mapping);
    // a value of the base entity or of its joined entity is compared directly in the main query
    if (joins.isEmpty())
    {
      JpaEntityReferences entity = getMappedEntity(mapping);
      return getComparison(leaf, mapping, entity, identifiers.getOrDefault(entity, entity.getIdentifier()));
    }
    // the sub-query gets its own aliases; the copy keeps those of the main query visible, so the
    // first join correlates with the outer entity
    Map<JpaEntityReferences, String> subQueryIdentifiers = new HashMap<>(identifiers);
    List<String> entities = new ArrayList<>();
    List<String> conditions = new ArrayList<>();
    for ( JpqlTableJoin join : joins )
    {
      String baseIdentifier = subQueryIdentifiers.getOrDefault(join.getBaseEntity(),
                                                               join.getBaseEntity().getIdentifier());
      // a fresh alias, so that the same entity may be joined again elsewhere in the query
      String joinedIdentifier = join.getJoinedEntity().getIdentifier() + (++identifierCounter);
      entities.add(join.getJoinedEntity().getEntityName() + " " + joinedIdentifier);
      conditions.add(join.getJoinCondition(baseIdentifier, joinedIdentifier, this::bindParameter));
      subQueryIdentifiers.put(join.getJoinedEntity(), joinedIdentifier);
    }
    // the last joined entity holds the values
    JpaEntityReferences entity = joins.get(joins.size() - 1).getJoinedEntity();
    conditions.add(getComparison(leaf, mapping, entity, subQueryIdentifiers.get(entity)));
    // exists selects every resource once, however many of its rows match, e.g. a resource with two
    // matching rows is counted once
    return String.format("exists (select 1 from %s where %s)",
                         String.join(", ", entities),
                         String.join(" and ", conditions));
  }

  /**
   * @return the comparison of the mapped value with the value of the filter expression
   */
  private String getComparison(AttributeExpressionLeaf leaf,
                               AttributeMapping mapping,
                               JpaEntityReferences entity,
                               String identifier)
  {
    String path;
    Class<?> javaType;
    String nameCondition = "";
    // a name-value row: its value column is text and only rows with the mapped name are compared
    if (mapping.getColumn() == null)
    {
      path = identifier + ".value";
      javaType = String.class;
      nameCondition = JpqlNameValueTableJoin.getNameCondition(identifier,
                                                              mapping.getName(),
                                                              mapping.isIndexedName(),
                                                              this::bindParameter)
                      + " and ";
    }
    else
    {
      path = identifier + "." + mapping.getColumn();
      javaType = getJavaType(entity.getEntityClass(), mapping.getColumn());
    }
    // pr needs no parameter; for a name-value table a row of that name with a value must exist
    if (Comparator.PR.equals(leaf.getComparator()))
    {
      return nameCondition + path + " is not null";
    }
    // the type is recorded before setParameterValue runs, since it converts the value into that
    // type
    String parameterName = "p" + (++parameterCounter);
    parameterTypes.put(parameterName, javaType);
    String parameter = getTypedParameterName(leaf.getType(), ":" + parameterName);
    setParameterValue(leaf, parameterName);
    if (mapping.getColumn() == null && !parameter.equals(":" + parameterName))
    {
      // the text values of a name-value table are compared in the type that the parameter is given in; only the
      // value of the attribute is converted, the values of other attributes need not have that type
      String nameValue = String.format("case when %s then %s end",
                                       JpqlNameValueTableJoin.getNameCondition(identifier,
                                                                               mapping.getName(),
                                                                               mapping.isIndexedName(),
                                                                               this::bindParameter),
                                       path);
      path = getTypedParameterName(leaf.getType(), nameValue);
    }
    // text is compared case-insensitively only if the attribute is not caseExact and the stored
    // value is a String; both sides are lowered, so "eq \"Bob\"" matches "bob"
    boolean isText = Type.STRING.equals(leaf.getType()) || Type.REFERENCE.equals(leaf.getType());
    if (isText && String.class.equals(javaType) && !leaf.getSchemaAttribute().isCaseExact())
    {
      path = "lower(" + path + ")";
      parameter = "lower(" + parameter + ")";
    }
    // pr is handled above; le falls to the default
    String comparison = switch (leaf.getComparator())
    {
      case EQ -> "%s = %s";
      case NE -> "%s <> %s";
      // "%%" is a literal "%" for String.format and becomes the like wildcard; the value itself
      // stays a bound parameter
      case CO -> "%s like concat('%%', %s, '%%')";
      case SW -> "%s like concat(%s, '%%')";
      case EW -> "%s like concat('%%', %s)";
      case GT -> "%s > %s";
      case GE -> "%s >= %s";
      case LT -> "%s < %s";
      default -> "%s <= %s";
    };
    return nameCondition + String.format(comparison, path, parameter);
  }

  /**
   * joins the entity of the sort attribute's values and orders by them. An attribute with its values at more than
   * one place is sorted by the last of them
   */
  private String getOrderByClause(StringBuilder from, Map<JpaEntityReferences, String> identifiers)
  {
    List<AttributeMapping> mappings = getAttributeMappings(sortBy);
    if (mappings.isEmpty())
    {
      log.debug("Sorting by attribute '{}' is not supported", sortBy.getFullResourceName());
      return "";
    }
    // the sorting takes the last place, see addMultiMappingAttribute
    AttributeMapping mapping = mappings.get(mappings.size() - 1);
    List<JpqlTableJoin> joins = getJoins(mapping);
    Map<JpaEntityReferences, String> sortIdentifiers = new HashMap<>(identifiers);
    JpaEntityReferences entity = getMappedEntity(mapping);
    for ( JpqlTableJoin join : joins )
    {
      String baseIdentifier = sortIdentifiers.getOrDefault(join.getBaseEntity(), join.getBaseEntity().getIdentifier());
      String joinedIdentifier = join.getJoinedEntity().getIdentifier() + (++identifierCounter);
      // a left join keeps the resources that have no value to sort by, e.g. " inner join ..."
      // becomes " left join ..."
      from.append(getJoinClause(join, baseIdentifier, joinedIdentifier).replaceFirst("^ \\w+ join", " left join"));
      sortIdentifiers.put(join.getJoinedEntity(), joinedIdentifier);
      entity = join.getJoinedEntity();
    }
    String identifier = sortIdentifiers.getOrDefault(entity, entity.getIdentifier());
    String path = identifier + "." + Optional.ofNullable(mapping.getColumn()).orElse("value");
    if (mapping.getColumn() == null)
    {
      // the name condition extends the on clause of the last join, so rows of other names do not
      // join while a resource without such a row is still listed
      from.append(" and ")
          .append(JpqlNameValueTableJoin.getNameCondition(identifier,
                                                          mapping.getName(),
                                                          mapping.isIndexedName(),
                                                          this::bindParameter));
    }
    boolean descending = SortOrder.DESCENDING.equals(sortOrder);
    // with joins a resource may have several rows, so the rows are grouped by the base entity to
    // list each resource once
    if (!joins.isEmpty())
    {
      // a resource with several values is listed once, by its least value ascending or its greatest value descending
      return String.format(" group by %s order by %s(%s) %s",
                           getBaseSelection().getBaseEntity().getIdentifier(),
                           descending ? "max" : "min",
                           path,
                           descending ? "desc" : "asc");
    }
    // a single value per resource needs no grouping
    return String.format(" order by %s %s", path, descending ? "desc" : "asc");
  }

  private List<AttributeMapping> getAttributeMappings(SchemaAttribute schemaAttribute)
  {
    return attributeMapping == null ? Collections.emptyList() : attributeMapping.getAttributeMappings(schemaAttribute);
  }

  /**
   * @return the joins of the mapping that join another entity
   */
  private static List<JpqlTableJoin> getJoins(AttributeMapping mapping)
  {
    // a join without a joined entity only names the base entity of a column
    return mapping.getJoins().stream().filter(join -> join.getJoinedEntity() != null).toList();
  }

  /**
   * @return the entity of the values of a mapping without joins
   */
  private JpaEntityReferences getMappedEntity(AttributeMapping mapping)
  {
    // without joins the base entity of the first join names the entity of the column; with no join
    // at all it is the base entity of the query
    return mapping.getJoins().isEmpty() ? getBaseSelection().getBaseEntity() : mapping.getJoins().get(0).getBaseEntity();
  }

  /**
   * @return the java type of the attribute at the given path of the entity, String if it cannot be told
   */
  private Class<?> getJavaType(Class<?> entityClass, String path)
  {
    try
    {
      Metamodel metamodel = getEntityManager().getMetamodel();
      Class<?> javaType = entityClass;
      // a dotted path walks through the types, e.g. "a.b" takes the type of b within the type of a
      for ( String attributeName : path.split("\\.") )
      {
        javaType = metamodel.managedType(javaType).getAttribute(attributeName).getJavaType();
      }
      return javaType;
    }
    catch (IllegalArgumentException ex)
    {
      // an unknown path falls back to String, so the value is compared as text
      return String.class;
    }
  }

  /**
   * @return the value of the filter expression in the given java type
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object toParameterValue(AttributeExpressionLeaf leaf, Class<?> javaType)
  {
    try
    {
      boolean isDateTime = Type.DATE_TIME.equals(leaf.getType());
      if (javaType == null || String.class.equals(javaType))
      {
        // meta timestamps in the name-value table are epoch milliseconds as text, so the date is
        // converted to the same text, e.g. 1970-01-01T00:00:01Z becomes "1000"
        boolean isEpochMillis = isDateTime && META_SCHEMA.equals(leaf.getSchemaAttribute().getResourceUri());
        return isEpochMillis ? leaf.getDateTime().map(instant -> String.valueOf(instant.toEpochMilli())).orElse(null)
          : leaf.getValue();
      }
      if (Boolean.class.equals(javaType) || boolean.class.equals(javaType))
      {
        // a value that is not a boolean binds null
        return leaf.getBooleanValue().orElse(null);
      }
      if (Long.class.equals(javaType) || long.class.equals(javaType))
      {
        // a dateTime compared with a long column is compared in epoch milliseconds
        return isDateTime ? leaf.getDateTime().map(Instant::toEpochMilli).orElse(null)
          : leaf.getNumberValue().map(BigDecimal::longValue).orElse(null);
      }
      if (Integer.class.equals(javaType) || int.class.equals(javaType))
      {
        return leaf.getNumberValue().map(BigDecimal::intValue).orElse(null);
      }
      if (Double.class.equals(javaType) || double.class.equals(javaType))
      {
        return leaf.getNumberValue().map(BigDecimal::doubleValue).orElse(null);
      }
      if (Instant.class.equals(javaType))
      {
        return leaf.getDateTime().orElse(null);
      }
      if (javaType.isEnum())
      {
        // the value must be the exact name of an enum constant; any other name throws and becomes
        // a bad request
        return Enum.valueOf((Class<? extends Enum>)javaType, leaf.getValue());
      }
      return leaf.getValue();
    }
    catch (RuntimeException ex)
    {
      // any conversion failure becomes a SCIM error of type invalidFilter rather than a server
      // error
      throw new BadRequestException(String.format("Invalid value in filter expression '%s'", leaf), "invalidFilter");
    }
  }
}
