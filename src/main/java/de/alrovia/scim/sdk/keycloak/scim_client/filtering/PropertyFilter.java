package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;

import org.apache.commons.lang3.StringUtils;

public abstract class PropertyFilter<T> extends RemoteResourceFiltering<T>
{

  /**
   * the property to apply the filter to
   */
  protected final String propertyName;

  /**
   * the comparator to perform when comparing the value
   */
  protected final Comparator comparator;

  /**
   * the value to compare the property with
   */
  protected final String propertyValue;

  /**
   * implementation of this filtering is the same for users and groups since both do not have any data that requires
   * more than a JPA-filter
   */
  public PropertyFilter(ScimRemoteProviderEntity remoteProvider,
                        boolean invertFilterRule,
                        String propertyName,
                        Comparator comparator,
                        String propertyValue)
  {
    super(remoteProvider, invertFilterRule);
    this.propertyName = propertyName;
    this.comparator = comparator;
    this.propertyValue = propertyValue;
  }

  /**
   * All comparisons ignore case; any comparator other than CO, SW and EW is treated as equality.
   */
  protected boolean doesValueMatch(String resourceValue)
  {
    switch (comparator)
    {
      case CO:
        return StringUtils.containsIgnoreCase(resourceValue, propertyValue);
      case SW:
        return StringUtils.startsWithIgnoreCase(resourceValue, propertyValue);
      case EW:
        return StringUtils.endsWithIgnoreCase(resourceValue, propertyValue);
      default:
        return StringUtils.equalsIgnoreCase(resourceValue, propertyValue);
    }

  }

  public String getExtendedFilteringSql_()
  {
    String resourceIdentifier = getResourceIdentifier();
    // single quotes are doubled so the value cannot break out of the jpql string literal
    String escapedValue = StringUtils.replace(propertyValue, "'", "''");
    String comparatorStatement;
    // Inverted comparators negate the like or equality test, so a value of "abc" with CO becomes
    // "not like lower(concat('%', 'abc', '%'))".
    if (invertFilterRule)
    {
      switch (comparator)
      {
        case CO:
          comparatorStatement = " not like lower(concat('%', '" + escapedValue + "', '%'))";
          break;
        case SW:
          comparatorStatement = " not like lower(concat('" + escapedValue + "', '%'))";
          break;
        case EW:
          comparatorStatement = " not like lower(concat('%', '" + escapedValue + "'))";
          break;
        default:
          comparatorStatement = " != lower('" + escapedValue + "')";
          break;
      }
    }
    else
    {
      switch (comparator)
      {
        case CO:
          comparatorStatement = " like lower(concat('%', '" + escapedValue + "', '%'))";
          break;
        case SW:
          comparatorStatement = " like lower(concat('" + escapedValue + "', '%'))";
          break;
        case EW:
          comparatorStatement = " like lower(concat('%', '" + escapedValue + "'))";
          break;
        default:
          comparatorStatement = " = lower('" + escapedValue + "')";
          break;
      }
    }

    // Both sides are lowercased so the database match stays case-insensitive like doesValueMatch;
    // the property name is inserted verbatim as the entity field.
    return """
           and lower(%1$s.%2$s) %3$s
          """.formatted(resourceIdentifier, propertyName, comparatorStatement);
  }

  /**
   * returns the jpa entity identifier from {@link #remoteProvider} to verify if we must query the USER_ENTITY or
   * the FEDERATED_USER_ENTITY table
   */
  protected abstract String getResourceIdentifier();
}
