/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.complex;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;

import lombok.Builder;


/**
 * the meta attribute of a resource (RFC 7643 section 3.1)
 */
public class Meta extends ScimObjectNode
{

  public Meta()
  {}

  @Builder
  public Meta(String resourceType, Instant created, Instant lastModified)
  {
    setResourceType(resourceType);
    setCreated(created);
    setLastModified(lastModified);
  }

  public Optional<String> getResourceType()
  {
    return getStringAttribute(AttributeNames.RFC7643.RESOURCE_TYPE);
  }

  public void setResourceType(String resourceType)
  {
    setAttribute(AttributeNames.RFC7643.RESOURCE_TYPE, resourceType);
  }

  public Optional<Instant> getCreated()
  {
    return getDateTimeAttribute(AttributeNames.RFC7643.CREATED);
  }

  public void setCreated(Instant created)
  {
    setAttribute(AttributeNames.RFC7643.CREATED, created);
  }

  public Optional<Instant> getLastModified()
  {
    return getDateTimeAttribute(AttributeNames.RFC7643.LAST_MODIFIED);
  }

  public void setLastModified(Instant lastModified)
  {
    setAttribute(AttributeNames.RFC7643.LAST_MODIFIED, lastModified);
  }

  public void setLastModified(LocalDateTime lastModified)
  {
    setAttribute(AttributeNames.RFC7643.LAST_MODIFIED, lastModified);
  }

  public Optional<String> getLocation()
  {
    return getStringAttribute(AttributeNames.RFC7643.LOCATION);
  }

  public void setLocation(String location)
  {
    setAttribute(AttributeNames.RFC7643.LOCATION, location);
  }

  public Optional<String> getVersion()
  {
    return getStringAttribute(AttributeNames.RFC7643.VERSION);
  }

  public void setVersion(String version)
  {
    setAttribute(AttributeNames.RFC7643.VERSION, version);
  }
}
