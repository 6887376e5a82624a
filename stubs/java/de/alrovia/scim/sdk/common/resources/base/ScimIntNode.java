/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.base;

import com.fasterxml.jackson.databind.node.IntNode;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;

/**
 * an integer value of a SCIM document, created for the schema attribute it belongs to
 */
public class ScimIntNode extends IntNode
{

  public ScimIntNode(SchemaAttribute schemaAttribute, int value)
  {
    super(value);
  }
}
