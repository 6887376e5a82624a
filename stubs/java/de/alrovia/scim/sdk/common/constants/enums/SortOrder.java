/*
 * Stand-in for the enum of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.constants.enums;

import java.util.Arrays;
import java.util.Optional;


/**
 * the sort orders of list requests (RFC 7644 section 3.4.2.3)
 */
public enum SortOrder
{

  ASCENDING("ascending"),

  DESCENDING("descending");

  /**
   * the value as it is written in SCIM documents
   */
  private final String value;

  SortOrder(String value)
  {
    this.value = value;
  }

  /**
   * finds the constant by its SCIM value, ignoring the case of the value
   *
   * @param value the value as written in a SCIM document
   * @return the matching constant or an empty optional
   */
  public static Optional<SortOrder> getByValue(String value)
  {
    return Arrays.stream(values()).filter(constant -> constant.value.equalsIgnoreCase(value)).findAny();
  }
}
