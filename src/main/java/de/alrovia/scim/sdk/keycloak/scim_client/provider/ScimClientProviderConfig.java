package de.alrovia.scim.sdk.keycloak.scim_client.provider;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimGroupModelDelegate;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimUserModelDelegate;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;

import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * the configuration of a remote SCIM provider together with the resource types to which users and groups are sent
 */
@RequiredArgsConstructor
public class ScimClientProviderConfig implements AttributeHelper
{

  /**
   * the remote provider
   */
  @Getter
  private final ScimRemoteProviderEntity remoteProvider;

  /**
   * the resource types of the remote provider by the resources they receive
   */
  private final Map<ResourceAssignment, ResourceTypeWithCustomMappings> resourceTypeMappings;

  public String getId()
  {
    return remoteProvider.getId();
  }

  public String getName()
  {
    return remoteProvider.getName();
  }

  public String getBaseUrl()
  {
    return remoteProvider.getBaseUrl();
  }

  public TableListStrategy getTableListStrategy()
  {
    return remoteProvider.getTableListStrategy();
  }

  public boolean isUserStorageProviderInUse()
  {
    return remoteProvider.isUserStorageProviderInUse();
  }

  public boolean isSendLocalIdInRequest()
  {
    return remoteProvider.isSendLocalIdInRequest();
  }

  public boolean isSendExternalIdAsIdInRequest()
  {
    return remoteProvider.isSendExternalIdAsIdInRequest();
  }

  public boolean isPatchSupported()
  {
    return remoteProvider.isPatchSupported();
  }

  public boolean isBulkSupported()
  {
    return remoteProvider.isBulkSupported();
  }

  /**
   * @return the resource type of the remote provider that receives the given resources
   */
  public Optional<ResourceTypeWithCustomMappings> getResourceTypeMapping(ResourceAssignment resourceAssignment)
  {
    return Optional.ofNullable(resourceTypeMappings.get(resourceAssignment));
  }

  /**
   * @return true if the remote provider has an enabled resource type for the given resources
   */
  public boolean isConfigActive(ResourceAssignment resourceAssignment)
  {
    return getResourceTypeMapping(resourceAssignment).map(mapping -> !mapping.getResourceType()
                                                                            .getFeatures()
                                                                            .isResourceTypeDisabled())
                                                     .orElse(false);
  }

  /**
   * @param resource the user or group model
   * @return true if the filter of the resource type does not let the resource pass to the remote provider
   */
  public boolean mustResourceBeExcluded(KeycloakSession keycloakSession,
                                        RealmModel realmModel,
                                        Object resource,
                                        ResourceAssignment resourceAssignment)
  {
    RemoteResourceFiltering resourceFiltering = getResourceTypeMapping(resourceAssignment).map(ResourceTypeWithCustomMappings::getRemoteResourceFiltering)
                                                                                          .orElse(null);
    return resourceFiltering != null && !resourceFiltering.doesFilterMatch(keycloakSession, realmModel, resource);
  }

  public boolean mustResourceBeExcluded(KeycloakSession keycloakSession, ScimUserModelDelegate user)
  {
    return mustResourceBeExcluded(keycloakSession, user.getRealmModel(), user, ResourceAssignment.USERS);
  }

  public boolean mustResourceBeExcluded(KeycloakSession keycloakSession, ScimGroupModelDelegate group)
  {
    return mustResourceBeExcluded(keycloakSession, group.getRealmModel(), group, ResourceAssignment.GROUPS);
  }
}
