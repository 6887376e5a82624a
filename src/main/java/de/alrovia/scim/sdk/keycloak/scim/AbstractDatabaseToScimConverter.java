package de.alrovia.scim.sdk.keycloak.scim;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.resources.base.ScimBooleanNode;
import de.alrovia.scim.sdk.common.resources.base.ScimDoubleNode;
import de.alrovia.scim.sdk.common.resources.base.ScimIntNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.resources.base.ScimTextNode;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.server.endpoints.Context;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * this class serves for the conversion of the database-entities into their scim-model-objects
 */
public abstract class AbstractDatabaseToScimConverter<R extends ScimObjectNode, D> implements AttributeHelper
{

  /**
   * Pattern to match an attribute name with an optional array index notation like [0], [1], etc.
   */
  public static final Pattern ATTRIBUTE_INDEX_PATTERN = Pattern.compile("^(.*?)(\\[(\\d+)])?$");

  /**
   * the custom register containing the representations of custom-attributes
   */
  protected final ResourceTypeWithCustomMappings customAttributeRegister;

  /**
   * the main schema of the resource
   */
  private final Schema mainSchema;

  /**
   * the schema extensions
   */
  private final List<Schema> extensions;

  /**
   * the attribute filter of the request
   */
  private final List<SchemaAttribute> attributes;

  /**
   * the excluded attributes filter of the request
   */
  private final List<SchemaAttribute> excludedAttributes;

  /**
   * the context used to build resource reference urls
   */
  private final Context context;

  /**
   * R is the scim resource that is built, and D is the database object it is built from.
   */
  public AbstractDatabaseToScimConverter(ResourceTypeWithCustomMappings customAttributeRegister,
                                         List<SchemaAttribute> attributes,
                                         List<SchemaAttribute> excludedAttributes,
                                         Context context)
  {
    this.customAttributeRegister = customAttributeRegister;
    this.mainSchema = customAttributeRegister.getResourceType().getMainSchema();
    this.extensions = customAttributeRegister.getResourceType().getAllSchemaExtensions();
    this.attributes = attributes;
    this.excludedAttributes = excludedAttributes;
    this.context = context;
  }

  /**
   * will convert the database-model-object into a scim-model object.
   * 
   * @return the scim-model object
   */
  public abstract R toScimModel(D databaseObject);

  /**
   * adds the attribute to the given scim-resource-node
   */
  public void addAttribute(R resource, String key, List<String> values)
  {
    // Keys that are not in the custom mapping register are skipped without any error.
    Optional<Pair<SchemaAttribute, Integer>> optionalAttributeIntegerPair = getSchemaAttributeWithIndex(key);
    if (optionalAttributeIntegerPair.isEmpty())
    {
      return;
    }
    Pair<SchemaAttribute, Integer> attributeWithIndex = optionalAttributeIntegerPair.get();
    SchemaAttribute schemaAttribute = attributeWithIndex.getLeft();
    Schema schema = schemaAttribute.getSchema();
    final ObjectNode resourceNode;
    // Schemas are compared by reference. Extension attributes go into an object stored under the
    // extension schema id, which is created on first use.
    if (schema != mainSchema)
    {
      resourceNode = Optional.ofNullable((ObjectNode)resource.get(schema.getNonNullId())).orElseGet(() -> {
        ObjectNode extensionNode = new ObjectNode(JsonNodeFactory.instance);
        resource.set(schema.getNonNullId(), extensionNode);
        return extensionNode;
      });
    }
    else
    {
      resourceNode = resource;
    }

    if (!includeAttribute(schemaAttribute, attributes, excludedAttributes))
    {
      return;
    }

    // An index in the key marks the parent as a multivalued complex attribute. It does not refer
    // to the attribute itself.
    Integer arrayIndex = attributeWithIndex.getRight();
    boolean isMultivalued = arrayIndex != null;
    boolean isComplexType = schemaAttribute.getParent() != null;

    // Key "addresses[1]" mapped to sub-attribute "street" turns "addresses" into [{}, {"street":
    // ...}].
    if (isMultivalued && isComplexType)
    {
      String parentAttributeName = schemaAttribute.getParent().getName();
      ArrayNode multiComplexNode = Optional.ofNullable((ArrayNode)resourceNode.get(parentAttributeName))
                                           .orElseGet(() -> {
                                             ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
                                             resourceNode.set(parentAttributeName, arrayNode);
                                             return arrayNode;
                                           });
      extendArrayNodeToIndex(arrayIndex, multiComplexNode);
      ObjectNode objectNode = (ObjectNode)multiComplexNode.get(arrayIndex);
      addAttributesToNode(objectNode, values, schemaAttribute);
    }
    else if (isComplexType)
    {
      String parentAttributeName = schemaAttribute.getParent().getName();
      ObjectNode complexNode = Optional.ofNullable((ObjectNode)resourceNode.get(parentAttributeName)).orElseGet(() -> {
        ObjectNode newComplexNode = new ObjectNode(JsonNodeFactory.instance);
        resourceNode.set(parentAttributeName, newComplexNode);
        return newComplexNode;
      });
      addAttributesToNode(complexNode, values, schemaAttribute);
    }
    else
    {
      addAttributesToNode(resourceNode, values, schemaAttribute);
    }
  }

  /**
   * translates the entire attribute with all multiValues or a single value to the scim-node and adds it to the given
   * scim-objectNode
   */
  private void addAttributesToNode(ObjectNode objectNode, List<String> values, SchemaAttribute schemaAttribute)
  {
    // A multivalued attribute is replaced by the whole list. A single-valued one takes only the
    // first value, ignores the rest, and an empty list throws IndexOutOfBoundsException.
    if (schemaAttribute.isMultiValued())
    {
      ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
      values.forEach(value -> arrayNode.add(translateSimpleValueType(value, schemaAttribute)));
      objectNode.set(schemaAttribute.getName(), arrayNode);
    }
    else
    {
      objectNode.set(schemaAttribute.getName(), translateSimpleValueType(values.get(0), schemaAttribute));
    }
  }

  /**
   * extends the given array node with empty object nodes up to the given index so that missing lower indices are
   * filled
   */
  protected void extendArrayNodeToIndex(Integer arrayIndex, ArrayNode multiComplexNode)
  {
    // Size 1 and index 3 adds three empty objects at indices 1 to 3. An array that is already long
    // enough is left unchanged.
    if (multiComplexNode.size() <= arrayIndex)
    {
      for (int i = multiComplexNode.size(); i <= arrayIndex; i++)
      {
        multiComplexNode.add(new ObjectNode(JsonNodeFactory.instance));
      }
    }
  }

  /**
   * the indexes of removed elements of multivalued complex attributes are left as empty elements, which are dropped
   */
  protected static void removeEmptyElements(JsonNode node)
  {
    node.forEach(child -> {
      if (child.isObject())
      {
        removeEmptyElements(child);
      }
      for ( Iterator<JsonNode> elements = child.isArray() ? child.elements() : Collections.emptyIterator() ;
            elements.hasNext() ; )
      {
        JsonNode element = elements.next();
        if (element.isObject() && element.isEmpty())
        {
          elements.remove();
        }
      }
    });
  }

  /**
   * will convert a given string to the single value that belongs to the given scheamAttribute
   */
  private JsonNode translateSimpleValueType(String value, SchemaAttribute schemaAttribute)
  {
    // parseBoolean yields false for anything other than "true" in any case. Non-numeric INTEGER or
    // DECIMAL values throw NumberFormatException. Every other type is kept as text.
    switch (schemaAttribute.getType())
    {
      case BOOLEAN:
        return new ScimBooleanNode(schemaAttribute, Boolean.parseBoolean(value));
      case INTEGER:
        return new ScimIntNode(schemaAttribute, Integer.parseInt(value));
      case DECIMAL:
        return new ScimDoubleNode(schemaAttribute, Double.parseDouble(value));
      default:
        return new ScimTextNode(schemaAttribute, value);
    }
  }

  /**
   * will get the {@link SchemaAttribute} from the custom mapping register by the name of the attribute together with
   * an optional array index
   *
   * @param key the key with optional array index, like "ports[0]"
   * @return Optional containing Pair of SchemaAttribute and index if present, empty otherwise
   */
  private Optional<Pair<SchemaAttribute, Integer>> getSchemaAttributeWithIndex(String key)
  {
    // "ports[0]" gives name "ports" and index "0", and "ports" gives a null index. The lazy name
    // group keeps "[0]" out of the name. "ports[x]" stays whole as the name.
    Matcher matcher = ATTRIBUTE_INDEX_PATTERN.matcher(key);

    if (matcher.matches())
    {
      String keyWithoutIndex = matcher.group(1);
      SchemaAttribute attribute = customAttributeRegister.getCustomMappingRegister().get(keyWithoutIndex);
      if (attribute == null)
      {
        return Optional.empty();
      }
      else
      {
        String thirdGroup = matcher.group(3);
        // Only digits are captured, so an index is never negative. An index beyond int range, such
        // as "ports[99999999999]", throws NumberFormatException.
        Integer index = thirdGroup == null ? null : Integer.parseInt(matcher.group(3));
        return Optional.of(Pair.of(attribute, index));
      }
    }

    return Optional.empty();
  }

  /**
   * will get the {@link SchemaAttribute} by the name of the attribute.
   * 
   * @param parentName the parent attribute name. This value can be null if the attribute is not a sub-attribute
   * @param childName the child attribute name or single attribute name, if parent name is null
   * @return an {@link Optional} containing the {@link SchemaAttribute} or an empty optional if the attribute could
   *         not be found
   */
  private Optional<SchemaAttribute> getSchemaAttribute(String parentName, String childName)
  {
    // Parent "name" and child "givenName" give "name.givenName", and a null parent gives
    // "givenName". Only the main schema is searched, never extensions.
    String scimNodeName = String.format("%s%s", Optional.ofNullable(parentName).map(s -> s + ".").orElse(""), childName);
    return Optional.ofNullable(getMainSchema().getSchemaAttribute(scimNodeName));
  }

  /**
   * will execute the given runnable if the given attribute exists in the main schema and was requested
   * 
   * @param attributeName the name of the attribute
   * @param runnable this runnable will be executed if the given attribute is included
   * @return true if the attribute exists in the main schema
   */
  protected boolean ifAttributeIncluded(String attributeName, Runnable runnable)
  {
    return ifAttributeIncluded(null, attributeName, runnable);
  }

  /**
   * will execute the given runnable if the given attribute exists in the main schema and was requested
   * 
   * @param parentName the name of the parent-attribute (null-able)
   * @param childName the name of the child-attribute or the name of the single attribute if parentName is null
   * @param runnable this runnable will be executed if the given attribute is included
   * @return true if the attribute exists in the main schema
   */
  protected boolean ifAttributeIncluded(String parentName, String childName, Runnable runnable)
  {
    // A mutable holder is needed because the lambda cannot assign a local variable. The result is
    // true for an existing attribute even when the filter excludes it, and a null runnable is
    // ignored.
    AtomicBoolean isPresent = new AtomicBoolean(false);
    getSchemaAttribute(parentName, childName).ifPresent(schemaAttribute -> {
      isPresent.set(true);
      if (includeAttribute(schemaAttribute, attributes, excludedAttributes))
      {
        Optional.ofNullable(runnable).ifPresent(Runnable::run);
      }
    });
    return isPresent.get();
  }

  /**
   * will provide the reference url to the given scim-resource
   */
  protected String getResourceReferenceUrl(String resourceId)
  {
    // Without a context no url can be built, and null is returned.
    return Optional.ofNullable(context).map(c -> c.getResourceReferenceUrl(resourceId)).orElse(null);
  }

  /**
   * will provide the reference url to a resourceType that is not the resourceType of the current parent resource
   */
  protected String getCrossResourceReferenceUrl(String resourceId, String resourceTypeName)
  {
    return Optional.ofNullable(context)
                   .flatMap(c -> c.getCrossResourceReferenceUrl(resourceId, resourceTypeName))
                   .orElse(null);
  }

  protected Schema getMainSchema()
  {
    return this.mainSchema;
  }

  protected List<Schema> getExtensions()
  {
    return this.extensions;
  }

  protected List<SchemaAttribute> getAttributes()
  {
    return this.attributes;
  }

  protected List<SchemaAttribute> getExcludedAttributes()
  {
    return this.excludedAttributes;
  }
}
