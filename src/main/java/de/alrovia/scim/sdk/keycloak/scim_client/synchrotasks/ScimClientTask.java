/*
 * Shared helpers for SCIM client tasks. They load the queued remote operations for one realm,
 * remote provider and local resource, and resolve an embedded reference of the form
 * ${externalId:<assignment>:<localId>} in each operation's value into the external id known for
 * that local user or group. getRemoteOperations passes every loaded entity through
 * handleExternalIdReference. That method parses the reference with
 * parseResourceDetailsFromExternalIdRef, loads the referenced resource and asks the client config
 * whether it is excluded. An excluded resource yields null, which the stream filter drops.
 * Implementers must supply getScimClientConfig, which the resolution step calls for the user
 * lookup and the exclusion checks.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimGroupModelDelegate;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimUserModelDelegate;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.RemoteOperationStopException;

import jakarta.persistence.EntityManager;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.GroupAdapter;
import org.keycloak.models.jpa.UserAdapter;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.UserEntity;

/**
 * common helper methods for the tasks of the scim client
 *
 */
public interface ScimClientTask extends AttributeHelper
{

  /**
   * Group 1 captures the assignment text, which later goes to ResourceAssignment.valueOf, so it
   * must equal a constant name. Group 2 captures the local id lazily up to the first closing
   * brace, so an id cannot contain '}'.
   */
  public static final Pattern EXTERNAL_ID_REF_PATTERN = Pattern.compile("\\$\\{" + "externalId" + ":("
                                                                        + ResourceAssignment.USERS + "|"
                                                                        + ResourceAssignment.GROUPS
                                                                        + "):(.*?)}");

  /**
   * Uses find rather than matches, so the reference may sit inside a longer value, and only the
   * first occurrence is parsed. The matcher is returned still positioned on that match so the
   * caller can call replaceFirst on it.
   */
  public static Triple<String, ResourceAssignment, Matcher> parseResourceDetailsFromExternalIdRef(String externalIdRef)
  {
    final Matcher matcher = EXTERNAL_ID_REF_PATTERN.matcher(externalIdRef);
    String localResourceId;
    ResourceAssignment resourceAssignment;
    if (matcher.find())
    {
      resourceAssignment = ResourceAssignment.valueOf(matcher.group(1));
      localResourceId = matcher.group(2);
      return Triple.of(localResourceId, resourceAssignment, matcher);
    }
    else
    {
      // Unchecked, so when raised inside the stream mapping of getRemoteOperations it escapes to
      // whoever consumes the stream instead of letting a malformed value through.
      throw new RemoteOperationStopException(String.format("Cannot update resource because the externalIdReference "
                                                           + "'%s' is malformed.",
                                                           externalIdRef));
    }
  }

  /**
   * @return the configuration of the scim client
   */
  public ScimClientProviderConfig getScimClientConfig();

  /**
   * @param keycloakSession the keycloak session
   * @param realmId the realm we are currently working on
   * @param remoteProviderId the remote provider id
   * @param resourceId the id of the group or user we are currently working on
   * @return the stream of operations to execute
   */
  public default Stream<ScimRemoteOperationEntity> getRemoteOperations(KeycloakSession keycloakSession,
                                                                       String realmId,
                                                                       String remoteProviderId,
                                                                       String resourceId)
  {
    final EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // Ordering by id ascending makes the operations come back in the order their ids were
    // assigned.
    final String jql = "select SRO from ScimRemoteOperationEntity SRO\n" + " where SRO.realmId = :realmId\n"
                       + "   and SRO.scimRemoteProviderId = :remoteProviderId\n"
                       + "   and SRO.resourceId = :resourceId\n"
                       + "order by SRO.id asc\n";
    // The mapping and null filter are lazy, so reference resolution and any exception it throws
    // happen only as the caller consumes the stream.
    return entityManager.createQuery(jql, ScimRemoteOperationEntity.class)
                        .setParameter("realmId", realmId)
                        .setParameter("remoteProviderId", remoteProviderId)
                        .setParameter("resourceId", resourceId)
                        .getResultStream()
                        .map(remoteOperation -> handleExternalIdReference(keycloakSession, remoteOperation))
                        .filter(Objects::nonNull);
  }

  public default ScimUserModelDelegate getUserById(KeycloakSession keycloakSession,
                                                   ScimClientProviderConfig scimClientConfig,
                                                   RealmModel realmModel,
                                                   String userId)
  {
    // Direct entity lookup is chosen only when the table list strategy is exactly USER_ENTITY;
    // every other strategy goes through the session's user provider.
    return getUserById(keycloakSession,
                       scimClientConfig.getTableListStrategy().equals(TableListStrategy.USER_ENTITY),
                       realmModel,
                       userId);
  }

  public default ScimUserModelDelegate getUserById(KeycloakSession keycloakSession,
                                                   boolean useDefaultUserTables,
                                                   RealmModel realmModel,
                                                   String userId)
  {
    // The JPA branch reads UserEntity directly and wraps it in a UserAdapter inside a new
    // delegate, throwing when the id is unknown.
    if (useDefaultUserTables)
    {
      final EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
      final UserEntity userEntity = entityManager.find(UserEntity.class, userId);
      if (userEntity == null)
      {
        throw new RuntimeException(String.format("User with id '%s' does not exist", userId));
      }
      return new ScimUserModelDelegate(realmModel, new UserAdapter(keycloakSession, realmModel, entityManager,
                                                                   userEntity),
                                       keycloakSession);
    }
    else
    {
      // The cast only holds if the registered user provider returns ScimUserModelDelegate
      // instances, and unlike the other branch no existence check is made here.
      return (ScimUserModelDelegate)keycloakSession.users().getUserById(realmModel, userId);
    }
  }

  public default ScimGroupModelDelegate getGroupById(KeycloakSession keycloakSession,
                                                     RealmModel realmModel,
                                                     String groupId)
  {
    // Always reads the GroupEntity through JPA and throws a RuntimeException for an unknown id,
    // mirroring the user lookup's direct branch.
    final EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    final GroupEntity groupEntity = entityManager.find(GroupEntity.class, groupId);
    if (groupEntity == null)
    {
      throw new RuntimeException(String.format("Group with id '%s' does not exist", groupId));
    }
    return new ScimGroupModelDelegate(realmModel, new GroupAdapter(keycloakSession, realmModel, entityManager,
                                                                   groupEntity),
                                      keycloakSession);
  }

  /**
   * this will check if given remote operation contains an external id reference. In case one is found the first
   * externalId reference is resolved using the local data base
   * 
   * @param keycloakSession ths current keycloak session
   * @param remoteOperation the current remote operation
   * @return the remote operation with resolved external id reference or null if the referenced resource is excluded
   */
  private ScimRemoteOperationEntity handleExternalIdReference(KeycloakSession keycloakSession,
                                                              ScimRemoteOperationEntity remoteOperation)
  {
    final String operationValue = remoteOperation.getValue();
    // Operations without the reference flag, or with a blank value, are returned untouched and
    // never parsed.
    if (!remoteOperation.isWithExternalIdRef() || StringUtils.isBlank(operationValue))
    {
      return remoteOperation;
    }
    final Triple<String, ResourceAssignment, Matcher> localIdRefernce = parseResourceDetailsFromExternalIdRef(operationValue);
    final String localResourceId = localIdRefernce.getLeft();
    final ResourceAssignment resourceAssignment = localIdRefernce.getMiddle();

    String externalId;
    // The realm comes from the operation's own realm id, not from any caller context.
    final RealmModel realm = keycloakSession.realms().getRealm(remoteOperation.getRealmId());

    if (ResourceAssignment.USERS.equals(resourceAssignment))
    {
      final ScimUserModelDelegate userModel = getUserById(keycloakSession, getScimClientConfig(), realm,
                                                          localResourceId);
      // Returning null for an excluded user makes getRemoteOperations filter the operation out
      // entirely.
      boolean mustUserBeExcluded = getScimClientConfig().mustResourceBeExcluded(keycloakSession, userModel);
      if (mustUserBeExcluded)
      {
        return null;
      }
      else
      {
        externalId = getExternalUserId(keycloakSession, remoteOperation.getScimRemoteProviderId(),
                                       remoteOperation.getRealmId(), localResourceId).orElse(null);
      }
    }
    else
    {
      // Groups are loaded through the session's group provider and cast, not through getGroupById,
      // so the cast assumes that provider returns the delegate type.
      final ScimGroupModelDelegate groupModel = (ScimGroupModelDelegate)keycloakSession.groups()
                                                                                      .getGroupById(realm,
                                                                                                    localResourceId);
      boolean mustGroupBeExcluded = getScimClientConfig().mustResourceBeExcluded(keycloakSession, groupModel);
      if (mustGroupBeExcluded)
      {
        return null;
      }
      else
      {
        externalId = getExternalGroupId(keycloakSession, remoteOperation.getScimRemoteProviderId(),
                                        remoteOperation.getRealmId(), localResourceId).orElse(null);
      }
    }

    // When no external id is stored yet, the operation is returned with its placeholder still in
    // the value.
    if (externalId == null)
    {
      return remoteOperation;
    }
    // so we have the external id
    String replacedValue = localIdRefernce.getRight().replaceFirst(Matcher.quoteReplacement(externalId));
    remoteOperation.setValue(replacedValue);
    // The whole replaced value, not just the resolved id, is stored as the operation's external
    // id.
    remoteOperation.setExternalId(replacedValue);
    return remoteOperation;

  }
}
