package de.alrovia.scim.sdk.keycloak.scim.filtering;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * maps the SCIM attributes of a resource type onto the JPA entities that hold their values, so that the filtering
 * can express filters and the sorting in JPQL. A value is either a column of an entity or a row of a name-value
 * attribute table
 */
public abstract class AbstractAttributeMapping implements AttributeHelper
{

  /**
   * the places of the values of each attribute; an attribute that has more than one matches if one of them matches
   */
  private final Map<SchemaAttribute, List<AttributeMapping>> attributeMappings = new HashMap<>();

  /**
   * maps the attribute onto a column of the last joined entity
   *
   * @param schemaAttribute the attribute, nothing is mapped if it is null
   * @param column the column
   * @param joins the joins that lead from the base entity of the query to the entity of the column
   */
  protected void addAttribute(SchemaAttribute schemaAttribute, String column, JpqlTableJoin... joins)
  {
    // a plain column mapping without a row name and without an index
    addAttribute(schemaAttribute, column, null, false, joins);
  }

  /**
   * maps the attribute onto a column of the last joined entity or, if the column is null, onto the rows of the
   * given name in the last joined name-value table
   */
  protected void addAttribute(SchemaAttribute schemaAttribute, String column, String name, JpqlTableJoin... joins)
  {
    addAttribute(schemaAttribute, column, name, false, joins);
  }

  /**
   * maps the attribute onto a column of the last joined entity or, if the column is null, onto rows of the last
   * joined name-value table
   *
   * @param name the name of the rows; if null the name of the attribute in the database is used
   * @param indexedName true if the rows are named with an element index, like "&lt;name&gt;[0]"
   */
  protected void addAttribute(SchemaAttribute schemaAttribute,
                              String column,
                              String name,
                              boolean indexedName,
                              JpqlTableJoin... joins)
  {
    // a null attribute maps nothing, so callers need no check of their own
    if (schemaAttribute == null)
    {
      return;
    }
    // a column mapping keeps the given name; a name-value mapping without a name uses the database
    // name of the attribute, the same method the converter uses to write it
    String rowName = column == null && name == null ? getDatabaseAttributeMappingName(schemaAttribute) : name;
    // a further call for the same attribute adds another place. The order is kept, because the
    // sorting uses the last place
    attributeMappings.computeIfAbsent(schemaAttribute, attribute -> new ArrayList<>())
                     .add(new AttributeMapping(column, rowName, indexedName, List.of(joins)));
  }

  /**
   * maps an attribute whose values are kept at two places, e.g. the primary email in a column of the user and the
   * other emails in the attribute table. The second place is the one the sorting uses
   */
  protected void addMultiMappingAttribute(SchemaAttribute schemaAttribute,
                                          String column,
                                          String name,
                                          boolean indexedName,
                                          JpqlTableJoin[] joins,
                                          String secondColumn,
                                          String secondName,
                                          boolean secondIndexedName,
                                          JpqlTableJoin[] secondJoins)
  {
    // the order matters: the second place is added last, and the sorting takes the last mapping of
    // an attribute
    addAttribute(schemaAttribute, column, name, indexedName, joins);
    addAttribute(schemaAttribute, secondColumn, secondName, secondIndexedName, secondJoins);
  }

  /**
   * maps every simple attribute and sub-attribute of the schemas that is not named in the static attributes onto the
   * rows of the name-value table that have its name in the database. The elements of multivalued complex attributes
   * are stored with their index
   *
   * @param staticAttributes the names of the attributes that are mapped otherwise, e.g. "name.givenName"
   * @param nameValueTableJoin the join of the name-value table
   */
  protected void addNameValueTableAttributeMappings(Schema mainSchema,
                                                    List<Schema> extensions,
                                                    List<String> staticAttributes,
                                                    JpqlTableJoin nameValueTableJoin)
  {
    List<Schema> schemas = new ArrayList<>();
    schemas.add(mainSchema);
    schemas.addAll(extensions);
    for ( Schema schema : schemas )
    {
      for ( SchemaAttribute attribute : schema.getAllAttributes() )
      {
        // a complex attribute has no value of its own; only its sub-attributes are mapped.
        // Attributes named in staticAttributes are compared by their SCIM node name, e.g.
        // "name.givenName", and skipped here
        if (attribute.isComplexAttribute() || staticAttributes.contains(attribute.getScimNodeName()))
        {
          continue;
        }
        // a sub-attribute of a multivalued complex attribute is stored once per element with an
        // index, like "x[0]", so its rows are matched with the index
        boolean isIndexed = attribute.getParent() != null && attribute.getParent().isMultiValued();
        addAttribute(attribute, null, null, isIndexed, nameValueTableJoin);
      }
    }
  }

  /**
   * @return the places of the values of the attribute, empty if the attribute is not mapped
   */
  public List<AttributeMapping> getAttributeMappings(SchemaAttribute schemaAttribute)
  {
    // an unmapped attribute gives an empty list; the filtering rejects a filter on it and ignores
    // sorting by it
    return attributeMappings.getOrDefault(schemaAttribute, Collections.emptyList());
  }

  /**
   * the place of the values of an attribute
   */
  @Getter
  public static class AttributeMapping
  {

    /**
     * the column of the last joined entity, null if the values are rows of a name-value table
     */
    private final String column;

    /**
     * the name of the rows of the name-value table
     */
    private final String name;

    /**
     * true if the rows are named with an element index
     */
    private final boolean indexedName;

    /**
     * the joins from the base entity of the query to the entity of the values
     */
    private final List<JpqlTableJoin> joins;

    AttributeMapping(String column, String name, boolean indexedName, List<JpqlTableJoin> joins)
    {
      this.column = column;
      this.name = name;
      this.indexedName = indexedName;
      this.joins = joins;
    }
  }
}
