package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups;

import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ResourceUpdater;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.MissingExternalIdException;

import java.util.List;

import org.keycloak.models.KeycloakSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * interface that allows the creation of group-resource-updaters based on the configured strategies
 */
public interface GroupUpdateHelper extends AttributeHelper
{

  Logger log = LoggerFactory.getLogger(GroupUpdateHelper.class);

  /**
   * retrieves the configured resource-updater
   *
   * @param keycloakSession the session we are operating in
   * @param realmId the id of the realm the group belongs to
   * @param groupWrapper the wrapper holding the information of the updated group
   * @param scimClientConfig the configuration of the scim-client-provider
   * @param resourceTypeWithCustomMappings the resource type together with its update- and naming-strategies and an
   *          optional filtering extension for the remote system
   * @param remoteOperations the remote operations of the update
   * @return the configured resource-updater
   * @throws MissingExternalIdException this exception is thrown if the model is missing an "externalId" attribute
   */
  default ResourceUpdater getGroupUpdateHandler(KeycloakSession keycloakSession,
                                                String realmId,
                                                SynchronizerGroupUpdateWrapper groupWrapper,
                                                ScimClientProviderConfig scimClientConfig,
                                                ResourceTypeWithCustomMappings resourceTypeWithCustomMappings,
                                                List<ScimRemoteOperationEntity> remoteOperations)
    throws MissingExternalIdException
  {
    final ScimClientUpdateStrategy updateStrategy = resourceTypeWithCustomMappings.getUpdateStrategy();
    final AttributeNameMappingStrategyType namingStrategy = resourceTypeWithCustomMappings.getAttributeNamingStrategy();
    log.debug("Updating group with '{}' update-strategy and using '{}' attribute-naming-strategy",
              updateStrategy,
              namingStrategy);

    // The external id is looked up by the client configuration, the realm and the local group id;
    // a group never mapped to a remote resource has none.
    final String externalId = this.getExternalGroupId(keycloakSession,
                                                      scimClientConfig.getId(),
                                                      realmId,
                                                      groupWrapper.getId())
                                  .orElse(null);
    // Without an external id the remote resource cannot be addressed, so no updater is built and
    // the caller gets a MissingExternalIdException.
    if (externalId == null)
    {
      throw new MissingExternalIdException("Resource is missing an 'externalId' attribute");
    }

    final ResourceUpdater resourceUpdater;
    // FULL_UPDATE and PATCH_RESOURCE are checked explicitly; every other strategy value, null
    // included, falls through to path-based patch operations.
    if (ScimClientUpdateStrategy.FULL_UPDATE.equals(updateStrategy))
    {
      resourceUpdater = new FullGroupUpdate(keycloakSession,
                                            scimClientConfig,
                                            groupWrapper,
                                            externalId,
                                            remoteOperations,
                                            namingStrategy);
    }
    else if (ScimClientUpdateStrategy.PATCH_RESOURCE.equals(updateStrategy))
    {
      resourceUpdater = new PatchGroupAsResourceUpdate(keycloakSession,
                                                       scimClientConfig,
                                                       groupWrapper,
                                                       externalId,
                                                       remoteOperations,
                                                       namingStrategy);
    }
    else
    {
      // This is the default branch for any strategy not matched above.
      resourceUpdater = new PatchGroupPathOpsUpdate(keycloakSession,
                                                    scimClientConfig,
                                                    groupWrapper,
                                                    externalId,
                                                    remoteOperations,
                                                    namingStrategy);
    }
    return resourceUpdater;
  }
}
