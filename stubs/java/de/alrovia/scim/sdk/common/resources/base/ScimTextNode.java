/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.base;

import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;

/**
 * a text value of a SCIM document, created for the schema attribute it belongs to
 */
public class ScimTextNode extends TextNode
{

  public ScimTextNode(SchemaAttribute schemaAttribute, String value)
  {
    super(value);
  }
}
