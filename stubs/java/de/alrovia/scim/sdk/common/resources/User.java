/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources;

import de.alrovia.scim.sdk.common.constants.AttributeNames;

import java.util.Optional;
import java.util.Set;


/**
 * a SCIM user (RFC 7643 section 4.1)
 */
public class User extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";

  public User()
  {
    setSchemas(Set.of(SCHEMA));
  }

  public Optional<String> getUserName()
  {
    return getStringAttribute(AttributeNames.RFC7643.USER_NAME);
  }

  public void setUserName(String userName)
  {
    setAttribute(AttributeNames.RFC7643.USER_NAME, userName);
  }
}
