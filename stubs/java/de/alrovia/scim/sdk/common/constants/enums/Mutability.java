/*
 * Stand-in for the enum of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.constants.enums;

import java.util.Arrays;
import java.util.Optional;


/**
 * the mutability of schema attributes (RFC 7643 section 2.2)
 */
public enum Mutability
{

  READ_ONLY("readOnly"),

  READ_WRITE("readWrite"),

  IMMUTABLE("immutable"),

  WRITE_ONLY("writeOnly");

  /**
   * the value as it is written in SCIM documents
   */
  private final String value;

  Mutability(String value)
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
  public static Optional<Mutability> getByValue(String value)
  {
    return Arrays.stream(values()).filter(constant -> constant.value.equalsIgnoreCase(value)).findAny();
  }
}
