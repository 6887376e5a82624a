/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;


/**
 * parses the xsd:dateTime values of SCIM documents
 */
public final class TimeUtils
{

  private TimeUtils()
  {}

  /**
   * parses a dateTime with or without an offset. A value without offset is read as UTC.
   *
   * @param dateTime the text to parse
   * @return the parsed instant
   * @throws DateTimeParseException if the text is no xsd:dateTime
   */
  public static Instant parseDateTime(String dateTime)
  {
    try
    {
      return OffsetDateTime.parse(dateTime).toInstant();
    }
    catch (DateTimeParseException ex)
    {
      return LocalDateTime.parse(dateTime).toInstant(ZoneOffset.UTC);
    }
  }
}
