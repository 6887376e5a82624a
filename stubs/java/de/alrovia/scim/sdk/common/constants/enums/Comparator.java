/*
 * Stand-in for the enum of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.constants.enums;

import java.util.Arrays;
import java.util.Optional;


/**
 * the comparison operators of filter expressions (RFC 7644 section 3.4.2.2)
 */
public enum Comparator
{

  EQ("eq"),

  NE("ne"),

  CO("co"),

  SW("sw"),

  EW("ew"),

  GT("gt"),

  GE("ge"),

  LT("lt"),

  LE("le"),

  PR("pr");

  /**
   * the value as it is written in SCIM documents
   */
  private final String value;

  Comparator(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * finds the constant by its SCIM value, ignoring the case of the value
   *
   * @param value the value as written in a SCIM document
   * @return the matching constant or an empty optional
   */
  public static Optional<Comparator> getByValue(String value)
  {
    return Arrays.stream(values()).filter(constant -> constant.value.equalsIgnoreCase(value)).findAny();
  }
}
