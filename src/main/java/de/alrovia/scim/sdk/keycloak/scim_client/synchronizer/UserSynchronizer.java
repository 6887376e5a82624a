/*
 * Pushes single Keycloak users to a remote SCIM provider and removes them again, keeping the
 * remote id as an external-id attribute on the local user. synchronizeUser converts the user to
 * SCIM and creates it remotely when no external id is stored for this provider config; otherwise
 * it looks the remote user up by userName and updates it. createUser falls back to that same
 * lookup-then-update path when the server answers 409. deleteUser sends a delete only when an
 * external id is stored, and clears that attribute afterwards. All remote calls go through one
 * ScimRequestBuilder built in the constructor, and each synchronization outcome is a
 * ScimSynchroResult carrying success, a retry flag and the external id.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchronizer;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.resources.User;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.common.response.ListResponse;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication.ScimRequestBuilderCreator;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.helper.InfinispanCacheHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.users.UserConverterDatabaseToScim;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimSynchroResult;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unqualified calls to getExternalUserId, addExternalIdAttribute, deleteExternalId and
 * updateInfinispanCache come from the two helper interfaces, since the class extends nothing else.
 */
public class UserSynchronizer implements ScimClientTask, AttributeHelper, InfinispanCacheHelper
{

  private static final Logger log = LoggerFactory.getLogger(UserSynchronizer.class);

  private final KeycloakSession keycloakSession;

  /**
   * Supplies the provider config id used to key external ids, the base URL for log messages, and
   * the flags that decide which ids go into request bodies.
   */
  private final ScimClientProviderConfig scimClientConfig;

  /**
   * The user resource type plus its custom mappings; both the SCIM conversion and the endpoint
   * paths of create, update and delete come from it.
   */
  private final ResourceTypeWithCustomMappings userResourceTypeWithMappings;

  /**
   * Built once per synchronizer, so every create, list, update and delete request shares the same
   * connection settings.
   */
  private final ScimRequestBuilder scimRequestBuilder;

  public UserSynchronizer(KeycloakSession keycloakSession,
                          ScimClientProviderConfig scimClientConfig,
                          ResourceTypeWithCustomMappings userResourceTypeWithMappings)
  {
    this.keycloakSession = keycloakSession;
    this.scimClientConfig = scimClientConfig;
    this.userResourceTypeWithMappings = userResourceTypeWithMappings;
    // The entity manager is only used here to read the remote provider through a managed instance
    // while the request builder is created.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();

    ScimRemoteProviderEntity remoteProvider = scimClientConfig.getRemoteProvider();

    // merge returns a managed copy of the config's provider entity; the builder is created from
    // that copy, not from the original object.
    ScimRemoteProviderEntity remoteProviderProxy = entityManager.merge(remoteProvider);
    this.scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(remoteProviderProxy);
    // Detaching the copy after use means later flushes in this session do not write any changes
    // made to it back to the database.
    entityManager.detach(remoteProviderProxy);
  }

  public ScimSynchroResult synchronizeUser(RealmModel realmModel, UserModel userModel)
  {
    UserConverterDatabaseToScim converter = new UserConverterDatabaseToScim(userResourceTypeWithMappings,
                                                                            Collections.emptyList(),
                                                                            Collections.emptyList(),
                                                                            null);
    // The local Keycloak id is moved into externalId, and the body's id is kept only when the
    // config asks to send the local id.
    User userToCreate = converter.toScimModel(userModel);
    userToCreate.remove("meta");
    userToCreate.setExternalId(userModel.getId());
    if ( !scimClientConfig.isSendLocalIdInRequest() )
    {
      userToCreate.setId(null);
    }

    // The guard skips the pretty-printing cost when trace logging is off.
    if ( log.isTraceEnabled() )
    {
      log.trace("Sending user to remote provider:\n{}", userToCreate.toPrettyString());
    }

    ResourceType resourceType = userResourceTypeWithMappings.getResourceType();
    // A stored external id for this provider config means the user was already created remotely;
    // null sends the user down the create path.
    String externalId = getExternalUserId(keycloakSession,
                                          scimClientConfig.getId(),
                                          userModel).orElse(null);

    if ( externalId == null )
    {
      return createUser(realmModel, userModel, resourceType, userToCreate);
    }
    else
    {
      // The stored id only chooses this branch; the id used for the update comes from a fresh
      // userName lookup, which also rewrites the stored attribute.
      Optional<String> optionalExternalId = getExternalIdOfExistingUser(realmModel, userModel);
      if ( optionalExternalId.isPresent() )
      {
        return updateUser(userModel, optionalExternalId.get());
      }
    }
    // Reached only when a stored external id exists but the userName lookup returned nothing.
    log.info("User '{}' was not synchronized. Has already an externalId", userModel.getUsername());
    // Not successful, not retried and no external id.
    return new ScimSynchroResult(false, false, null, ResourceAssignment.USERS);
  }

  private ScimSynchroResult createUser(RealmModel realmModel,
                                       UserModel userModel,
                                       ResourceType resourceType,
                                       User userToCreate)
  {
    // create a new user on remote system
    ServerResponse<User> response = scimRequestBuilder.create(User.class, resourceType.getEndpoint())
                                                      .setResource(userToCreate)
                                                      .sendRequest();

    // synchronizationSuccessful and shouldRetry start from the create response and may be
    // overwritten by the 409 update path.
    boolean synchronizationSuccessful = response.isSuccess();
    boolean shouldRetry;
    String externalId;
    if ( synchronizationSuccessful )
    {
      // successfully created the user in remote scim system
      log.info("Successfully created user '{}' at remote SCIM provider '{}{}'",
               userModel.getUsername(),
               scimClientConfig.getBaseUrl(),
               userResourceTypeWithMappings.getResourceType().getEndpoint());
      User createdUser = response.getResource();
      externalId = createdUser.getId().get();
      // The remote server's id becomes the stored external id, which later runs use to pick update
      // or delete.
      addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, userModel, externalId);
      EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
      // Flushing writes the new attribute to the database within the current transaction before
      // the Infinispan cache entry for the user is refreshed.
      entityManager.flush();
      shouldRetry = false;
      updateInfinispanCache(keycloakSession, realmModel, userModel);
    }
    else if ( 409 == response.getHttpStatus() )
    {
      // the user already exists at remote scim system. Fetch the externalId
      Optional<String> optionalExternalId = getExternalIdOfExistingUser(realmModel, userModel);
      // The 409 path succeeds only if exactly one remote user matches the userName and the
      // following update succeeds.
      if ( optionalExternalId.isPresent() )
      {
        externalId = optionalExternalId.get();
        ScimSynchroResult updateResult = updateUser(userModel, optionalExternalId.get());

        // The update's outcome replaces the failed create's outcome, so a 409 followed by a good
        // update counts as success.
        synchronizationSuccessful = updateResult.isSynchronizationSuccessful();
        shouldRetry = updateResult.isShouldRetry();
      }
      else
      {
        // A failed lookup after a 409 is marked for retry.
        shouldRetry = true;
        externalId = null;
      }
    }
    else
    {
      externalId = null;
      shouldRetry = false;
    }

    // Example: a create answering 503 leaves shouldRetry false, since only 500, 401 and 403 are
    // added; a 409 whose update fails with 400 also stays false because 409 is not in that list.
    if ( !synchronizationSuccessful )
    {
      // The error body may not parse as a SCIM error, so the log falls back to the raw response
      // body.
      ErrorResponse errorResponse = response.getErrorResponse();
      log.info("Failed to create user '{}' at remote SCIM provider '{}{}': {}",
               userModel.getUsername(),
               scimClientConfig.getBaseUrl(),
               userResourceTypeWithMappings.getResourceType().getEndpoint(),
               Optional.ofNullable(errorResponse).map(JsonNode::toPrettyString).orElse(response.getResponseBody()));

      // retry a failed lookup of an existing user, server errors and authentication or authorization failures
      shouldRetry = shouldRetry || response.getHttpStatus() == 500 || response.getHttpStatus() == 401
                    || response.getHttpStatus() == 403;
    }

    // externalId is null on every failed create except a 409 whose lookup found the remote user.
    return new ScimSynchroResult(synchronizationSuccessful, shouldRetry, externalId, ResourceAssignment.USERS);
  }

  /**
   * we fetch the externalId of the user via GET-order. This may fail if the userName is not unique at remote
   * system
   */
  public Optional<String> getExternalIdOfExistingUser(RealmModel realmModel, UserModel userModel)
  {
    // The user resource type is read from the config mapping for USERS, not from the field, so a
    // config without a user mapping yields empty here.
    log.info("User '{}' does already exist on remote system. Trying to fetch externalId and updating resource",
             userModel.getUsername());
    ResourceType resourceType = scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS)
                                                .map(ResourceTypeWithCustomMappings::getResourceType)
                                                .orElse(null);
    if ( resourceType == null )
    {
      log.info("Cannot update user for remote system for missing user-assignment on remote resource-type");
      return Optional.empty();
    }
    // The list request filters on userName equality; any other attribute that differs between the
    // systems is not considered.
    ServerResponse<ListResponse<User>> response = scimRequestBuilder.list(User.class, resourceType.getEndpoint())
                                                                    .filter("userName",
                                                                            Comparator.EQ,
                                                                            userModel.getUsername())
                                                                    .build()
                                                                    .get()
                                                                    .sendRequest();
    if ( !response.isSuccess() )
    {
      // The filter text is rebuilt only for the log message.
      String filterExpression = String.format("%s %s \"%s\"",
                                              "userName",
                                              Comparator.EQ,
                                              userModel.getUsername());
      log.info("Was not able to retrieve user '{}' from remote system with list GET-filter '{}'",
               userModel.getUsername(),
               filterExpression);
      return Optional.empty();
    }
    ListResponse<User> listResponse = response.getResource();
    if ( log.isDebugEnabled() )
    {
      log.debug("Retrieved listResponse with users from remote system to fetch externalId of user '{}':\n{}",
                userModel.getUsername(),
                listResponse.toPrettyString());
    }
    List<User> listedUsers = listResponse.getListedResources();
    // Exactly one match is required; zero matches and several matches both end with an empty
    // result.
    if ( listedUsers.size() != 1 )
    {
      log.info("Cannot fetch externalId for user '{}' for remote system returned too many users. Returned '{}' instead of '1'",
               userModel.getUsername(),
               listedUsers.size());
      return Optional.empty();
    }

    User remoteUser = listedUsers.get(0);
    // A matched user without an id gives no external id, and the full representation is logged
    // only at debug level.
    String externalId = remoteUser.getId().orElse(null);
    if ( externalId == null )
    {
      log.info("Failed to fetch externalId for user '{}' because the remote system did not return the id-attribute",
               userModel.getUsername());
      if ( log.isDebugEnabled() )
      {
        log.debug("remoteUser representation:\n{}", remoteUser.toPrettyString());
      }
      return Optional.empty();
    }
    // The found remote id is stored as the user's external id, so a later synchronizeUser takes
    // the update branch.
    addExternalIdAttribute(keycloakSession,
                           scimClientConfig,
                           realmModel.getId(),
                           ResourceAssignment.USERS,
                           userModel.getId(),
                           externalId);

    return Optional.of(externalId);
  }

  public ScimSynchroResult updateUser(UserModel userModel, String externalId)
  {
    log.info("Fetching the externalId of user '{}' was successful. Trying to update the remote resource with id '{}'",
             userModel.getUsername(),
             externalId);
    // The user is converted afresh, independent of any body built by the caller.
    UserConverterDatabaseToScim converter = new UserConverterDatabaseToScim(userResourceTypeWithMappings,
                                                                            Collections.emptyList(),
                                                                            Collections.emptyList(),
                                                                            null);
    User user = converter.toScimModel(userModel);
    user.remove("meta");

    // The local id is captured before the body's id may be cleared or replaced, so externalId
    // always carries the Keycloak id.
    String localId = user.getId().get();
    if ( !scimClientConfig.isSendLocalIdInRequest() )
    {
      user.setId(null);
    }
    // Example: with sendLocalId false and sendExternalIdAsId true the body id is the remote id;
    // with both false it has no id; with only sendLocalId true it keeps the local id.
    if ( scimClientConfig.isSendExternalIdAsIdInRequest() )
    {
      user.setId(externalId);
    }
    user.setExternalId(localId);
    // The update is addressed by the remote id in the path, whatever id the body carries.
    ServerResponse<User> response = scimRequestBuilder.update(User.class,
                                                              userResourceTypeWithMappings.getResourceType()
                                                                                          .getEndpoint(),
                                                              externalId)
                                                      .setResource(user)
                                                      .sendRequest();
    if ( !response.isSuccess() )
    {
      log.info("Failed to update user '{}' on remote system:\n{}",
               userModel.getUsername(),
               response.getResponseBody());
      // Update failures are never marked for retry, but the external id is still returned.
      return new ScimSynchroResult(false, false, externalId, ResourceAssignment.USERS);
    }
    log.info("Successfully updated user '{}' on remote system.", userModel.getUsername());
    return new ScimSynchroResult(true, false, externalId, ResourceAssignment.USERS);
  }

  public ScimSynchroResult deleteUser(RealmModel realmModel, SynchronizerUserWrapper userToDelete)
  {
    // fetch the externalId of the user that should be deleted
    String externalId = getExternalUserId(keycloakSession,
                                          scimClientConfig.getId(),
                                          realmModel.getId(),
                                          userToDelete.getId()).orElse(null);
    // Without a stored external id no request is sent, and the result is neither successful nor
    // retried.
    if ( externalId == null )
    {
      // the user was not synchronized. No need to delete it
      log.info("Failed to delete user '{}' at remote SCIM provider '{}{}'. Reason: missing externalId",
               userToDelete.getName(),
               scimClientConfig.getBaseUrl(),
               userResourceTypeWithMappings.getResourceType().getEndpoint());
      return new ScimSynchroResult(false, false, null, ResourceAssignment.USERS);
    }
    else
    {
      // remove the user from remote system
      ServerResponse<User> response = scimRequestBuilder.delete(User.class,
                                                                userResourceTypeWithMappings.getResourceType()
                                                                                            .getEndpoint(),
                                                                externalId)
                                                        .sendRequest();
      boolean synchronizationSuccessful = response.isSuccess();
      boolean shouldRetry;
      if ( synchronizationSuccessful )
      {
        // successfully deleted the user in remote scim client
        log.info("Successfully deleted user '{}' at remote SCIM provider '{}{}'",
                 userToDelete.getName(),
                 scimClientConfig.getBaseUrl(),
                 userResourceTypeWithMappings.getResourceType().getEndpoint());
        shouldRetry = false;

        // now delete the externalId attribute
        deleteExternalId(keycloakSession,
                         scimClientConfig,
                         realmModel.getId(),
                         ResourceAssignment.USERS,
                         userToDelete.getId());
      }
      else
      {
        ErrorResponse errorResponse = response.getErrorResponse();
        log.info("Failed to delete user '{}' at remote SCIM provider '{}{}': {}",
                 userToDelete.getName(),
                 scimClientConfig.getBaseUrl(),
                 userResourceTypeWithMappings.getResourceType().getEndpoint(),
                 Optional.ofNullable(errorResponse).map(JsonNode::toPrettyString).orElse(response.getResponseBody()));

        // retry only on server errors and authentication or authorization failures
        shouldRetry = response.getHttpStatus() == 500 || response.getHttpStatus() == 401
                      || response.getHttpStatus() == 403;
      }
      // The external id is returned on success and on failure alike.
      return new ScimSynchroResult(synchronizationSuccessful, shouldRetry, externalId, ResourceAssignment.USERS);
    }
  }

  @Override
  public ScimClientProviderConfig getScimClientConfig()
  {
    // The config this task works against, required by ScimClientTask.
    return scimClientConfig;
  }
}
