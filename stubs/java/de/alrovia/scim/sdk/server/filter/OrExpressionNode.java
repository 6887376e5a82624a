/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.filter;

import lombok.Getter;


/**
 * two filter expressions of which one must match
 */
@Getter
public class OrExpressionNode extends FilterNode
{

  private final FilterNode leftNode;

  private final FilterNode rightNode;

  public OrExpressionNode(FilterNode leftNode, FilterNode rightNode)
  {
    this.leftNode = leftNode;
    this.rightNode = rightNode;
  }

  @Override
  public String toString()
  {
    return "(" + leftNode + " or " + rightNode + ")";
  }
}
