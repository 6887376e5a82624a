/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers: a Jackson object
 * node with typed getters and setters for the attributes of a SCIM document.
 */
package de.alrovia.scim.sdk.common.resources.base;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.common.utils.TimeUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;


/**
 * a json object node of a SCIM document. A null value given to a setter removes the attribute. Complex attributes
 * that are read with a type are converted in place, so that changes on the returned objects stay in this node.
 */
public class ScimObjectNode extends ObjectNode
{

  public ScimObjectNode()
  {
    super(JsonNodeFactory.instance);
  }

  /**
   * copies the fields of the given node into this node
   */
  public ScimObjectNode(JsonNode jsonNode)
  {
    this();
    if (jsonNode != null)
    {
      jsonNode.properties().forEach(field -> set(field.getKey(), field.getValue()));
    }
  }

  /**
   * @return the attribute if it is present and not a json null
   */
  protected Optional<JsonNode> getNonNullAttribute(String attributeName)
  {
    JsonNode jsonNode = get(attributeName);
    if (jsonNode == null || jsonNode.isNull() || jsonNode.isMissingNode())
    {
      return Optional.empty();
    }
    return Optional.of(jsonNode);
  }

  public Optional<String> getStringAttribute(String attributeName)
  {
    return getNonNullAttribute(attributeName).map(JsonNode::asText);
  }

  public Optional<Boolean> getBooleanAttribute(String attributeName)
  {
    return getNonNullAttribute(attributeName).map(node -> node.isBoolean() ? node.booleanValue()
      : Boolean.parseBoolean(node.asText()));
  }

  public Optional<Integer> getIntegerAttribute(String attributeName)
  {
    return getNonNullAttribute(attributeName).map(node -> node.isNumber() ? node.intValue()
      : Integer.parseInt(node.asText()));
  }

  public Optional<Long> getLongAttribute(String attributeName)
  {
    return getNonNullAttribute(attributeName).map(node -> node.isNumber() ? node.longValue()
      : Long.parseLong(node.asText()));
  }

  /**
   * @return the value of the attribute "required" of a node that describes a definition
   * @throws java.util.NoSuchElementException if the node has no such attribute
   */
  public boolean isRequired()
  {
    return getBooleanAttribute("required").orElseThrow();
  }

  public Optional<Double> getDoubleAttribute(String attributeName)
  {
    return getNonNullAttribute(attributeName).map(node -> node.isNumber() ? node.doubleValue()
      : Double.parseDouble(node.asText()));
  }

  public Optional<Instant> getDateTimeAttribute(String attributeName)
  {
    return getStringAttribute(attributeName).map(TimeUtils::parseDateTime);
  }

  /**
   * reads a binary attribute that is held as base64 text
   */
  public Optional<byte[]> getBinaryAttribute(String attributeName)
  {
    return getNonNullAttribute(attributeName).map(node -> node.isBinary() ? ((BinaryNode)node).binaryValue()
      : Base64.getDecoder().decode(node.asText()));
  }

  /**
   * reads a complex attribute as the given type. The attribute is replaced by the returned object, so changes on it
   * are changes of this node.
   */
  public <T extends ObjectNode> Optional<T> getObjectAttribute(String attributeName, Class<T> type)
  {
    Optional<JsonNode> jsonNode = getNonNullAttribute(attributeName);
    if (jsonNode.isEmpty() || !jsonNode.get().isObject())
    {
      return Optional.empty();
    }
    if (type.isInstance(jsonNode.get()))
    {
      return Optional.of(type.cast(jsonNode.get()));
    }
    T typedNode = JsonHelper.copyResourceToObject(jsonNode.get(), type);
    set(attributeName, typedNode);
    return Optional.of(typedNode);
  }

  /**
   * reads a multivalued complex attribute with elements of the given type. The elements of the array are replaced by
   * the returned objects.
   */
  public <T extends ObjectNode> List<T> getArrayAttribute(String attributeName, Class<T> type)
  {
    Optional<JsonNode> jsonNode = getNonNullAttribute(attributeName);
    if (jsonNode.isEmpty() || !jsonNode.get().isArray())
    {
      return Collections.emptyList();
    }
    ArrayNode arrayNode = (ArrayNode)jsonNode.get();
    List<T> elements = new ArrayList<>();
    for ( int i = 0 ; i < arrayNode.size() ; i++ )
    {
      JsonNode element = arrayNode.get(i);
      if (type.isInstance(element))
      {
        elements.add(type.cast(element));
      }
      else
      {
        T typedNode = JsonHelper.copyResourceToObject(element, type);
        arrayNode.set(i, typedNode);
        elements.add(typedNode);
      }
    }
    return elements;
  }

  /**
   * reads a multivalued simple attribute as strings. A single value is read as a list with one element.
   */
  public List<String> getSimpleArrayAttribute(String attributeName)
  {
    Optional<JsonNode> jsonNode = getNonNullAttribute(attributeName);
    if (jsonNode.isEmpty())
    {
      return Collections.emptyList();
    }
    List<String> values = new ArrayList<>();
    if (jsonNode.get().isArray())
    {
      jsonNode.get().forEach(node -> values.add(node.asText()));
    }
    else
    {
      values.add(jsonNode.get().asText());
    }
    return values;
  }

  /**
   * sets the given node or removes the attribute if the node is null
   */
  protected void setOrRemove(String attributeName, JsonNode jsonNode)
  {
    if (jsonNode == null)
    {
      remove(attributeName);
    }
    else
    {
      set(attributeName, jsonNode);
    }
  }

  public void setAttribute(String attributeName, String value)
  {
    setOrRemove(attributeName, value == null ? null : new TextNode(value));
  }

  public void setAttribute(String attributeName, Boolean value)
  {
    setOrRemove(attributeName, value == null ? null : BooleanNode.valueOf(value));
  }

  public void setAttribute(String attributeName, Integer value)
  {
    setOrRemove(attributeName, value == null ? null : new IntNode(value));
  }

  public void setAttribute(String attributeName, Long value)
  {
    setOrRemove(attributeName, value == null ? null : new LongNode(value));
  }

  public void setAttribute(String attributeName, Double value)
  {
    setOrRemove(attributeName, value == null ? null : new DoubleNode(value));
  }

  /**
   * writes the instant as an xsd:dateTime text
   */
  public void setAttribute(String attributeName, Instant value)
  {
    setOrRemove(attributeName, value == null ? null : new TextNode(value.toString()));
  }

  /**
   * writes the local date time of the system's time zone as an xsd:dateTime text
   */
  public void setAttribute(String attributeName, LocalDateTime value)
  {
    setAttribute(attributeName, value == null ? null : value.atZone(ZoneId.systemDefault()).toInstant());
  }

  /**
   * writes the bytes as base64 text
   */
  public void setAttribute(String attributeName, byte[] value)
  {
    setOrRemove(attributeName, value == null ? null : new TextNode(Base64.getEncoder().encodeToString(value)));
  }

  public void setAttribute(String attributeName, ObjectNode value)
  {
    setOrRemove(attributeName, value);
  }

  /**
   * sets a multivalued complex attribute. A null or empty list removes the attribute.
   */
  public void setAttribute(String attributeName, List<? extends JsonNode> values)
  {
    if (values == null || values.isEmpty())
    {
      remove(attributeName);
      return;
    }
    ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
    values.forEach(arrayNode::add);
    set(attributeName, arrayNode);
  }

  /**
   * sets a multivalued simple attribute of strings. A null or empty list removes the attribute.
   */
  public void setAttributeList(String attributeName, List<String> values)
  {
    setAttribute(attributeName, values == null ? null : values.stream().map(TextNode::valueOf).toList());
  }
}
