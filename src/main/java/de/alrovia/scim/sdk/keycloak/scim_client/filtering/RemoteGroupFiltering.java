package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import java.util.Optional;

/**
 * removes all resources from the groups when the groups itself should be ignored
 */
public interface RemoteGroupFiltering
{

  /**
   * this implementation will prevent any user that is in a member of a group that is filtered out from being
   * transferred into the SCIM-Server
   */
  Optional<RemoteResourceFiltering> getUserResourceFilteringExtension();
}
