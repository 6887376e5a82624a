/*
 * Turns a remote provider's stored filter configuration into the filter objects that decide which
 * users and groups are sent to that provider. The result is a map keyed by resource assignment.
 * The user filter is built first because each group filter receives it as a constructor argument.
 * A group filter can therefore hold a null user filter when no USERS configuration exists. Only
 * assignments that have a configuration entry get a key, so an empty configuration map yields an
 * empty result map.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import de.alrovia.scim.sdk.keycloak.custom.constants.RemoteProviderFilterType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderFilteringEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * factory to create the needed filter objects for the remote providers
 */
public class RemoteResourceFilteringFactory
{

  /**
   * build the needed filters depending on the filter configuration {@link ScimRemoteProviderFilteringEntity}
   * 
   * @param resourceFilteringMap the filter configuration
   * @return a map with the filters
   */
  public static Map<ResourceAssignment, RemoteResourceFiltering> buildFilteringMap(ScimRemoteProviderEntity remoteProvider,
                                                                                   Map<ResourceAssignment, ScimRemoteProviderFilteringEntity> resourceFilteringMap)
  {
    Map<ResourceAssignment, RemoteResourceFiltering> filteringMap = new HashMap<>();
    ScimRemoteProviderFilteringEntity userFilteringEntity = resourceFilteringMap.get(ResourceAssignment.USERS);
    // This call runs before the null check below so that its result, which is null when no user
    // entry exists, can also be handed to the group filter.
    RemoteResourceFiltering userResourceFiltering = buildUserFiltering(remoteProvider, userFilteringEntity);
    // Without a user entry the USERS key is left out entirely rather than mapped to null.
    if (userFilteringEntity != null)
    {
      filteringMap.put(ResourceAssignment.USERS, userResourceFiltering);
    }

    ScimRemoteProviderFilteringEntity groupFilteringEntity = resourceFilteringMap.get(ResourceAssignment.GROUPS);
    // A GROUPS key is added only for a configured group entry, even when a user filter exists.
    if (groupFilteringEntity != null)
    {
      RemoteResourceFiltering groupResourceFiltering = buildGroupFiltering(remoteProvider,
                                                                           groupFilteringEntity,
                                                                           userResourceFiltering);
      filteringMap.put(ResourceAssignment.GROUPS, groupResourceFiltering);
    }
    return filteringMap;
  }

  /**
   * build the filter for the entity of type user
   * 
   * @param filteringEntity this filter configuration
   * @return the filter instance
   */
  private static RemoteResourceFiltering buildUserFiltering(ScimRemoteProviderEntity remoteProvider,
                                                            ScimRemoteProviderFilteringEntity filteringEntity)
  {
    // A missing user configuration gives no filter, and the caller leaves USERS out of the map.
    if (filteringEntity == null)
    {
      return null;
    }
    else if (RemoteProviderFilterType.PROPERTY.equals(filteringEntity.getFilterType()))
    {
      // The property name, comparator and comparator value together form the property condition.
      return new FilterUserByProperty(remoteProvider,
                                      filteringEntity.isInvertFilterRule(),
                                      filteringEntity.getPropertyName(),
                                      filteringEntity.getComparator(),
                                      filteringEntity.getComparatorValue());
    }
    else if (RemoteProviderFilterType.ROLE.equals(filteringEntity.getFilterType()))
    {
      // For role and group filters, the comparator value carries the rule text.
      return new FilterUserByRole(remoteProvider, filteringEntity.isInvertFilterRule(), filteringEntity.getComparatorValue());
    }
    else if (RemoteProviderFilterType.GROUP.equals(filteringEntity.getFilterType()))
    {
      return new FilterUserByGroup(remoteProvider, filteringEntity.isInvertFilterRule(), filteringEntity.getComparatorValue());
    }
    else
    {
      // Fallback for every filter type not matched above. Because the equals calls are made on the
      // constants, this also covers a null filter type. This filter is built only from the
      // provider and the comparator value.
      return new FilterUserByOrganization(remoteProvider, filteringEntity.getComparatorValue());
    }
  }

  /**
   * build the filter for the entity of type group
   * 
   * @param groupFilteringEntity this filter configuration
   * @param userResourceFiltering the user filter
   * @return the filter instance
   */
  private static RemoteResourceFiltering buildGroupFiltering(ScimRemoteProviderEntity remoteProvider,
                                                             ScimRemoteProviderFilteringEntity groupFilteringEntity,
                                                             RemoteResourceFiltering userResourceFiltering)
  {
    // The entity is non-null here because the caller checks it first. Any type other than
    // PROPERTY, including null, is handled by the role branch below.
    if (RemoteProviderFilterType.PROPERTY.equals(groupFilteringEntity.getFilterType()))
    {
      // The user filter, possibly null, is passed along with the group's own property condition.
      return new FilterGroupByProperty(remoteProvider,
                                       groupFilteringEntity.isInvertFilterRule(),
                                       groupFilteringEntity.getPropertyName(),
                                       groupFilteringEntity.getComparator(),
                                       groupFilteringEntity.getComparatorValue(),
                                       userResourceFiltering);
    }
    else
    {
      // The user filter is passed here as well, so a group filter always sees the same user filter
      // the map holds.
      return new FilterGroupByRole(remoteProvider,
                                   groupFilteringEntity.isInvertFilterRule(),
                                   groupFilteringEntity.getComparatorValue(),
                                   userResourceFiltering);
    }
  }
}
