/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.schemas;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;


/**
 * reads resource types from their json definitions and keeps them by their endpoint
 */
public class ResourceTypeFactory
{

  /**
   * the registered resource types by their endpoint
   */
  private final Map<String, ResourceType> resourceTypes = new LinkedHashMap<>();

  /**
   * reads a resource type and registers it by its endpoint. A resource type with the same endpoint is replaced.
   *
   * @param resourceHandler the handler that serves the resource type, may be null
   * @param resourceTypeDocument the json definition of the resource type (RFC 7643 section 6)
   * @param mainSchemaDocument the json definition of the schema the resource type names as its main schema
   * @param extensionDocuments the json definitions of the extension schemas the resource type names
   * @return the registered resource type
   * @throws IllegalArgumentException if a schema does not fit the resource type
   */
  public ResourceType registerResourceType(ResourceHandler<?> resourceHandler,
                                           JsonNode resourceTypeDocument,
                                           JsonNode mainSchemaDocument,
                                           JsonNode... extensionDocuments)
  {
    Schema mainSchema = new Schema(mainSchemaDocument);
    String expectedMainSchema = resourceTypeDocument.path(AttributeNames.RFC7643.SCHEMA).asText();
    if (!expectedMainSchema.equals(mainSchema.getNonNullId()))
    {
      throw new IllegalArgumentException(String.format("The resource type '%s' names the schema '%s' but got '%s'",
                                                       resourceTypeDocument.path(AttributeNames.RFC7643.NAME).asText(),
                                                       expectedMainSchema,
                                                       mainSchema.getNonNullId()));
    }
    List<String> expectedExtensions = new ArrayList<>();
    resourceTypeDocument.path(AttributeNames.RFC7643.SCHEMA_EXTENSIONS)
                        .forEach(extension -> expectedExtensions.add(extension.path(AttributeNames.RFC7643.SCHEMA)
                                                                              .asText()));
    List<Schema> extensions = new ArrayList<>();
    for ( JsonNode extensionDocument : Optional.ofNullable(extensionDocuments).map(Arrays::asList).orElse(List.of()) )
    {
      Schema extension = new Schema(extensionDocument);
      if (!expectedExtensions.contains(extension.getNonNullId()))
      {
        throw new IllegalArgumentException(String.format("The resource type '%s' has no extension '%s'",
                                                         resourceTypeDocument.path(AttributeNames.RFC7643.NAME)
                                                                             .asText(),
                                                         extension.getNonNullId()));
      }
      extensions.add(extension);
    }
    ResourceType resourceType = new ResourceType(resourceHandler, resourceTypeDocument, mainSchema, extensions);
    resourceTypes.put(resourceType.getEndpoint(), resourceType);
    return resourceType;
  }

  /**
   * @return the resource type with the given endpoint, e.g. "/Users"
   */
  public Optional<ResourceType> getResourceType(String endpoint)
  {
    return Optional.ofNullable(resourceTypes.get(endpoint));
  }

  /**
   * @return the resource type with the given name, e.g. "User"
   */
  public Optional<ResourceType> getResourceTypeByName(String name)
  {
    return resourceTypes.values().stream().filter(resourceType -> resourceType.getName().equals(name)).findAny();
  }

  public Collection<ResourceType> getAllResourceTypes()
  {
    return Collections.unmodifiableCollection(resourceTypes.values());
  }
}
