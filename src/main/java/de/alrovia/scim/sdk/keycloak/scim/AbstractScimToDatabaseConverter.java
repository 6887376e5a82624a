package de.alrovia.scim.sdk.keycloak.scim;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * writes the values of a SCIM resource into the keycloak database. Values that keycloak keeps in its own columns are
 * written by the subclasses in {@link #handleAttributeAndSkipAttributeTableHandling(ResourceNode, SchemaAttribute)};
 * all other writable attributes are stored in the name-value attribute table of the resource under the names of
 * {@link #getDatabaseAttributeMappingName(SchemaAttribute)}, the elements of a multivalued complex attribute with
 * their index, like "&lt;name&gt;[&lt;index&gt;]"
 *
 * @param <T> the type of the SCIM resource
 */
public abstract class AbstractScimToDatabaseConverter<T extends ResourceNode> implements AttributeHelper
{

  /**
   * the state of the resource before the change or null if there is none
   */
  protected final T originalResource;

  public AbstractScimToDatabaseConverter(T originalResource)
  {
    this.originalResource = originalResource;
  }

  /**
   * writes an attribute into the attribute table
   */
  protected abstract void addAttributeToDatabase(String key, List<String> values);

  /**
   * removes an attribute from the attribute table
   */
  protected abstract void removeSingleAttribute(String attributeName);

  /**
   * @return the attributes that are currently stored in the attribute table
   */
  protected abstract Map<String, List<String>> getResourceAttributes();

  /**
   * gives the subclass the chance to write an attribute that is not stored in the attribute table
   *
   * @param resource the resource to write
   * @param attribute the attribute
   * @return true if the attribute was handled and must not be written into the attribute table
   */
  protected abstract boolean handleAttributeAndSkipAttributeTableHandling(T resource, SchemaAttribute attribute);

  /**
   * @param resourceAttributes the stored attributes
   * @return true if no stored attribute may be removed because the resource does not carry it
   */
  protected boolean skipSchemaDeletion(Schema schema, List<Schema> extensions, Map<String, List<String>> resourceAttributes)
  {
    // by default, stored attributes that the resource no longer carries are removed
    return false;
  }

  /**
   * writes the values of the resource into the database: changed values are written, stored values that the
   * resource no longer carries are removed, and the last-modified timestamp is set. Read-only attributes are left as
   * they are
   *
   * @param resource the resource with the new state
   * @param lastModified the time of the change
   * @param schema the main schema of the resource
   * @param extensions the extension schemas of the resource
   */
  public void addScimValuesToDatabaseModel(T resource, Instant lastModified, Schema schema, List<Schema> extensions)
  {
    Map<String, List<String>> newAttributes = new HashMap<>();
    // the names this converter is responsible for; only stored attributes with one of these names,
    // index suffix cut off, are removed, so attributes that are written elsewhere are kept
    Set<String> writtenAttributeNames = new HashSet<>();
    List<Schema> schemas = new ArrayList<>();
    schemas.add(schema);
    schemas.addAll(extensions);
    for ( Schema currentSchema : schemas )
    {
      // attributes of the main schema are at the top level of the resource, those of an extension
      // under the node named by the extension's id. If the resource lacks the extension,
      // schemaNode is null and all its attributes count as absent
      JsonNode schemaNode = currentSchema == schema ? resource : resource.get(currentSchema.getNonNullId());
      for ( SchemaAttribute attribute : currentSchema.getAttributes() )
      {
        // read-only values are never written, and attributes that the subclass keeps in its own
        // columns stay out of the attribute table
        if (Mutability.READ_ONLY.equals(attribute.getMutability())
            || handleAttributeAndSkipAttributeTableHandling(resource, attribute))
        {
          continue;
        }
        // an absent value puts nothing, so a stored value of the attribute is removed below
        JsonNode value = schemaNode == null ? null : schemaNode.get(attribute.getName());
        if (!attribute.isComplexAttribute())
        {
          writtenAttributeNames.add(getDatabaseAttributeMappingName(attribute));
          putValues(newAttributes, getDatabaseAttributeMappingName(attribute), value);
          continue;
        }
        for ( SchemaAttribute subAttribute : attribute.getSubAttributes() )
        {
          if (Mutability.READ_ONLY.equals(subAttribute.getMutability())
              || handleAttributeAndSkipAttributeTableHandling(resource, subAttribute))
          {
            continue;
          }
          String name = getDatabaseAttributeMappingName(subAttribute);
          writtenAttributeNames.add(name);
          // a multivalued complex attribute is stored element by element: with two elements, the
          // sub-attribute mapped to "x" becomes "x[0]" and "x[1]"
          if (value != null && value.isArray())
          {
            for ( int index = 0 ; index < value.size() ; index++ )
            {
              putValues(newAttributes, String.format("%s[%s]", name, index), value.get(index).get(subAttribute.getName()));
            }
          }
          else if (value != null)
          {
            putValues(newAttributes, name, value.get(subAttribute.getName()));
          }
        }
      }
    }

    // a copy, so that writing and removing below cannot change the map that is compared and
    // iterated
    Map<String, List<String>> storedAttributes = new HashMap<>(getResourceAttributes());
    newAttributes.forEach((key, values) -> {
      // unchanged values are not written again
      if (!values.equals(storedAttributes.get(key)))
      {
        addAttributeToDatabase(key, values);
      }
    });
    if (!skipSchemaDeletion(schema, extensions, storedAttributes))
    {
      // removes stored values the resource no longer carries; when a list shrinks from three to
      // two elements, "x[2]" is removed because "x" is one of the written names
      storedAttributes.keySet()
                      .stream()
                      .filter(key -> !newAttributes.containsKey(key))
                      .filter(key -> writtenAttributeNames.contains(key.replaceFirst("\\[\\d+]$", "")))
                      .forEach(this::removeSingleAttribute);
    }
    // always written, even if no other value changed
    addAttributeToDatabase(ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY,
                           List.of(String.valueOf(lastModified.toEpochMilli())));
  }

  /**
   * adds the text values of a simple single or multivalued attribute if there are any
   */
  private static void putValues(Map<String, List<String>> attributes, String name, JsonNode value)
  {
    // a missing or JSON null value adds nothing
    if (value == null || value.isNull())
    {
      return;
    }
    List<String> values = new ArrayList<>();
    if (value.isArray())
    {
      value.forEach(element -> values.add(element.asText()));
    }
    else
    {
      values.add(value.asText());
    }
    // an empty array adds nothing either, so the attribute counts as absent
    if (!values.isEmpty())
    {
      attributes.put(name, values);
    }
  }
}
