/*
 * Models a remote provider's filter settings as a SCIM resource node. It holds one optional
 * ResourceFiltering object for users and one for groups. Each ResourceFiltering stores a filter
 * type, an invert flag, and a simple rule made of a property name, a comparator and a comparison
 * value, all as node attributes. Enum values are written as their constant names and parsed back
 * with valueOf, so what is stored must match an existing constant. Accessors differ in how they
 * report missing values: Optional, null or a default.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.keycloak.custom.constants.RemoteProviderFilterType;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@NoArgsConstructor
public class RemoteProviderFilter extends ResourceNode
{

  /**
   * The Lombok builder routes each argument through its setter, so built and mutated objects store
   * their data as identical attributes.
   */
  @Builder
  public RemoteProviderFilter(String id, ResourceFiltering userFiltering, ResourceFiltering groupFiltering)
  {
    setId(id);
    setUserFiltering(userFiltering);
    setGroupFiltering(groupFiltering);
  }

  public Optional<ResourceFiltering> getUserFiltering()
  {
    // Returns an empty Optional when no user filtering object is stored under userFiltering.
    return getObjectAttribute(FieldNames.USERFILTERING, ResourceFiltering.class);
  }

  public void setUserFiltering(ResourceFiltering userFiltering)
  {
    setAttribute(FieldNames.USERFILTERING, userFiltering);
  }

  public Optional<ResourceFiltering> getGroupFiltering()
  {
    return getObjectAttribute(FieldNames.GROUPFILTERING, ResourceFiltering.class);
  }

  public void setGroupFiltering(ResourceFiltering groupFiltering)
  {
    setAttribute(FieldNames.GROUPFILTERING, groupFiltering);
  }

  /**
   * Filter rule for one kind of resource. Users and groups each get their own instance, nested in
   * the outer resource node.
   */
  @NoArgsConstructor
  public static class ResourceFiltering extends ScimObjectNode
  {

    /**
     * Each argument passes through its setter. Enum arguments are therefore turned into name
     * strings before they are stored.
     */
    @Builder
    public ResourceFiltering(RemoteProviderFilterType filterType,
                             Boolean invertFilterRule,
                             String propertyName,
                             Comparator comparator,
                             String comparatorValue)
    {
      setFilterType(filterType);
      setInvertFilterRule(invertFilterRule);
      setPropertyName(propertyName);
      setComparator(comparator);
      setComparatorValue(comparatorValue);
    }

    public RemoteProviderFilterType getFilterType()
    {
      // A missing filterType gives null, not an empty Optional. A stored string that names no
      // RemoteProviderFilterType constant makes valueOf throw IllegalArgumentException.
      return getStringAttribute(FieldNames.FILTERTYPE).map(RemoteProviderFilterType::valueOf).orElse(null);
    }

    public void setFilterType(RemoteProviderFilterType filterType)
    {
      // Stores the enum's name() string. A null filterType becomes a null attribute value, which
      // avoids calling name() on null.
      setAttribute(FieldNames.FILTERTYPE, Optional.ofNullable(filterType).map(RemoteProviderFilterType::name).orElse(null));
    }

    public boolean isInvertFilterRule()
    {
      // When no flag is stored, which includes building with a null Boolean, the rule is treated
      // as not inverted (false).
      return getBooleanAttribute(FieldNames.INVERTFILTERRULE).orElse(false);
    }

    public void setInvertFilterRule(Boolean invertFilterRule)
    {
      setAttribute(FieldNames.INVERTFILTERRULE, invertFilterRule);
    }

    public Optional<String> getPropertyName()
    {
      return getStringAttribute(FieldNames.PROPERTYNAME);
    }

    public void setPropertyName(String propertyName)
    {
      setAttribute(FieldNames.PROPERTYNAME, propertyName);
    }

    public Optional<Comparator> getComparator()
    {
      // Round trip: setComparator stores c.name() and this method calls Comparator.valueOf on that
      // string, giving back the same constant. A missing value yields an empty Optional, and a
      // string that names no constant throws IllegalArgumentException.
      return getStringAttribute(FieldNames.COMPARATOR).map(Comparator::valueOf);
    }

    public void setComparator(Comparator comparator)
    {
      // A null comparator becomes a null attribute value through the Optional chain instead of
      // causing a NullPointerException from name().
      setAttribute(FieldNames.COMPARATOR, Optional.ofNullable(comparator).map(Comparator::name).orElse(null));
    }

    public Optional<String> getComparatorValue()
    {
      return getStringAttribute(FieldNames.COMPARATORVALUE);
    }

    public void setComparatorValue(String comparatorValue)
    {
      setAttribute(FieldNames.COMPARATORVALUE, comparatorValue);
    }
  }

  /**
   * field names of {@link RemoteProviderFilter}
   */
  public static class FieldNames
  {

    /**
     * the schema of this object
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:RemoteProviderFilter";

    /**
     * the filter configuration for users
     */
    public static final String USERFILTERING = "userFiltering";

    /**
     * the filter type of these rules
     */
    public static final String FILTERTYPE = "filterType";

    /**
     * inverts all filter rules
     */
    public static final String INVERTFILTERRULE = "invertFilterRule";

    /**
     * the attribute used inside simple filter rule configuration
     */
    public static final String PROPERTYNAME = "propertyName";

    /**
     * the comparator used inside the simple filter rule configuration
     */
    public static final String COMPARATOR = "comparator";

    /**
     * the comparator value used inside the simple filter rule configuration
     */
    public static final String COMPARATORVALUE = "comparatorValue";

    /**
     * the filter configuration for groups
     */
    public static final String GROUPFILTERING = "groupFiltering";
  }
}
