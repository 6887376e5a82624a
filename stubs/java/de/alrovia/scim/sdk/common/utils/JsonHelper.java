/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;


/**
 * reads json documents from the classpath and from text and copies them into the SCIM node types
 */
public final class JsonHelper
{

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private JsonHelper()
  {}

  /**
   * reads a json document from the classpath
   *
   * @param classPathLocation the absolute location on the classpath
   * @return the read document
   */
  public static JsonNode loadJsonDocument(String classPathLocation)
  {
    try (InputStream inputStream = JsonHelper.class.getResourceAsStream(classPathLocation))
    {
      if (inputStream == null)
      {
        throw new IllegalStateException(String.format("Classpath resource '%s' does not exist", classPathLocation));
      }
      return OBJECT_MAPPER.readTree(inputStream);
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * reads a json document from the classpath into the given type
   */
  public static <T extends ObjectNode> T loadJsonDocument(String classPathLocation, Class<T> type)
  {
    return copyResourceToObject(loadJsonDocument(classPathLocation), type);
  }

  /**
   * parses a json text
   *
   * @throws BadRequestException if the text is no valid json
   */
  public static JsonNode readJsonDocument(String jsonDocument)
  {
    if (jsonDocument == null || jsonDocument.isBlank())
    {
      return null;
    }
    try
    {
      return OBJECT_MAPPER.readTree(jsonDocument);
    }
    catch (JsonProcessingException ex)
    {
      throw new BadRequestException("The document is no valid json: " + ex.getOriginalMessage(), ex, "invalidSyntax");
    }
  }

  /**
   * parses a json text into the given type
   */
  public static <T extends ObjectNode> T readJsonDocument(String jsonDocument, Class<T> type)
  {
    JsonNode jsonNode = readJsonDocument(jsonDocument);
    return jsonNode == null ? null : copyResourceToObject(jsonNode, type);
  }

  /**
   * copies the fields of a json object into a new instance of the given type. A type with a constructor that takes a
   * {@link JsonNode} is built with it, any other type with its constructor without arguments.
   *
   * @param jsonNode the json object to copy
   * @param type the type to create
   * @return the new instance or null if the node is null
   */
  public static <T extends ObjectNode> T copyResourceToObject(JsonNode jsonNode, Class<T> type)
  {
    if (jsonNode == null)
    {
      return null;
    }
    if (!jsonNode.isObject())
    {
      throw new BadRequestException(String.format("Expected a json object but got: %s", jsonNode), null,
                                    "invalidSyntax");
    }
    if (type == ObjectNode.class)
    {
      return type.cast(jsonNode.deepCopy());
    }
    try
    {
      Constructor<T> jsonNodeConstructor = type.getConstructor(JsonNode.class);
      return jsonNodeConstructor.newInstance(jsonNode);
    }
    catch (NoSuchMethodException ex)
    {
      T instance = newInstance(type);
      jsonNode.properties().forEach(field -> instance.set(field.getKey(), field.getValue()));
      return instance;
    }
    catch (InstantiationException | IllegalAccessException ex)
    {
      throw new IllegalStateException(ex);
    }
    catch (InvocationTargetException ex)
    {
      throw ex.getCause() instanceof RuntimeException runtimeException ? runtimeException
        : new IllegalStateException(ex.getCause());
    }
  }

  /**
   * creates an instance with the constructor without arguments, which may be declared in a nested class
   */
  private static <T> T newInstance(Class<T> type)
  {
    try
    {
      Constructor<T> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException ex)
    {
      throw new IllegalStateException(String.format("Cannot create an instance of '%s'", type.getName()), ex);
    }
  }
}
