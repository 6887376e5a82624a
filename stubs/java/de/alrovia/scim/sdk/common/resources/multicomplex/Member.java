/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.multicomplex;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import java.util.Optional;

import lombok.Builder;


/**
 * a member of a group (RFC 7643 section 4.2)
 */
public class Member extends ScimObjectNode
{

  public Member()
  {}

  @Builder
  public Member(String value, String ref, String display, String type)
  {
    setAttribute(AttributeNames.RFC7643.VALUE, value);
    setAttribute(AttributeNames.RFC7643.REF, ref);
    setAttribute(AttributeNames.RFC7643.DISPLAY, display);
    setAttribute(AttributeNames.RFC7643.TYPE, type);
  }

  /**
   * @return the id of the member
   */
  public Optional<String> getValue()
  {
    return getStringAttribute(AttributeNames.RFC7643.VALUE);
  }

  /**
   * @return the URI of the member resource
   */
  public Optional<String> getRef()
  {
    return getStringAttribute(AttributeNames.RFC7643.REF);
  }

  public Optional<String> getDisplay()
  {
    return getStringAttribute(AttributeNames.RFC7643.DISPLAY);
  }

  /**
   * @return the type of the member, "User" or "Group"
   */
  public Optional<String> getType()
  {
    return getStringAttribute(AttributeNames.RFC7643.TYPE);
  }
}
