/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.schemas;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;


/**
 * a resource type (RFC 7643 section 6) together with its parsed schemas and the handler that serves it. The main
 * schema also holds the common attributes "id" and "externalId"; the attribute "meta" is held by a schema of its own
 * that is handed to the resource handler together with the extensions.
 */
public class ResourceType extends ResourceNode
{

  /**
   * the classpath location of the definitions of "id" and "externalId"
   */
  private static final String COMMON_ATTRIBUTES = "/de/alrovia/scim/sdk/common/schemas/common-attributes.json";

  private final Schema mainSchema;

  private final List<Schema> extensions;

  private final Schema metaSchema;

  /**
   * the handler that serves this resource type, null for a resource type that is only read
   */
  private final ResourceHandler<?> resourceHandler;

  /**
   * all attributes and sub-attributes of all schemas by their full resource name
   */
  private final Map<String, SchemaAttribute> attributeRegister = new LinkedHashMap<>();

  /**
   * @param resourceHandler the handler of the resource type or null
   * @param resourceTypeDocument the json definition of the resource type
   * @param mainSchema the main schema named by the definition
   * @param extensions the extension schemas named by the definition
   */
  public ResourceType(ResourceHandler<?> resourceHandler,
                      JsonNode resourceTypeDocument,
                      Schema mainSchema,
                      List<Schema> extensions)
  {
    super(resourceTypeDocument);
    this.resourceHandler = resourceHandler;
    this.mainSchema = mainSchema;
    this.extensions = new ArrayList<>(extensions);
    JsonNode commonAttributes = JsonHelper.loadJsonDocument(COMMON_ATTRIBUTES);
    commonAttributes.path(AttributeNames.RFC7643.ATTRIBUTES).forEach(mainSchema::addAttribute);
    this.metaSchema = new Schema(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/schemas/meta.json"));
    for ( Schema schema : getAllSchemas() )
    {
      if (schema == metaSchema)
      {
        continue;
      }
      schema.getAllAttributes()
            .stream()
            .sorted(Comparator.comparing(SchemaAttribute::getScimNodeName))
            .forEach(attribute -> attributeRegister.put(attribute.getFullResourceName(), attribute));
    }
  }

  /**
   * @return the name of the resource type, e.g. "User"
   */
  public String getName()
  {
    return getStringAttribute(AttributeNames.RFC7643.NAME).orElse(null);
  }

  public Optional<String> getDescription()
  {
    return getStringAttribute(AttributeNames.RFC7643.DESCRIPTION);
  }

  /**
   * @return the endpoint of the resource type, e.g. "/Users"
   */
  public String getEndpoint()
  {
    return getStringAttribute(AttributeNames.RFC7643.ENDPOINT).orElse(null);
  }

  /**
   * @return the id of the main schema
   */
  public String getSchema()
  {
    return getStringAttribute(AttributeNames.RFC7643.SCHEMA).orElse(null);
  }

  public Schema getMainSchema()
  {
    return mainSchema;
  }

  /**
   * @return the extension schemas named by the resource type
   */
  public List<Schema> getAllSchemaExtensions()
  {
    return Collections.unmodifiableList(extensions);
  }

  /**
   * @return the main schema, the extensions and the schema of the attribute "meta"
   */
  public List<Schema> getAllSchemas()
  {
    List<Schema> schemas = new ArrayList<>();
    schemas.add(mainSchema);
    schemas.addAll(extensions);
    schemas.add(metaSchema);
    return schemas;
  }

  /**
   * @return true if the extension with the given id must be present in each resource
   */
  public boolean isRequiredExtension(String extensionId)
  {
    for ( JsonNode extension : path(AttributeNames.RFC7643.SCHEMA_EXTENSIONS) )
    {
      if (extension.path(AttributeNames.RFC7643.SCHEMA).asText().equals(extensionId))
      {
        return extension.path(AttributeNames.RFC7643.REQUIRED).asBoolean(false);
      }
    }
    return false;
  }

  public ResourceHandler<?> getResourceHandlerImpl()
  {
    return resourceHandler;
  }

  /**
   * @return the features of this resource type that are no part of RFC 7643
   */
  public ResourceTypeFeatures getFeatures()
  {
    return new ResourceTypeFeatures(get(ResourceTypeFeatures.SCHEMA));
  }

  /**
   * @return all attributes and sub-attributes of the main schema and the extensions by their full resource name; the
   *         attributes of "meta" are kept by the server and are not registered
   */
  public Map<String, SchemaAttribute> getAttributeRegister()
  {
    return Collections.unmodifiableMap(attributeRegister);
  }

  /**
   * @return the multivalued complex attributes with their sub-attributes
   */
  public Map<SchemaAttribute, List<SchemaAttribute>> getMultivaluedComplexRegister()
  {
    Map<SchemaAttribute, List<SchemaAttribute>> register = new LinkedHashMap<>();
    attributeRegister.values()
                     .stream()
                     .filter(SchemaAttribute::isMultivaluedComplexAttribute)
                     .forEach(attribute -> register.put(attribute, attribute.getSubAttributes()));
    return register;
  }

  /**
   * @return the read-only attributes; a read-only complex attribute is listed without its sub-attributes
   */
  public List<SchemaAttribute> getReadOnlyAttributeRegister()
  {
    return attributeRegister.values()
                            .stream()
                            .filter(attribute -> Mutability.READ_ONLY.equals(attribute.getMutability()))
                            .filter(attribute -> attribute.getParent() == null
                                                 || !Mutability.READ_ONLY.equals(attribute.getParent()
                                                                                          .getMutability()))
                            .toList();
  }

  /**
   * @return the schema whose id the given name starts with, the main schema if the name holds no schema id
   */
  private Optional<Schema> getSchemaByAttributeName(String attributeName)
  {
    return getAllSchemas().stream()
                          .filter(schema -> attributeName.regionMatches(true,
                                                                        0,
                                                                        schema.getNonNullId() + ":",
                                                                        0,
                                                                        schema.getNonNullId().length() + 1))
                          .max(Comparator.comparing(schema -> schema.getNonNullId().length()));
  }

  /**
   * finds an attribute by its name. The name may be prefixed with the id of its schema, e.g.
   * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:employeeNumber"; a name without the id is looked for
   * in the main schema, then in the schema of "meta" and then in the extensions.
   *
   * @param attributeName the name, e.g. "userName", "name.givenName" or "meta.created"
   * @return the attribute or an empty optional if there is none of this name
   */
  public Optional<SchemaAttribute> getSchemaAttribute(String attributeName)
  {
    if (attributeName == null || attributeName.isBlank())
    {
      return Optional.empty();
    }
    Optional<Schema> prefixSchema = getSchemaByAttributeName(attributeName);
    if (prefixSchema.isPresent())
    {
      String shortName = attributeName.substring(prefixSchema.get().getNonNullId().length() + 1);
      return Optional.ofNullable(prefixSchema.get().getSchemaAttribute(shortName));
    }
    return getAllSchemas().stream()
                          .map(schema -> schema.getSchemaAttribute(attributeName))
                          .filter(attribute -> attribute != null)
                          .findFirst();
  }

  /**
   * @return the extension with the given id
   * @throws BadRequestException if the resource type has no such extension
   */
  public Schema getExtension(String extensionId)
  {
    return extensions.stream()
                     .filter(extension -> extension.getNonNullId().equalsIgnoreCase(extensionId))
                     .findAny()
                     .orElseThrow(() -> new BadRequestException(String.format("Unknown schema extension '%s'",
                                                                              extensionId),
                                                                "invalidValue"));
  }
}
