/*
 * Stand-in for the resource type features of the SCIM SDK, written from the json that the project's
 * ResourceTypeParser writes into the extension "urn:gold:params:scim:schemas:extension:url:2.0:ResourceTypeFeatures".
 */
package de.alrovia.scim.sdk.server.schemas;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import java.util.Set;
import java.util.stream.Collectors;


/**
 * the switches of a resource type that are no part of RFC 7643: disabled endpoints, automatic filtering and sorting,
 * ETags and the roles a client needs
 */
public class ResourceTypeFeatures extends ScimObjectNode
{

  public static final String SCHEMA = "urn:gold:params:scim:schemas:extension:url:2.0:ResourceTypeFeatures";

  public ResourceTypeFeatures(JsonNode jsonNode)
  {
    super(jsonNode);
  }

  /**
   * @return true if the whole resource type is switched off
   */
  public boolean isResourceTypeDisabled()
  {
    return getBooleanAttribute("disabled").orElse(false);
  }

  /**
   * @return true if the endpoint filters the listed resources itself
   */
  public boolean isAutoFiltering()
  {
    return getBooleanAttribute("autoFiltering").orElse(false);
  }

  /**
   * @return true if the endpoint sorts the listed resources itself
   */
  public boolean isAutoSorting()
  {
    return getBooleanAttribute("autoSorting").orElse(false);
  }

  public boolean isETagEnabled()
  {
    return path("etag").path("enabled").asBoolean(false);
  }

  /**
   * @return true if the operation of the given kind is switched off
   */
  public boolean isOperationDisabled(EndpointType endpointType)
  {
    return path("endpointControl").path("disable" + endpointType.getName()).asBoolean(false);
  }

  /**
   * @return true if a request must be authenticated
   */
  public boolean isAuthenticated()
  {
    return path("authorization").path("authenticated").asBoolean(true);
  }

  /**
   * @return true if one of the listed roles is enough, false if all of them are needed
   */
  public boolean isUseOrOnRoles()
  {
    return path("authorization").path("useOrOnRoles").asBoolean(false);
  }

  /**
   * @return the roles needed for every operation on this resource type
   */
  public Set<String> getRoles()
  {
    return readRoles("roles");
  }

  /**
   * @return the roles needed for the operation of the given kind
   */
  public Set<String> getRoles(EndpointType endpointType)
  {
    return readRoles("roles" + endpointType.getName());
  }

  private Set<String> readRoles(String attributeName)
  {
    JsonNode authorization = path("authorization");
    ScimObjectNode authorizationNode = new ScimObjectNode(authorization.isObject() ? authorization : null);
    return authorizationNode.getSimpleArrayAttribute(attributeName).stream().collect(Collectors.toSet());
  }

  /**
   * the kinds of operations on a resource type
   */
  public enum EndpointType
  {

    CREATE("Create"), GET("Get"), LIST("List"), UPDATE("Update"), DELETE("Delete");

    private final String name;

    EndpointType(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }
}
