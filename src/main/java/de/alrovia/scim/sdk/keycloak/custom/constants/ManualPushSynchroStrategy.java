package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * this enumeration is used to determine the strategy for a manually pushed synchronisation.
 */
public enum ManualPushSynchroStrategy
{

  /**
   * will search all relevant remote resources and use bulk creates or updates
   */
  SEARCH_AND_BULK_STRATEGY,

  /**
   * will request each filtered resource by its keycloak-id-attribute and if it exists will update the remote resource.
   * If the resource is not existing it will be created
   */
  GET_AND_CREATE_OR_UPDATE_STRATEGY;
}
