/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.endpoints;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import lombok.Getter;


/**
 * the json definitions of a resource type and its schemas together with the handler that serves the resource type;
 * it is registered at a {@link ResourceEndpoint}
 */
@Getter
public class EndpointDefinition
{

  /**
   * the definition of the resource type (RFC 7643 section 6)
   */
  private final JsonNode resourceType;

  /**
   * the definition of the main schema
   */
  private final JsonNode resourceSchema;

  /**
   * the definitions of the extension schemas
   */
  private final List<JsonNode> resourceSchemaExtensions;

  private final ResourceHandler<?> resourceHandler;

  /**
   * @param resourceSchemaExtensions the extension schemas, may be null
   */
  public EndpointDefinition(JsonNode resourceType,
                            JsonNode resourceSchema,
                            List<JsonNode> resourceSchemaExtensions,
                            ResourceHandler<?> resourceHandler)
  {
    this.resourceType = resourceType;
    this.resourceSchema = resourceSchema;
    this.resourceSchemaExtensions = resourceSchemaExtensions == null ? Collections.emptyList()
      : resourceSchemaExtensions;
    this.resourceHandler = resourceHandler;
  }
}
