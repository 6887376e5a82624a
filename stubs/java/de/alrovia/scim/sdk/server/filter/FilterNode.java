/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.filter;


/**
 * a node of a parsed filter expression (RFC 7644 section 3.4.2.2)
 */
public abstract class FilterNode
{

  /**
   * @return the filter expression of this node in the syntax of RFC 7644
   */
  @Override
  public abstract String toString();
}
