/*
 * Stand-in for the in-memory filtering of the SCIM SDK, written for the request handling of the server: evaluates
 * parsed filters against json resources for resource types with automatic filtering and for the filters of patch
 * paths.
 */
package de.alrovia.scim.sdk.server.filter;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.TimeUtils;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;


/**
 * evaluates filter expressions against json documents
 */
public final class FilterResourceResolver
{

  private FilterResourceResolver()
  {}

  /**
   * @return true if the resource matches the filter
   */
  public static boolean isResourceMatching(ResourceType resourceType, JsonNode resource, FilterNode filterNode)
  {
    return isMatching(filterNode, leaf -> getAttributeValues(resourceType, resource, leaf.getSchemaAttribute()));
  }

  /**
   * @param element an element of a multivalued attribute
   * @param filterNode the filter of a value path whose attributes are sub-attributes of the multivalued attribute, or
   *          the multivalued simple attribute itself
   * @return true if the element matches the filter
   */
  public static boolean isElementMatching(JsonNode element, FilterNode filterNode)
  {
    return isMatching(filterNode, leaf -> {
      SchemaAttribute schemaAttribute = leaf.getSchemaAttribute();
      List<JsonNode> values = new ArrayList<>();
      if (schemaAttribute.getParent() == null || !element.isObject())
      {
        values.add(element);
      }
      else
      {
        addValues(values, element.get(schemaAttribute.getName()));
      }
      return values;
    });
  }

  /**
   * evaluates the logical operators of the filter; each comparison is made against the values that valuesOf gives
   * for it
   */
  private static boolean isMatching(FilterNode filterNode, Function<AttributeExpressionLeaf, List<JsonNode>> valuesOf)
  {
    if (filterNode instanceof AndExpressionNode andNode)
    {
      return isMatching(andNode.getLeftNode(), valuesOf) && isMatching(andNode.getRightNode(), valuesOf);
    }
    if (filterNode instanceof OrExpressionNode orNode)
    {
      return isMatching(orNode.getLeftNode(), valuesOf) || isMatching(orNode.getRightNode(), valuesOf);
    }
    if (filterNode instanceof NotExpressionNode notNode)
    {
      return !isMatching(notNode.getRightNode(), valuesOf);
    }
    AttributeExpressionLeaf leaf = (AttributeExpressionLeaf)filterNode;
    return isMatchingAny(leaf, valuesOf.apply(leaf));
  }

  /**
   * @return the values of the attribute in the resource; the elements of an array are single values
   */
  private static List<JsonNode> getAttributeValues(ResourceType resourceType,
                                                   JsonNode resource,
                                                   SchemaAttribute schemaAttribute)
  {
    JsonNode container = resource;
    Schema schema = schemaAttribute.getSchema();
    if (resourceType != null && resourceType.getAllSchemaExtensions().contains(schema))
    {
      container = resource.path(schema.getNonNullId());
    }
    List<JsonNode> values = new ArrayList<>();
    SchemaAttribute parent = schemaAttribute.getParent();
    if (parent == null)
    {
      addValues(values, container.get(schemaAttribute.getName()));
      return values;
    }
    JsonNode parentNode = container.get(parent.getName());
    if (parentNode != null && parentNode.isArray())
    {
      parentNode.forEach(element -> addValues(values, element.get(schemaAttribute.getName())));
    }
    else if (parentNode != null)
    {
      addValues(values, parentNode.get(schemaAttribute.getName()));
    }
    return values;
  }

  private static void addValues(List<JsonNode> values, JsonNode node)
  {
    if (node == null || node.isNull())
    {
      return;
    }
    if (node.isArray())
    {
      node.forEach(values::add);
    }
    else
    {
      values.add(node);
    }
  }

  /**
   * "ne" matches if no value is equal; the other operators match if one value matches
   */
  private static boolean isMatchingAny(AttributeExpressionLeaf leaf, List<JsonNode> values)
  {
    if (Comparator.NE.equals(leaf.getComparator()))
    {
      return values.stream().noneMatch(value -> compare(leaf, value, Comparator.EQ));
    }
    if (Comparator.EQ.equals(leaf.getComparator()) && leaf.getValue() == null)
    {
      return values.isEmpty();
    }
    return values.stream().anyMatch(value -> compare(leaf, value, leaf.getComparator()));
  }

  /**
   * compares a single value with the value of the expression by the type of the attribute
   */
  private static boolean compare(AttributeExpressionLeaf leaf, JsonNode value, Comparator comparator)
  {
    if (Comparator.PR.equals(comparator))
    {
      return !(value.isTextual() && value.asText().isEmpty()) && !(value.isContainerNode() && value.isEmpty());
    }
    if (leaf.getValue() == null)
    {
      return false;
    }
    SchemaAttribute schemaAttribute = leaf.getSchemaAttribute();
    int comparison;
    switch (schemaAttribute.getType())
    {
      case BOOLEAN:
        return Comparator.EQ.equals(comparator) && leaf.getBooleanValue().orElse(false) == value.asBoolean();
      case INTEGER:
      case DECIMAL:
        comparison = toNumber(value).compareTo(leaf.getNumberValue().orElseThrow());
        break;
      case DATE_TIME:
        comparison = TimeUtils.parseDateTime(value.asText()).compareTo(leaf.getDateTime().orElseThrow());
        break;
      default:
        String actual = value.asText();
        String expected = leaf.getValue();
        if (!schemaAttribute.isCaseExact())
        {
          actual = actual.toLowerCase(Locale.ROOT);
          expected = expected.toLowerCase(Locale.ROOT);
        }
        switch (comparator)
        {
          case CO:
            return actual.contains(expected);
          case SW:
            return actual.startsWith(expected);
          case EW:
            return actual.endsWith(expected);
          default:
            comparison = actual.compareTo(expected);
        }
    }
    return switch (comparator)
    {
      case EQ -> comparison == 0;
      case GT -> comparison > 0;
      case GE -> comparison >= 0;
      case LT -> comparison < 0;
      case LE -> comparison <= 0;
      default -> false;
    };
  }

  private static BigDecimal toNumber(JsonNode value)
  {
    return value.isNumber() ? value.decimalValue() : new BigDecimal(value.asText());
  }

  /**
   * @return the value a resource is sorted by: the primary or else the first value of the attribute, or null
   */
  public static JsonNode getSortValue(ResourceType resourceType, JsonNode resource, SchemaAttribute sortBy)
  {
    SchemaAttribute parent = sortBy.getParent();
    if (parent != null && parent.isMultiValued())
    {
      for ( JsonNode element : getAttributeValues(resourceType, resource, parent) )
      {
        if (element.path("primary").asBoolean(false) && element.hasNonNull(sortBy.getName()))
        {
          return element.get(sortBy.getName());
        }
      }
    }
    return getAttributeValues(resourceType, resource, sortBy).stream().findFirst().orElse(null);
  }

  /**
   * compares two sort values by the type of the attribute; a missing value comes last
   */
  public static int compareSortValues(SchemaAttribute sortBy, JsonNode first, JsonNode second)
  {
    if (first == null || second == null)
    {
      return first == null ? (second == null ? 0 : 1) : -1;
    }
    return switch (sortBy.getType())
    {
      case INTEGER, DECIMAL -> toNumber(first).compareTo(toNumber(second));
      case DATE_TIME -> TimeUtils.parseDateTime(first.asText()).compareTo(TimeUtils.parseDateTime(second.asText()));
      case BOOLEAN -> Boolean.compare(first.asBoolean(), second.asBoolean());
      default -> sortBy.isCaseExact() ? first.asText().compareTo(second.asText())
        : first.asText().compareToIgnoreCase(second.asText());
    };
  }
}
