/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.filter;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.TimeUtils;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Optional;

import lombok.Getter;


/**
 * a comparison of an attribute with a value, e.g. {@code userName eq "bjensen"}
 */
public class AttributeExpressionLeaf extends FilterNode
{

  /**
   * the compared attribute
   */
  @Getter
  private final SchemaAttribute schemaAttribute;

  @Getter
  private final Comparator comparator;

  /**
   * the json value compared with, null for "pr"
   */
  private final JsonNode compareValue;

  public AttributeExpressionLeaf(SchemaAttribute schemaAttribute, Comparator comparator, JsonNode compareValue)
  {
    this.schemaAttribute = schemaAttribute;
    this.comparator = comparator;
    this.compareValue = compareValue;
  }

  /**
   * @return the type of the compared attribute
   */
  public Type getType()
  {
    return schemaAttribute.getType();
  }

  /**
   * @return the compared value as text, null for "pr" and for null
   */
  public String getValue()
  {
    return compareValue == null || compareValue.isNull() ? null : compareValue.asText();
  }

  public Optional<Boolean> getBooleanValue()
  {
    return Optional.ofNullable(getValue()).map(Boolean::parseBoolean);
  }

  public Optional<BigDecimal> getNumberValue()
  {
    if (compareValue == null || compareValue.isNull())
    {
      return Optional.empty();
    }
    return Optional.of(compareValue.isNumber() ? compareValue.decimalValue() : new BigDecimal(compareValue.asText()));
  }

  public Optional<Instant> getDateTime()
  {
    return Optional.ofNullable(getValue()).map(TimeUtils::parseDateTime);
  }

  @Override
  public String toString()
  {
    String attributeName = schemaAttribute.getFullResourceName();
    if (Comparator.PR.equals(comparator))
    {
      return attributeName + " pr";
    }
    return attributeName + " " + comparator.getValue() + " " + compareValue;
  }
}
