package de.alrovia.scim.sdk.keycloak.administration.backend.scim.serviceprovider;

import de.alrovia.scim.sdk.common.resources.complex.BulkConfig;
import de.alrovia.scim.sdk.common.resources.complex.ChangePasswordConfig;
import de.alrovia.scim.sdk.common.resources.complex.ETagConfig;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.resources.complex.SortConfig;
import de.alrovia.scim.sdk.keycloak.custom.resources.KeycloakPatchConfig;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints.ScimServiceProviderEndpointDefinition;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RealmInfos;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimServiceProvider;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;

import java.util.List;
import java.util.Optional;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * converts the database representation of a service provider configuration to its scim representation
 */
public final class ServiceProviderToScimConverter
{

  /**
   * @param realmEntity the realm of the configuration
   * @param serviceProvider the service provider configuration of the realm
   * @param availableClients the clients of the realm that can be authorized, empty for no realm infos
   * @param availableRoles the realm roles of the realm, empty for no realm infos
   * @return the scim representation
   */
  public static ScimServiceProvider toScimRepresentation(RealmEntity realmEntity,
                                                         ScimServiceProviderEntity serviceProvider,
                                                         List<ClientEntity> availableClients,
                                                         List<RoleEntity> availableRoles)
  {
    List<ScimServiceProvider.AuthorizedClient> authorizedClients;
    // a configuration without authorized clients gives an empty list, never null
    authorizedClients = Optional.ofNullable(serviceProvider.getAuthorizedClients())
                                .orElse(List.of())
                                .stream()
                                .map(client -> ScimServiceProvider.AuthorizedClient.builder()
                                                                                   .id(client.getId())
                                                                                   .clientId(client.getClientId())
                                                                                   .build())
                                .toList();
    // the realm infos are always built but only returned when there is at least one client or
    // role. realmEntity must not be null, because its id is read here and in the realm reference
    // below
    RealmInfos realmInfos = RealmInfos.builder()
                                      .id(realmEntity.getId())
                                      .availableClients(availableClients.stream()
                                                                        .map(client -> RealmInfos.AvailableClient.builder()
                                                                                                                 .id(client.getId())
                                                                                                                 .clientId(client.getClientId())
                                                                                                                 .build())
                                                                        .toList())
                                      .availableRoles(availableRoles.stream()
                                                                    .map(role -> RealmInfos.AvailableRole.builder()
                                                                                                         .id(role.getId())
                                                                                                         .name(role.getName())
                                                                                                         .build())
                                                                    .toList())
                                      .build();
    // empty client and role lists are how callers ask for a representation without realm infos, as
    // the list endpoint does
    boolean hasRealmInfos = !availableClients.isEmpty() || !availableRoles.isEmpty();
    return ScimServiceProvider.builder()
                              .id(serviceProvider.getId())
                              .realm(ScimServiceProvider.Realm.builder()
                                                              .id(realmEntity.getId())
                                                              .name(realmEntity.getName())
                                                              .build())
                              .active(serviceProvider.isEnabled())
                              .userStorageProviderInUse(serviceProvider.isUserStorageProviderInUse())
                              .caseInsensitiveValidation(serviceProvider.isValidateAttributesCaseInsensitive())
                              .tableListStrategy(Optional.ofNullable(serviceProvider.getTableListStrategy())
                                                         .map(Enum::name)
                                                         .orElse(null))
                              .useDefaultValuesOnRequest(serviceProvider.isUseDefaultValuesOnRequest())
                              .useDefaultValuesOnResponse(serviceProvider.isUseDefaultValuesOnResponse())
                              .useOrganizations(serviceProvider.isUseOrganizations())
                              .ignoreRequiredAttributeOnResponse(serviceProvider.isIgnoreRequiredAttributeOnResponse())
                              .ignoreRequiredExtensionOnResponse(serviceProvider.isIgnoreRequiredExtensionOnResponse())
                              .limitClientAccess(serviceProvider.isLimitClientAccess())
                              .patchConfig(KeycloakPatchConfig.builder()
                                                              .supported(serviceProvider.isPatchSupported())
                                                              .ignoreUnknownAttributes(serviceProvider.isPatchIgnoreUnknownAttribute())
                                                              .activateSailsPointWorkaround(serviceProvider.isSailsPointWorkaroundActive())
                                                              .activateMsAzureWorkaround(serviceProvider.isMsAzureFilterWorkaroundActive())
                                                              .activateMsAzureValueSubAttributeWorkaround(serviceProvider.isMsAzureValueSubAttributeWorkaroundActive())
                                                              .msAzureComplexSimpleValueWorkaroundActive(serviceProvider.isMsAzureComplexSimpleValueWorkaroundActive())
                                                              .patchReturnResources(serviceProvider.isPatchReturnResources())
                                                              .build())
                              .eTagConfig(ETagConfig.builder().supported(serviceProvider.isEtagSupported()).build())
                              .bulkConfig(BulkConfig.builder()
                                                    .supported(serviceProvider.isBulkSupported())
                                                    .maxOperations(serviceProvider.getBulkMaxOperations())
                                                    .maxPayloadSize(serviceProvider.getBulkMaxPayloadSize())
                                                    .supportBulkGet(serviceProvider.isSupportBulkGet())
                                                    .returnResourcesEnabled(serviceProvider.isBulkReturnResourcesEnabled())
                                                    .returnResourcesByDefault(serviceProvider.isBulkReturnResourcesByDefault())
                                                    .build())
                              .filterConfig(FilterConfig.builder()
                                                        .supported(serviceProvider.isFilterSupported())
                                                        .maxResults(serviceProvider.getFilterMaxResults())
                                                        .build())
                              .changePasswordConfig(ChangePasswordConfig.builder()
                                                                        .supported(serviceProvider.isChangePasswordSupported())
                                                                        .build())
                              .sortConfig(SortConfig.builder().supported(serviceProvider.isSortSupported()).build())
                              .authorizedClients(authorizedClients)
                              .realmInfos(hasRealmInfos ? realmInfos : null)
                              .meta(Meta.builder()
                                        .resourceType(ScimServiceProviderEndpointDefinition.RESOURCE_TYPE_NAME)
                                        .created(serviceProvider.getCreated())
                                        .lastModified(serviceProvider.getLastModified())
                                        .build())
                              .build();
  }

  /**
   * the class holds only static methods and is never instantiated
   */
  private ServiceProviderToScimConverter()
  {

  }
}
