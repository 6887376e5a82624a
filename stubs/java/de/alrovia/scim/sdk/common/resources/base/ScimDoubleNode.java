/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.base;

import com.fasterxml.jackson.databind.node.DoubleNode;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;

import lombok.Getter;


/**
 * a decimal value of a SCIM document that knows the schema attribute it belongs to
 */
@Getter
public class ScimDoubleNode extends DoubleNode
{

  /**
   * the attribute definition of this value
   */
  private final SchemaAttribute schemaAttribute;

  public ScimDoubleNode(SchemaAttribute schemaAttribute, double value)
  {
    super(value);
    this.schemaAttribute = schemaAttribute;
  }
}
