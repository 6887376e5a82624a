/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.filter;

import lombok.Getter;


/**
 * a filter expression that must not match
 */
@Getter
public class NotExpressionNode extends FilterNode
{

  /**
   * the negated expression
   */
  private final FilterNode rightNode;

  public NotExpressionNode(FilterNode rightNode)
  {
    this.rightNode = rightNode;
  }

  @Override
  public String toString()
  {
    return "not (" + rightNode + ")";
  }
}
