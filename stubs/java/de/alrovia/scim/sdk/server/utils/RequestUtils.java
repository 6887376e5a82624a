/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.utils;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.List;


/**
 * helpers to read the parameters of list requests (RFC 7644 section 3.4.2)
 */
public final class RequestUtils
{

  private RequestUtils()
  {}

  /**
   * a start index that is missing or less than 1 is read as 1
   *
   * @param startIndex the requested start index
   * @return the 1-based start index
   */
  public static long getEffectiveStartIndex(Number startIndex)
  {
    return startIndex == null || startIndex.longValue() < 1 ? 1 : startIndex.longValue();
  }

  /**
   * a count that is missing or greater than the maximum is read as the maximum, a negative count as 0
   *
   * @param count the requested count
   * @param maxResults the maximum number of results of the service provider
   * @return the effective count
   */
  public static int getEffectiveCount(Integer count, int maxResults)
  {
    if (count == null)
    {
      return maxResults;
    }
    return Math.max(0, Math.min(count, maxResults));
  }

  /**
   * reads a comma separated list of attribute names
   *
   * @throws BadRequestException if a name is no attribute of the resource type
   */
  public static List<SchemaAttribute> getAttributes(ResourceType resourceType, String attributeNames)
  {
    List<SchemaAttribute> attributes = new ArrayList<>();
    if (attributeNames == null || attributeNames.isBlank())
    {
      return attributes;
    }
    for ( String attributeName : attributeNames.split(",") )
    {
      String trimmedName = attributeName.trim();
      if (trimmedName.isEmpty())
      {
        continue;
      }
      attributes.add(resourceType.getSchemaAttribute(trimmedName)
                                 .orElseThrow(() -> new BadRequestException(String.format("Unknown attribute '%s'",
                                                                                           trimmedName),
                                                                             "invalidValue")));
    }
    return attributes;
  }
}
