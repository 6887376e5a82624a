package de.alrovia.scim.sdk.keycloak.entities.converter;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.time.Instant;

/**
 * stores {@link Instant} values as milliseconds since the epoch, so the columns do not depend on the time zone of the
 * database or of the jvm
 */
@Converter
public class InstantConverter implements AttributeConverter<Instant, Long>
{

  /**
   * a null instant is stored as null
   */
  @Override
  public Long convertToDatabaseColumn(Instant instant)
  {
    // toEpochMilli truncates the value, e.g. 1.0000009 seconds after the epoch is stored as 1000.
    // It throws an ArithmeticException for instants outside the long millisecond range.
    return instant == null ? null : instant.toEpochMilli();
  }

  /**
   * a null column is read as null
   */
  @Override
  public Instant convertToEntityAttribute(Long epochMillis)
  {
    // a round trip returns the truncated value, not the original instant.
    return epochMillis == null ? null : Instant.ofEpochMilli(epochMillis);
  }
}
