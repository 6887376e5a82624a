package de.alrovia.scim.sdk.keycloak.scim.patch;

import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.server.filter.AttributeExpressionLeaf;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.filter.FilterResourceResolver;

import java.util.List;
import java.util.stream.Collectors;

/**
 * resolves the filter expressions of patch paths against the stored string values of an attribute
 */
public final class PatchFilterResolver
{

  /**
   * A utility class with static methods only, so it has no instances.
   */
  private PatchFilterResolver()
  {}

  /**
   * removes the values that match the filter of the path, e.g. {@code nickNames[value eq "bob"]}
   *
   * @param attributePath the path of a multivalued simple attribute with a filter
   * @param currentValues the stored values of the attribute
   * @return the values that do not match the filter
   */
  public static List<String> filterSimpleMultivalued(AttributePathRoot attributePath, List<String> currentValues)
  {
    // Each stored value is wrapped as a text node and tested against the filter of the path.
    // Matches are dropped. Example: ["bob","alice"] with value eq "bob" gives ["alice"].
    return currentValues.stream()
                        .filter(value -> !FilterResourceResolver.isElementMatching(new TextNode(value),
                                                                                    attributePath.getChild()))
                        .collect(Collectors.toList());
  }

  /**
   * @param currentValue a stored value
   * @param attributeExpressionLeaf the comparison of the filter
   * @return true if the stored value satisfies the comparison by the type of the compared attribute
   */
  public static boolean checkValueEquality(String currentValue, AttributeExpressionLeaf attributeExpressionLeaf)
  {
    // The stored string is compared as a text node. How it is read, by the type of the compared
    // attribute, is decided by the filter resolver.
    return FilterResourceResolver.isElementMatching(new TextNode(currentValue), attributeExpressionLeaf);
  }
}
