/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.filter;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import lombok.Getter;


/**
 * the path of a patch operation (RFC 7644 section 3.5.2): an attribute, optionally with a filter in brackets and a
 * sub-attribute after it, e.g. {@code emails[type eq "work"].value}
 */
@Getter
public class AttributePathRoot extends FilterNode
{

  /**
   * the attribute in front of the filter, or the attribute the path names if it has no filter
   */
  private final SchemaAttribute schemaAttribute;

  /**
   * the sub-attribute that follows the filter, or null
   */
  private final SchemaAttribute subAttribute;

  /**
   * the filter in the brackets, or null
   */
  private final FilterNode child;

  /**
   * the path as it was given
   */
  private final String path;

  /**
   * reads a path
   *
   * @throws BadRequestException with scimType "invalidPath" if the path is malformed or unknown
   */
  public AttributePathRoot(ResourceType resourceType, String path)
  {
    String trimmedPath = path == null ? "" : path.trim();
    this.path = trimmedPath;
    int filterStart = trimmedPath.indexOf('[');
    String attributeName = filterStart < 0 ? trimmedPath : trimmedPath.substring(0, filterStart);
    this.schemaAttribute = resourceType.getSchemaAttribute(attributeName)
                                       .orElseThrow(() -> new BadRequestException("Unknown attribute path " + path,
                                                                                  "invalidPath"));
    if (filterStart < 0)
    {
      this.child = null;
      this.subAttribute = null;
      return;
    }
    int filterEnd = trimmedPath.lastIndexOf(']');
    if (filterEnd < filterStart || !schemaAttribute.isMultiValued())
    {
      throw new BadRequestException(String.format("Invalid attribute path '%s'", path), "invalidPath");
    }
    String filter = trimmedPath.substring(filterStart + 1, filterEnd);
    this.child = schemaAttribute.isComplexAttribute()
      ? FilterParser.parseValueFilter(resourceType, schemaAttribute, filter)
      : FilterParser.parseValueFilter(resourceType, null, filter.replaceFirst("^\\s*value\\b", attributeName));
    String rest = trimmedPath.substring(filterEnd + 1);
    if (rest.isEmpty())
    {
      this.subAttribute = null;
    }
    else if (rest.startsWith(".") && schemaAttribute.getSubAttribute(rest.substring(1)) != null)
    {
      this.subAttribute = schemaAttribute.getSubAttribute(rest.substring(1));
    }
    else
    {
      throw new BadRequestException(String.format("Invalid attribute path '%s'", path), "invalidPath");
    }
  }

  /**
   * @return true if the path holds a filter
   */
  public boolean isWithFilter()
  {
    return child != null;
  }

  /**
   * @return the sub-attribute after the filter if there is one, else the attribute of the path
   */
  public SchemaAttribute getDirectlyReferencedAttribute()
  {
    return subAttribute == null ? schemaAttribute : subAttribute;
  }

  /**
   * @return the path as it was given
   */
  @Override
  public String toString()
  {
    return path;
  }
}
