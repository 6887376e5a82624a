/*
 * Runs a push synchronization to a remote SCIM provider when a remote-synchronization resource is
 * updated; create, get, list and delete always throw NotImplementedException. updateResource first
 * calls getPushSynchroHandler, which loads the remote provider entity by id and checks that it
 * exists, is enabled and is mapped to a realm. It then picks that provider's client configuration
 * from the realm's configuration list. The resulting PushSynchroHandler gets the same session and
 * entity manager, and its synchronize call fills and returns the response resource.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.synchronization;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.NotImplementedException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteSynchroResource;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.response.PartialListResponse;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RealmEntity;

/**
 * this handler will execute the requested remote synchronizations
 */
public class RemoteSynchroResourceHandler extends ResourceHandler<RemoteSynchroResource>
  implements KeycloakBackendHandler
{

  /**
   * Synchronizations are only started through updateResource, so creating a resource is rejected.
   */
  @Override
  public RemoteSynchroResource createResource(RemoteSynchroResource resource, Context context)
  {
    throw new NotImplementedException("Not implemented");
  }

  @Override
  public RemoteSynchroResource getResource(String id,
                                           List<SchemaAttribute> attributes,
                                           List<SchemaAttribute> excludedAttributes,
                                           Context context)
  {
    throw new NotImplementedException("Not implemented");
  }

  /**
   * No stored list of synchronizations is kept, so listing is rejected as well.
   */
  @Override
  public PartialListResponse<RemoteSynchroResource> listResources(long startIndex,
                                                                  int count,
                                                                  FilterNode filter,
                                                                  SchemaAttribute sortBy,
                                                                  SortOrder sortOrder,
                                                                  List<SchemaAttribute> attributes,
                                                                  List<SchemaAttribute> excludedAttributes,
                                                                  Context context)
  {
    throw new NotImplementedException("Not implemented");
  }

  /**
   * triggers the actual synchronization and returns the resource object filled with the operation results
   * 
   * @param resource the resource with the options for the synchronization, e.g. synchronization and resource type, etc.
   * @param context the scim sdk context
   * @return the filled resource with the current synchronization results
   */
  @Override
  public RemoteSynchroResource updateResource(RemoteSynchroResource resource, Context context)
  {
    // The id is the remote provider id; Optional.get throws NoSuchElementException if the request
    // carries no id, before any database access.
    final String remoteProviderId = resource.getId().get();
    final PushSynchroHandler pushSynchroHandler = getPushSynchroHandler(context, remoteProviderId);

    // synchronize loads the provider entity again by this id and binds its realm to the session
    // context before choosing user or group handling.
    return pushSynchroHandler.synchronize(resource);
  }

  /**
   * this method identifies all mandatory objects for the execution of the push-synchronization
   * 
   * @param context the SCIM SDK context
   * @param remoteProviderId the remote-provider on which the requested synchronization will be executed
   * @return the {@link PushSynchroHandler} for the push-synchronization execution
   */
  public PushSynchroHandler getPushSynchroHandler(Context context, String remoteProviderId)
  {
    // The session comes from the SCIM context, and the entity manager is derived from that
    // session, so every lookup and the later handler run in one persistence context.
    final KeycloakSession keycloakSession = getKeycloakSession(context);
    final EntityManager entityManager = getEntityManager(keycloakSession);
    final ScimRemoteProviderEntity remoteProvider = entityManager.find(ScimRemoteProviderEntity.class, remoteProviderId);
    // An unknown id is reported as not found, which differs from PushSynchroHandler, where the
    // same case raises BadRequestException.
    if (remoteProvider == null)
    {
      throw new NotFoundException(String.format("Remote provider with id '%s' not found", remoteProviderId));
    }
    // A disabled provider is also reported as not found, so it cannot be synchronized even though
    // its entity exists.
    if (!remoteProvider.isEnabled())
    {
      throw new NotFoundException(String.format("Remote provider with id '%s' is disabled", remoteProviderId));
    }
    // ofNullable covers a provider with no realm mapping: both a null mapping and a null realm id
    // end in the bad-request error below.
    String realmId = Optional.ofNullable(remoteProvider.getRealmMapping()).map(RealmEntity::getId).orElse(null);
    if (realmId == null)
    {
      throw new BadRequestException(String.format("Remote provider with id '%s' has no assigned realm",
                                                  remoteProviderId));
    }
    // Only the configurations of the provider's own realm are searched, and the match is by exact
    // id equality, so a provider whose configuration is not listed for that realm fails here even
    // after passing the checks above.
    ScimClientProviderConfig scimClientConfig = ScimClientConfigProvider.getProvider()
                                                                        .getScimClientConfigList(keycloakSession,
                                                                                                 realmId)
                                                                        .stream()
                                                                        .filter(config -> config.getId()
                                                                                                .equals(remoteProviderId))
                                                                        .findAny()
                                                                        .orElseThrow(() -> {
                                                                          // trim removes the line break that the closing
                                                                          // delimiter of the text block leaves at the end,
                                                                          // then the id and realm id are inserted in that
                                                                          // order.
                                                                          String errorMessage = """
                                                                                                  Remote provider with id '%s' and bound to realm '%s' seems to be disabled.
                                                                                                  """.trim()
                                                                                                    .formatted(remoteProviderId,
                                                                                                               realmId);
                                                                          return new IllegalStateException(errorMessage);
                                                                        });


    // A new handler is built on every call; it keeps no state between synchronization rounds,
    // because start index and counts travel in the request and response resources.
    return new PushSynchroHandler(keycloakSession, entityManager, scimClientConfig);
  }

  @Override
  public void deleteResource(String id, Context context)
  {
    // Deletion is rejected in the same way as create, get and list.
    throw new NotImplementedException("Not implemented");
  }
}
