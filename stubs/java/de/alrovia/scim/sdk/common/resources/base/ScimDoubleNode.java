/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.base;

import com.fasterxml.jackson.databind.node.DoubleNode;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;

/**
 * a decimal value of a SCIM document, created for the schema attribute it belongs to
 */
public class ScimDoubleNode extends DoubleNode
{

  public ScimDoubleNode(SchemaAttribute schemaAttribute, double value)
  {
    super(value);
  }
}
