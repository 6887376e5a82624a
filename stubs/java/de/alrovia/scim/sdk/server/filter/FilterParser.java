/*
 * Stand-in for the filter parsing of the SCIM SDK, written for the request handling of the server: reads filter
 * expressions and attribute paths of RFC 7644 section 3.4.2.2 and 3.5.2.
 */
package de.alrovia.scim.sdk.server.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/**
 * a recursive descent parser for filter expressions. A value path like {@code emails[type eq "work"]} within a
 * filter is read as the expression in its brackets with the sub-attributes of the multivalued attribute.
 */
public class FilterParser
{

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final ResourceType resourceType;

  private final List<String> tokens;

  private final String text;

  private int position;

  private FilterParser(ResourceType resourceType, String text)
  {
    this.resourceType = resourceType;
    this.text = text;
    this.tokens = tokenize(text);
  }

  /**
   * parses a filter expression
   *
   * @throws BadRequestException with scimType "invalidFilter" if the filter is malformed or names an unknown
   *           attribute
   */
  public static FilterNode parseFilter(ResourceType resourceType, String filter)
  {
    return parseValueFilter(resourceType, null, filter);
  }

  /**
   * parses the filter within the brackets of a value path whose attributes are sub-attributes of the given attribute,
   * or a whole filter if the attribute is null
   */
  static FilterNode parseValueFilter(ResourceType resourceType, SchemaAttribute parentAttribute, String filter)
  {
    FilterParser parser = new FilterParser(resourceType, filter);
    FilterNode filterNode = parser.parseOr(parentAttribute);
    if (parser.position < parser.tokens.size())
    {
      throw parser.error("unexpected '" + parser.tokens.get(parser.position) + "'");
    }
    return filterNode;
  }

  private BadRequestException error(String detail)
  {
    return new BadRequestException(String.format("Invalid filter '%s': %s", text, detail), "invalidFilter");
  }

  /**
   * splits the text into brackets, quoted strings and words
   */
  private List<String> tokenize(String filter)
  {
    List<String> result = new ArrayList<>();
    int i = 0;
    while (i < filter.length())
    {
      char c = filter.charAt(i);
      if (Character.isWhitespace(c))
      {
        i++;
      }
      else if (c == '(' || c == ')' || c == '[' || c == ']')
      {
        result.add(String.valueOf(c));
        i++;
      }
      else if (c == '"')
      {
        int end = i + 1;
        while (end < filter.length() && filter.charAt(end) != '"')
        {
          end += filter.charAt(end) == '\\' ? 2 : 1;
        }
        if (end >= filter.length())
        {
          throw error("unterminated string");
        }
        result.add(filter.substring(i, end + 1));
        i = end + 1;
      }
      else
      {
        int end = i;
        while (end < filter.length() && !Character.isWhitespace(filter.charAt(end))
               && "()[]\"".indexOf(filter.charAt(end)) < 0)
        {
          end++;
        }
        result.add(filter.substring(i, end));
        i = end;
      }
    }
    return result;
  }

  private String peek()
  {
    return position < tokens.size() ? tokens.get(position) : null;
  }

  private String next()
  {
    if (position >= tokens.size())
    {
      throw error("unexpected end");
    }
    return tokens.get(position++);
  }

  private boolean nextIsKeyword(String keyword)
  {
    return keyword.equalsIgnoreCase(peek());
  }

  private void expect(String token)
  {
    String actual = next();
    if (!token.equals(actual))
    {
      throw error(String.format("expected '%s' but got '%s'", token, actual));
    }
  }

  private FilterNode parseOr(SchemaAttribute parentAttribute)
  {
    FilterNode left = parseAnd(parentAttribute);
    while (nextIsKeyword("or"))
    {
      position++;
      left = new OrExpressionNode(left, parseAnd(parentAttribute));
    }
    return left;
  }

  private FilterNode parseAnd(SchemaAttribute parentAttribute)
  {
    FilterNode left = parseNot(parentAttribute);
    while (nextIsKeyword("and"))
    {
      position++;
      left = new AndExpressionNode(left, parseNot(parentAttribute));
    }
    return left;
  }

  private FilterNode parseNot(SchemaAttribute parentAttribute)
  {
    if (nextIsKeyword("not"))
    {
      position++;
      expect("(");
      FilterNode filterNode = parseOr(parentAttribute);
      expect(")");
      return new NotExpressionNode(filterNode);
    }
    return parsePrimary(parentAttribute);
  }

  private FilterNode parsePrimary(SchemaAttribute parentAttribute)
  {
    if ("(".equals(peek()))
    {
      position++;
      FilterNode filterNode = parseOr(parentAttribute);
      expect(")");
      return filterNode;
    }
    String attributeName = next();
    SchemaAttribute schemaAttribute = resolveAttribute(parentAttribute, attributeName);
    if ("[".equals(peek()))
    {
      if (parentAttribute != null || !schemaAttribute.isComplexAttribute())
      {
        throw error("a value path is only allowed on a complex attribute");
      }
      position++;
      FilterNode filterNode = parseOr(schemaAttribute);
      expect("]");
      return filterNode;
    }
    if (schemaAttribute.isComplexAttribute())
    {
      // a complex attribute is compared by its value
      SchemaAttribute valueAttribute = schemaAttribute.getSubAttribute("value");
      if (valueAttribute == null)
      {
        throw error(String.format("the complex attribute '%s' cannot be compared", attributeName));
      }
      schemaAttribute = valueAttribute;
    }
    Comparator comparator = Comparator.getByValue(next())
                                      .orElseThrow(() -> error("unknown operator '" + tokens.get(position - 1) + "'"));
    if (Comparator.PR.equals(comparator))
    {
      return new AttributeExpressionLeaf(schemaAttribute, comparator, null);
    }
    return new AttributeExpressionLeaf(schemaAttribute, comparator, parseValue(next()));
  }

  private SchemaAttribute resolveAttribute(SchemaAttribute parentAttribute, String attributeName)
  {
    SchemaAttribute schemaAttribute;
    if (parentAttribute == null)
    {
      schemaAttribute = resourceType.getSchemaAttribute(attributeName).orElse(null);
    }
    else
    {
      schemaAttribute = parentAttribute.getSubAttribute(attributeName);
    }
    if (schemaAttribute == null)
    {
      throw error(String.format("unknown attribute '%s'", attributeName));
    }
    return schemaAttribute;
  }

  /**
   * reads a value: a json string, a number, true, false or null
   */
  private JsonNode parseValue(String token)
  {
    String value = token.startsWith("\"") ? token : token.toLowerCase(Locale.ROOT);
    try
    {
      return OBJECT_MAPPER.readTree(value);
    }
    catch (JsonProcessingException ex)
    {
      throw error(String.format("invalid value %s", token));
    }
  }
}
