/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.utils.JsonHelper;

import java.util.Optional;

import lombok.Builder;


/**
 * a single operation of a patch request (RFC 7644 section 3.5.2)
 */
public class PatchRequestOperation extends ScimObjectNode
{

  public PatchRequestOperation()
  {}

  /**
   * @param op the operation
   * @param path the attribute path, may be null
   * @param value a value as text. A json object or array in the text is set as json, any other text as a string
   * @param valueNode the value as json, used if no text value is given
   */
  @Builder
  public PatchRequestOperation(PatchOp op, String path, String value, JsonNode valueNode)
  {
    setAttribute("op", op == null ? null : op.getValue());
    setAttribute("path", path);
    if (value != null)
    {
      String trimmed = value.trim();
      boolean isJson = trimmed.startsWith("{") || trimmed.startsWith("[");
      set("value", isJson ? JsonHelper.readJsonDocument(trimmed) : new TextNode(value));
    }
    else
    {
      setOrRemove("value", valueNode);
    }
  }

  public PatchOp getOp()
  {
    return getStringAttribute("op").flatMap(PatchOp::getByValue).orElse(null);
  }

  public Optional<String> getPath()
  {
    return getStringAttribute("path");
  }

  public Optional<JsonNode> getValueNode()
  {
    return getNonNullAttribute("value");
  }
}
