/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.base;

import com.fasterxml.jackson.databind.node.IntNode;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;

import lombok.Getter;


/**
 * a integer value of a SCIM document that knows the schema attribute it belongs to
 */
@Getter
public class ScimIntNode extends IntNode
{

  /**
   * the attribute definition of this value
   */
  private final SchemaAttribute schemaAttribute;

  public ScimIntNode(SchemaAttribute schemaAttribute, int value)
  {
    super(value);
    this.schemaAttribute = schemaAttribute;
  }
}
