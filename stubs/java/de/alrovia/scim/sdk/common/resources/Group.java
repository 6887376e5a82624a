/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;


/**
 * a SCIM group (RFC 7643 section 4.2)
 */
public class Group extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:Group";

  public Group()
  {
    setSchemas(Set.of(SCHEMA));
  }

  @Builder
  public Group(String id, String displayName, Meta meta)
  {
    this();
    setId(id);
    setAttribute(AttributeNames.RFC7643.DISPLAY_NAME, displayName);
    setMeta(meta);
  }

  public Optional<String> getDisplayName()
  {
    return getStringAttribute(AttributeNames.RFC7643.DISPLAY_NAME);
  }

  public List<Member> getMembers()
  {
    return getArrayAttribute(AttributeNames.RFC7643.MEMBERS, Member.class);
  }

  public void setMembers(List<Member> members)
  {
    setAttribute(AttributeNames.RFC7643.MEMBERS, members);
  }
}
