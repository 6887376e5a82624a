/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources.multicomplex;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;

import lombok.Builder;


/**
 * an authentication scheme of the service provider (RFC 7643 section 5)
 */
public class AuthenticationScheme extends ScimObjectNode
{

  public AuthenticationScheme()
  {}

  @Builder
  public AuthenticationScheme(String name, String description, String specUri, String type)
  {
    setName(name);
    setAttribute(AttributeNames.RFC7643.DESCRIPTION, description);
    setAttribute("specUri", specUri);
    setAttribute(AttributeNames.RFC7643.TYPE, type);
  }

  public void setName(String name)
  {
    setAttribute(AttributeNames.RFC7643.NAME, name);
  }
}
