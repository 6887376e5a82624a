/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.base;

import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;

import lombok.Getter;


/**
 * a text value of a SCIM document that knows the schema attribute it belongs to
 */
@Getter
public class ScimTextNode extends TextNode
{

  /**
   * the attribute definition of this value
   */
  private final SchemaAttribute schemaAttribute;

  public ScimTextNode(SchemaAttribute schemaAttribute, String value)
  {
    super(value);
    this.schemaAttribute = schemaAttribute;
  }
}
