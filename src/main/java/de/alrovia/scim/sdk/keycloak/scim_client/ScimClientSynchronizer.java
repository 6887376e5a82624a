/*
 * Records SCIM remote operations for each running Hibernate transaction and, once that transaction
 * has committed, turns them into synchronization work against every SCIM client configured for the
 * realm. During a Keycloak session the add…Operation methods build one ScimRemoteOperationEntity
 * per client config and store it with a typed key in one of six static UpdateOperationHandler
 * instances. The handlers are split by create, update, delete and organization change.
 * startScimClientUpdateOperation then goes through each handler with the same transaction,
 * resolves every stored key into a wrapper in a fresh session, and passes it to the matching
 * add…Task method. Create and delete tasks run at once in their own Keycloak transaction, while
 * update tasks are scheduled as cluster-aware timer tasks. Every method that records or processes
 * operations does nothing until setKeycloakSessionFactory has supplied a factory.
 */
package de.alrovia.scim.sdk.keycloak.scim_client;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimUserModelDelegate;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerEntityWrapper;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupWrapper;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.FilterUserByOrganization;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.GroupSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.RemoteOperationStopException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.ResourceExcludedException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.ScimCreateGroupTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.ScimDeleteGroupTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.ScimUpdateGroupTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users.ScimCreateUserTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users.ScimDeleteUserTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users.ScimUpdateUserByOrganizationTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users.ScimUpdateUserTask;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdType;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeFederatedOrganizationUpdate;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeFederatedUserDelete;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeFederatedUserUpdate;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeGroup;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeGroupDelete;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeGroupEntity;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeOrganization;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeOrganizationUpdate;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeUser;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeUserDelete;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.ResourceIdTypeUserUpdate;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.UpdateOperationHandler;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakSessionTask;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.scheduled.ClusterAwareScheduledTaskRunner;
import org.keycloak.timer.TimerProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance of this class holds the in memory map for scheduled update operations that should be executed at the
 * next time the accommodated event in a hibernate-session is committed.
 */
@SuppressWarnings("checkstyle:LineLength")
public final class ScimClientSynchronizer implements AttributeHelper
{

  /**
   * the logger for this class
   */
  private static final Logger log = LoggerFactory.getLogger(ScimClientSynchronizer.class);

  /**
   * holds the instance of this class
   */
  private static final ScimClientSynchronizer INSTANCE = new ScimClientSynchronizer();

  /**
   * the map that holds the information for newly created users
   */
  private static final UpdateOperationHandler<ResourceIdTypeUser> USER_CREATE_OPERATION_HANDLER = new UpdateOperationHandler<>();

  /**
   * holds information about scheduled remote operations for user deletions
   */
  private static final UpdateOperationHandler<ResourceIdTypeUser> USER_DELETE_OPERATION_HANDLER = new UpdateOperationHandler<>();

  /**
   * holds information about scheduled remote operations for group deletions
   */
  private static final UpdateOperationHandler<ResourceIdTypeGroup> GROUP_DELETE_OPERATION_HANDLER = new UpdateOperationHandler<>();

  /**
   * holds the in memory data for users that should be updated at the remote resource
   */
  private static final UpdateOperationHandler<ResourceIdTypeUser> USER_UPDATE_OPERATION_HANDLER = new UpdateOperationHandler<>();

  /**
   * holds the in memeory data for users that should get a membership change at the remote resource
   */
  private static final UpdateOperationHandler<ResourceIdTypeUser> ORGANIZATION_UPDATE_OPERATION_HANDLER = new UpdateOperationHandler<>();

  /**
   * holds the in memeory data for nested groups that should be updates at the remote resource
   */
  private static final UpdateOperationHandler<ResourceIdTypeGroupEntity> GROUP_UPDATE_OPERATION_HANDLER = new UpdateOperationHandler<>();

  /**
   * the keycloak session factory to start new-sessions
   */
  private static KeycloakSessionFactory keycloakSessionFactory;

  /**
   * @return the single instance of this class
   */
  public static ScimClientSynchronizer getInstance()
  {
    // INSTANCE is created eagerly and has no instance fields of its own. All state lives in the
    // static handlers and the static session factory, so every caller shares the same queues no
    // matter how it reaches this class.
    return INSTANCE;
  }

  /**
   * @param keycloakSessionFactory the keycloak session factory used to start new sessions
   */
  public static void setKeycloakSessionFactory(KeycloakSessionFactory keycloakSessionFactory)
  {
    // While this field is null, every method that records, starts or unregisters operations logs
    // at info and returns without doing anything. Calling this again replaces the factory for all
    // later calls, because the field is static.
    ScimClientSynchronizer.keycloakSessionFactory = keycloakSessionFactory;
  }

  protected void runJobInTransaction(KeycloakSessionTask remoteProviderCreateTask)
  {
    // Package-visible only: the class is final, so protected grants no subclass access. The user
    // and group create and delete jobs run through here. Each job therefore gets its own session
    // and transaction from the factory, separate from the caller's transaction.
    KeycloakModelUtils.runJobInTransaction(keycloakSessionFactory, remoteProviderCreateTask);
  }

  /**
   * will start the synchronization operation to the remote-provider
   */
  public void startScimClientUpdateOperation(EntityTransaction transaction)
  {
    // When the factory is missing, nothing is processed and nothing is removed from the handlers,
    // because the cleanup of a transaction's entries happens only inside operationStarter.
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // The cast requires the caller to pass a Hibernate transaction; any other EntityTransaction
    // implementation fails with a ClassCastException. The handlers are handled in a fixed order:
    // user creates, user updates, group updates, user deletes, group deletes, then organization
    // updates. User creates come before user updates, and addUserCreateTask removes the user's
    // pending entry from the update handler before it sends the create.
    org.hibernate.Transaction hibernateTransaction = (org.hibernate.Transaction)transaction;
    // --------------------------------------------
    // check if there are create operations available
    // --------------------------------------------
    operationStarter(hibernateTransaction,
                     USER_CREATE_OPERATION_HANDLER,
                     (resourceIdType, synchronizerWrapper) -> addUserCreateTask(synchronizerWrapper));
    // --------------------------------------------
    // check if there are update operations available
    // --------------------------------------------
    operationStarter(hibernateTransaction,
                     USER_UPDATE_OPERATION_HANDLER,
                     (resourceIdType, synchronizerWrapper) -> addUserUpdateTask(synchronizerWrapper));
    // Group update keys are ResourceIdTypeGroupEntity instances. addGroupUpdateTask only schedules
    // timer tasks, so no remote call is made during this step.
    operationStarter(hibernateTransaction,
                     GROUP_UPDATE_OPERATION_HANDLER,
                     (resourceIdType, synchronizerWrapper) -> addGroupUpdateTask(synchronizerWrapper));
    // --------------------------------------------
    // check if there are direct delete operations available
    // --------------------------------------------
    operationStarter(hibernateTransaction,
                     USER_DELETE_OPERATION_HANDLER,
                     (resourceIdType, synchronizerWrapper) -> addUserDeleteTask(synchronizerWrapper));
    // Group deletes are sent at once, each in its own transaction. The organization call that
    // follows is the only consumer that uses the key itself: it casts the key to
    // ResourceIdTypeOrganization to read the organization id. Any key in that handler that is not
    // of this type raises a ClassCastException.
    operationStarter(hibernateTransaction,
                     GROUP_DELETE_OPERATION_HANDLER,
                     (resourceIdType, synchronizerWrapper) -> addGroupDeleteTask(synchronizerWrapper));
    // --------------------------------------------
    // check if there are organization update operations available
    // --------------------------------------------
    operationStarter(hibernateTransaction,
                     ORGANIZATION_UPDATE_OPERATION_HANDLER,
                     (resourceIdType, synchronizerWrapper) -> addOrganizationCreateTask(synchronizerWrapper,
                                                                                        ((ResourceIdTypeOrganization)resourceIdType).getOrganizationId()));
  }

  public boolean isAnyScimClientConfigActive(String realmId, ResourceAssignment resourceAssignment)
  {
    // An uninitialized plugin is reported as false, not as an error, so callers treat it as having
    // no active client configuration.
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return false;
    }
    // A short-lived session is opened from the factory for the lookup instead of reusing a
    // caller's session. try-with-resources closes it before the result is returned.
    try (KeycloakSession keycloakSession = keycloakSessionFactory.create())
    {
      return ScimClientConfigProvider.getProvider().isAnyScimClientConfigActive(keycloakSession,
                                                                                realmId,
                                                                                resourceAssignment);
    }
  }

  public void addOrganizationUpdateOperation(KeycloakSession keycloakSession,
                                             ScimRemoteOperationEntity.ScimRemoteOperationEntityBuilder remoteOperationBuilder)
  {
    // Records, for each SCIM client config of the builder's realm, at most one
    // organization-membership operation for the current transaction. Nothing is sent to a remote
    // system here.
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // The caller's entity manager is passed with every key to the handler. Later, in
    // startScimClientUpdateOperation, the recorded keys are fetched again by Hibernate
    // transaction.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    String realmId = remoteOperationBuilder.getRealmId();
    List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                  .getScimClientConfigList(keycloakSession,
                                                                                                           realmId);
    if ( scimClientConfigList.isEmpty() )
    {
      return;
    }
    for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
    {
      // A config qualifies only if its USERS mapping uses FilterUserByOrganization. A config with
      // no USERS mapping yields null, which fails the instanceof test and is skipped in the same
      // way as a config with any other filter type.
      RemoteResourceFiltering userResourceFiltering = scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS)
                                                                      .map(ResourceTypeWithCustomMappings::getRemoteResourceFiltering)
                                                                      .orElse(null);
      if ( !(userResourceFiltering instanceof FilterUserByOrganization) )
      {
        continue;
      }
      ScimRemoteOperationEntity remoteOperation;
      try
      {
        // The builder's own operation type is used, whereas addUpdateOperation always forces
        // UPDATE. A RemoteOperationStopException means this config gets no operation. Its message
        // is logged at debug, its stack trace only at trace, and the loop moves on to the next
        // config.
        remoteOperation = remoteOperationBuilder.build(keycloakSession,
                                                       scimClientConfig,
                                                       remoteOperationBuilder.getOperationType());
      }
      catch (RemoteOperationStopException ex)
      {
        log.debug(ex.getMessage());
        log.trace(ex.getMessage(), ex);
        continue;
      }

      // The key type follows the config's table list strategy: USER_ENTITY gives a
      // ResourceIdTypeOrganizationUpdate, and any other strategy gives the federated variant. Both
      // keys carry the realm id plus the built operation's resource id and value.
      if ( TableListStrategy.USER_ENTITY.equals(scimClientConfig.getTableListStrategy()) )
      {
        ORGANIZATION_UPDATE_OPERATION_HANDLER.addUpdateOperation(entityManager,
                                                                 new ResourceIdTypeOrganizationUpdate(realmId,
                                                                                                      remoteOperation.getResourceId(),
                                                                                                      remoteOperation.getValue()),
                                                                 remoteOperation);
      }
      else
      {
        ORGANIZATION_UPDATE_OPERATION_HANDLER.addUpdateOperation(entityManager,
                                                                 new ResourceIdTypeFederatedOrganizationUpdate(realmId,
                                                                                                               remoteOperation.getResourceId(),
                                                                                                               remoteOperation.getValue()),
                                                                 remoteOperation);
      }
    }
  }

  /**
   * executed whenever an object is updated
   */
  public void addUpdateOperation(KeycloakSession keycloakSession,
                                 ScimRemoteOperationEntity.ScimRemoteOperationEntityBuilder remoteOperationBuilder)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // Records update operations for the current transaction: one per config, or a create fallback
    // when the resource is reported as excluded.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    String realmId = remoteOperationBuilder.getRealmId();
    List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                  .getScimClientConfigList(keycloakSession,
                                                                                                           realmId);
    if ( scimClientConfigList.isEmpty() )
    {
      return;
    }
    // The assignment is read once from the builder. For every config whose build succeeds, it
    // decides whether the operation goes to the user update handler or the group update handler.
    ResourceAssignment resourceAssignment = remoteOperationBuilder.getResourceAssignment();
    for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
    {
      ScimRemoteOperationEntity remoteOperation;
      try
      {
        // The operation type is forced to UPDATE. A failed build has two outcomes. A
        // ResourceExcludedException leads to the create fallback below. Any other
        // RemoteOperationStopException only skips this config.
        remoteOperation = remoteOperationBuilder.build(keycloakSession, scimClientConfig, OperationType.UPDATE);
      }
      catch (ResourceExcludedException ex)
      {
        try
        {
          // Fallback: a CREATE operation is derived from the builder's member data for this
          // config. If one is produced, it is queued in the user create handler, keyed by table
          // list strategy like any user operation. The user's group memberships are then updated
          // right away through a GroupSynchronizer bound to this session and config, not later at
          // commit.
          ScimRemoteOperationEntity.builder()
                                   .fromMemberBuildOperation(remoteOperationBuilder,
                                                             scimClientConfig,
                                                             OperationType.CREATE)
                                   .ifPresent(operation -> {
                                     {
                                       addUserOperation(USER_CREATE_OPERATION_HANDLER,
                                                        operation,
                                                        scimClientConfig,
                                                        entityManager,
                                                        realmId);
                                       GroupSynchronizer groupSynchronizer = new GroupSynchronizer(keycloakSession,
                                                                                                   scimClientConfig);
                                       // The user is looked up by the resource id of the derived
                                       // create operation, in the realm whose id the builder
                                       // carries.
                                       String userId = operation.getResourceId();
                                       RealmModel realm = keycloakSession.realms().getRealm(realmId);
                                       ScimUserModelDelegate user = groupSynchronizer.getUserById(keycloakSession,
                                                                                                  scimClientConfig,
                                                                                                  realm,
                                                                                                  userId);
                                       groupSynchronizer.updateUserGroups(user);
                                     }
                                   });
        }
        catch (RemoteOperationStopException e)
        {
          log.debug(e.getMessage());
          log.trace(e.getMessage(), e);
        }
        // Whether or not a create was derived, this config never reaches the update registration
        // below. A RemoteOperationStopException thrown while deriving the create is only logged.
        continue;
      }
      catch (RemoteOperationStopException ex)
      {
        log.debug(ex.getMessage());
        log.trace(ex.getMessage(), ex);
        continue;
      }
      // USERS operations go through addUserOperation. Every other assignment is stored as a group
      // update keyed only by realm id and resource id, with no table list strategy distinction.
      if ( ResourceAssignment.USERS.equals(resourceAssignment) )
      {
        addUserOperation(USER_UPDATE_OPERATION_HANDLER, remoteOperation, scimClientConfig, entityManager, realmId);
      }
      else
      {
        GROUP_UPDATE_OPERATION_HANDLER.addUpdateOperation(entityManager,
                                                          new ResourceIdTypeGroupEntity(realmId,
                                                                                        remoteOperation.getResourceId()),
                                                          remoteOperation);
      }
    }
  }

  private void addUserOperation(UpdateOperationHandler<ResourceIdTypeUser> updateOperationHandler,
                                ScimRemoteOperationEntity remoteOperation,
                                ScimClientProviderConfig scimClientConfig,
                                EntityManager entityManager,
                                String realmId)
  {
    // Shared by the update path and the create fallback: the handler argument decides the kind of
    // operation, and the config's table list strategy decides the key type. For example, strategy
    // USER_ENTITY with resource id "u1" gives new ResourceIdTypeUserUpdate(realmId, "u1"). Any
    // other strategy gives a ResourceIdTypeFederatedUserUpdate with the same two values.
    if ( TableListStrategy.USER_ENTITY.equals(scimClientConfig.getTableListStrategy()) )
    {
      updateOperationHandler.addUpdateOperation(entityManager,
                                                new ResourceIdTypeUserUpdate(realmId, remoteOperation.getResourceId()),
                                                remoteOperation);
    }
    else
    {
      updateOperationHandler.addUpdateOperation(entityManager,
                                                new ResourceIdTypeFederatedUserUpdate(realmId,
                                                                                      remoteOperation.getResourceId()),
                                                remoteOperation);
    }
  }

  /**
   * will schedule the deletion of the given user
   */
  public void addDeleteUserOperation(KeycloakSession keycloakSession,
                                     RealmModel realmModel,
                                     UserModel userModel,
                                     boolean ignoreExcludeCheck)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // Duplicates are checked before any config is read. If the delete handler already reports a
    // local DELETE operation for this user id in this realm, the call returns without building
    // anything, so a repeated delete request is ignored.
    boolean isOperationDuplicate = USER_DELETE_OPERATION_HANDLER.hasLocalOperation(keycloakSession,
                                                                                   realmModel,
                                                                                   userModel.getId(),
                                                                                   OperationType.DELETE);
    if ( isOperationDuplicate )
    {
      return;
    }
    // The entity manager is taken once from the caller's session and used for every config's
    // registration.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    String realmId = realmModel.getId();
    List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                  .getScimClientConfigList(keycloakSession,
                                                                                                           realmId);
    if ( scimClientConfigList.isEmpty() )
    {
      return;
    }
    for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
    {
      ScimRemoteOperationEntity deleteOperation;
      try
      {
        // One delete operation is built per config. ignoreExcludeCheck is passed to the builder,
        // so the build decides whether the config's exclusion rules apply. A
        // RemoteOperationStopException skips only that config.
        deleteOperation = ScimRemoteOperationEntity.builder()
                                                   .realmId(realmId)
                                                   .resourceAssignment(ResourceAssignment.USERS)
                                                   .resource(userModel)
                                                   .resourceId(userModel.getId())
                                                   .ignoreIsExcludedCheck(ignoreExcludeCheck)
                                                   .build(keycloakSession, scimClientConfig, OperationType.DELETE);
      }
      catch (RemoteOperationStopException ex)
      {
        log.debug(ex.getMessage());
        log.trace(ex.getMessage(), ex);
        continue;
      }
      // The key type depends on the table list strategy, as for other user operations. Here,
      // however, the keys are built from the realm and user models rather than from plain ids.
      if ( TableListStrategy.USER_ENTITY.equals(scimClientConfig.getTableListStrategy()) )
      {
        USER_DELETE_OPERATION_HANDLER.addUpdateOperation(entityManager,
                                                         new ResourceIdTypeUserDelete(realmModel, userModel),
                                                         deleteOperation);
      }
      else
      {
        USER_DELETE_OPERATION_HANDLER.addUpdateOperation(entityManager,
                                                         new ResourceIdTypeFederatedUserDelete(realmModel, userModel),
                                                         deleteOperation);
      }
    }
  }

  /**
   * will schedule the deletion of the given group
   */
  public void addDeleteGroupOperation(KeycloakSession keycloakSession,
                                      RealmModel realmModel,
                                      GroupModel groupModel,
                                      boolean ignoreExcludeCheck)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // If a DELETE for this group is already recorded locally, nothing more is queued.
    boolean isOperationDuplicate = GROUP_DELETE_OPERATION_HANDLER.hasLocalOperation(keycloakSession,
                                                                                    realmModel,
                                                                                    groupModel.getId(),
                                                                                    OperationType.DELETE);
    if ( isOperationDuplicate )
    {
      return;
    }
    // Past the duplicate check, the flow matches the user delete path: configs are read for the
    // realm, and an empty list records nothing.
    String realmId = realmModel.getId();
    List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                  .getScimClientConfigList(keycloakSession,
                                                                                                           realmId);
    if ( scimClientConfigList.isEmpty() )
    {
      return;
    }
    for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
    {
      ScimRemoteOperationEntity deleteOperation;
      try
      {
        // The operation uses the GROUPS assignment. When a build fails, only the message is
        // logged, at debug and without the trace-level stack trace, and that config is skipped.
        deleteOperation = ScimRemoteOperationEntity.builder()
                                                   .realmId(realmId)
                                                   .resourceAssignment(ResourceAssignment.GROUPS)
                                                   .resource(groupModel)
                                                   .resourceId(groupModel.getId())
                                                   .ignoreIsExcludedCheck(ignoreExcludeCheck)
                                                   .build(keycloakSession, scimClientConfig, OperationType.DELETE);
      }
      catch (RemoteOperationStopException ex)
      {
        log.debug(ex.getMessage());
        continue;
      }
      // The entity manager is fetched from the caller's session for each config that produced an
      // operation.
      EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
      // Groups have a single delete key type, ResourceIdTypeGroupDelete, whatever the config's
      // table list strategy.
      GROUP_DELETE_OPERATION_HANDLER.addUpdateOperation(entityManager,
                                                        new ResourceIdTypeGroupDelete(realmModel, groupModel),
                                                        deleteOperation);
    }
  }

  /**
   * will start the next synchronize operation
   * 
   * @param hibernateTransaction the hibernate transaction for the event that triggered this call
   * @param updateOperationHandler the update operation handler for the triggered operation for which to trigger the
   *          main synchronize method
   * @param entityToHandleConsumer the main consumer for the accommodated operation. It is called within a separate
   *          keycloak session
   */
  private <T extends ResourceIdType<R>, R extends SynchronizerEntityWrapper> void operationStarter(org.hibernate.Transaction hibernateTransaction,
                                                                                                   UpdateOperationHandler<T> updateOperationHandler,
                                                                                                   BiConsumer<T, R> entityToHandleConsumer)
  {
    // Only a committed transaction triggers synchronization. For any other status the processing
    // block is skipped, and only the cleanup rule below can apply.
    if ( TransactionStatus.COMMITTED.equals(hibernateTransaction.getStatus()) )
    {
      // The handler returns the keys recorded for this transaction. A null result is treated as
      // nothing to do and returns before the cleanup step, so the handler is not asked to remove
      // anything.
      Set<T> userIdsToUpdateSet = updateOperationHandler.getAssignedResources(hibernateTransaction);
      if ( userIdsToUpdateSet == null )
      {
        return;
      }
      // The loop works on a list copy of the set. Changes consumers make to handlers do not affect
      // it, for example addUserDeleteTask removing the user from the very delete handler being
      // iterated.
      List<T> userIdsToUpdate = new ArrayList<>(userIdsToUpdateSet);
      // One new session serves the whole batch and only resolves keys into wrappers through its
      // entity manager. It is closed after the last consumer returns. Consumers that send or
      // schedule work open their own sessions or jobs.
      try (KeycloakSession keycloakSession = keycloakSessionFactory.create())
      {
        EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
        // The bound is the size of a fresh copy of userIdsToUpdate, which nothing here changes, so
        // each key is visited once, in list order.
        for ( int i = 0 ; i < new ArrayList<>(userIdsToUpdate).size() ; i++ )
        {
          T resourceIdType = userIdsToUpdate.get(i);
          R entityToHandle = resourceIdType.getSynchronizedWrapper(entityManager);
          // Keys that resolve to no wrapper, or to a wrapper with no entity, are skipped without
          // logging. This happens when the entity cannot be loaded through this session's entity
          // manager.
          if ( entityToHandle == null || entityToHandle.getEntity() == null )
          {
            continue;
          }
          entityToHandleConsumer.accept(resourceIdType, entityToHandle);
        }
      }
    }
    // The transaction's entry is removed for every status except COMMITTING, ACTIVE and
    // NOT_ACTIVE. After COMMITTED (once the loop above has run) or after ROLLED_BACK the entry is
    // dropped. A transaction that is still open keeps its operations for a later call.
    boolean ignoreStatus = TransactionStatus.COMMITTING.equals(hibernateTransaction.getStatus())
                           || TransactionStatus.ACTIVE.equals(hibernateTransaction.getStatus())
                           || TransactionStatus.NOT_ACTIVE.equals(hibernateTransaction.getStatus());
    if ( !ignoreStatus )
    {
      log.debug("Removing transaction operation from in memory map for process was started:");
      updateOperationHandler.removeUpdateOperation(hibernateTransaction);
    }
  }

  /**
   * @return a timer provider
   */
  private TimerProvider getTimerProvider()
  {
    // The temporary session is created and closed before the provider is built; it serves only as
    // the argument that the factory's create method takes. Each call returns a new provider
    // instance.
    KeycloakSession tempSession = keycloakSessionFactory.create();
    tempSession.close();
    return keycloakSessionFactory.getProviderFactory(TimerProvider.class).create(tempSession);
  }

  /**
   * registers a new remote user add operation for a given user wrapper
   * 
   * @param userWrapper the user wrapper with the information about the remote user
   */
  public void addUserCreateTask(SynchronizerUserWrapper userWrapper)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // The timer provider is obtained outside the job and passed to every ScimCreateUserTask, even
    // though the create runs inline rather than on a timer.
    TimerProvider timerProvider = getTimerProvider();
    String realmId = userWrapper.getRealmId();
    try
    {
      // The job runs inside runJobInTransaction with its own session. Configs and realm are read
      // there, and an empty config list or a missing realm ends the job quietly.
      KeycloakSessionTask remoteProviderCreateTask = keycloakSession -> {
        List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                      .getScimClientConfigList(keycloakSession,
                                                                                                               realmId);
        if ( scimClientConfigList.isEmpty() )
        {
          return;
        }
        RealmModel realm = keycloakSession.realms().getRealm(realmId);
        if ( realm == null )
        {
          return;
        }
        // The realm is set on the session context so that code running in this session afterwards
        // can find it there.
        keycloakSession.getContext().setRealm(realm);
        for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
        {
          // A config whose USERS assignment is inactive is skipped with a debug message.
          // Otherwise, exclusion is checked against the user wrapper merged into this job's
          // session, and excluded users are skipped without logging.
          if ( !scimClientConfig.isConfigActive(ResourceAssignment.USERS) )
          {
            log.debug("Remote SCIM Client provider '{}' configuration is disabled for resourceType '{}'",
                      scimClientConfig.getName(),
                      ResourceAssignment.USERS);
            continue;
          }
          boolean mustBeExcluded = scimClientConfig.mustResourceBeExcluded(keycloakSession,
                                                                           realm,
                                                                           userWrapper.getSessionMergedObjectModel(keycloakSession),
                                                                           ResourceAssignment.USERS);
          if ( mustBeExcluded )
          {
            continue;
          }
          // A config without a USERS mapping creates nothing.
          scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS).ifPresent(mapping -> {
            ScimCreateUserTask scimCreateTask = new ScimCreateUserTask(userWrapper,
                                                                       timerProvider,
                                                                       scimClientConfig,
                                                                       mapping);
            try
            {
              // The user's pending update entry is dropped before the create is sent.
              // doOnTimerStop runs in finally, so it runs even if synchronize throws, and that
              // exception still leaves the job.
              USER_UPDATE_OPERATION_HANDLER.removeUpdateOperation(userWrapper.getId());
              scimCreateTask.synchronize(keycloakSession);
            }
            finally
            {
              scimCreateTask.doOnTimerStop(keycloakSession);
            }
          });
        }
      };
      runJobInTransaction(remoteProviderCreateTask);
    }
    catch (Exception ex)
    {
      // Any exception leaving the job is logged here instead of being thrown, so operationStarter
      // moves on to the next user after a failed create.
      log.warn("The synchronization task to the remote-provider for user '{}' has failed.", userWrapper.getName());
      log.error(ex.getMessage(), ex);
    }
  }

  /**
   * registers a new synchronization timer task for an update operation
   * 
   * @param userToUpdateWrapper the userToUpdateWrapper with the information about the remote user
   */
  public void addUserUpdateTask(SynchronizerUserWrapper userToUpdateWrapper)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // Schedules work rather than sending it: for each config with a USERS mapping, one timer task
    // is registered for this user.
    TimerProvider timerProvider = getTimerProvider();
    log.debug("Register update-user-timer-task for user '{}' at remote system", userToUpdateWrapper.getName());
    String realmId = userToUpdateWrapper.getRealmId();
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // This session only reads the realm and configs. It is closed when the method returns, and the
    // scheduled runners get the factory so they can open their own sessions. No activity or
    // exclusion check happens at this point.
    try (KeycloakSession keycloakSession = keycloakSessionFactory.create())
    {
      RealmModel realm = keycloakSession.realms().getRealm(realmId);
      if ( realm == null )
      {
        return;
      }
      keycloakSession.getContext().setRealm(realm);
      List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                    .getScimClientConfigList(keycloakSession,
                                                                                                             realmId);
      if ( scimClientConfigList.isEmpty() )
      {
        return;
      }
      for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
      {
        // The onTimerStop callback handed to the task removes the user's entry from the update
        // handler by id. The timer task decides when it is called.
        scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS).ifPresent(resourceTypePair -> {
          Consumer<KeycloakSession> onTimerStop = session -> USER_UPDATE_OPERATION_HANDLER.removeUpdateOperation(userToUpdateWrapper.getId());
          ScimUpdateUserTask scimUpdateUserTask = getScimUpdateUserTask(timerProvider,
                                                                        scimClientConfig,
                                                                        resourceTypePair,
                                                                        userToUpdateWrapper,
                                                                        onTimerStop);
          // 5 * 1000L = 5000 ms is used twice: as the interval given to
          // ClusterAwareScheduledTaskRunner and as the schedule interval, under the task's own
          // name.
          final long fiveSeconds = 5 * 1000L;
          timerProvider.schedule(new ClusterAwareScheduledTaskRunner(keycloakSessionFactory,
                                                                     scimUpdateUserTask,
                                                                     fiveSeconds),
                                 fiveSeconds,
                                 scimUpdateUserTask.getTaskName());
        });
      }
    }
  }

  /**
   * registers update-by-organization timer tasks for all remote operations of the given user that are not update
   * operations
   * 
   * @param userToUpdateWrapper the userToUpdateWrapper with the information about the remote user
   */
  public void addOrganizationCreateTask(SynchronizerUserWrapper userToUpdateWrapper, String organizationId)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    TimerProvider timerProvider = getTimerProvider();
    log.debug("Register update-user-timer-task for user '{}' at remote system", userToUpdateWrapper.getName());
    String realmId = userToUpdateWrapper.getRealmId();
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // Same session handling as addUserUpdateTask: the session only reads and schedules, and it is
    // closed on return.
    try (KeycloakSession keycloakSession = keycloakSessionFactory.create())
    {
      RealmModel realm = keycloakSession.realms().getRealm(realmId);
      if ( realm == null )
      {
        return;
      }
      keycloakSession.getContext().setRealm(realm);
      List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                    .getScimClientConfigList(keycloakSession,
                                                                                                             realmId);
      if ( scimClientConfigList.isEmpty() )
      {
        return;
      }
      for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
      {
        // For each config with a USERS mapping, onTimerStop clears the user's entry in the
        // organization handler, not in the update handler.
        scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS).ifPresent(resourceTypePair -> {
          Consumer<KeycloakSession> onTimerStop = session -> ORGANIZATION_UPDATE_OPERATION_HANDLER.removeUpdateOperation(userToUpdateWrapper.getId());
          // The query selects every recorded remote operation for this realm, this config's id and
          // this user that is not an UPDATE, oldest id first. Each result gets its own
          // ScimUpdateUserByOrganizationTask, scheduled in that order. An empty result schedules
          // nothing for the config.
          String jpql = """
                        select SRO from ScimRemoteOperationEntity SRO
                         where SRO.realmId = :realmId
                           and SRO.scimRemoteProviderId = :remoteProviderId
                           and SRO.resourceId = :resourceId
                           and SRO.operationType != :operationType
                        order by SRO.id asc
                        """;
          // The query runs through the entity manager of this short session, so it sees the
          // operations committed before the method was called.
          EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
          List<ScimRemoteOperationEntity> remoteOperations = entityManager.createQuery(jpql,
                                                                                       ScimRemoteOperationEntity.class)
                                                                          .setParameter("realmId", realmId)
                                                                          .setParameter("remoteProviderId",
                                                                                        scimClientConfig.getId())
                                                                          .setParameter("resourceId",
                                                                                        userToUpdateWrapper.getId())
                                                                          .setParameter("operationType",
                                                                                        OperationType.UPDATE)
                                                                          .getResultList();
          remoteOperations.forEach(operation -> {
            ScimUpdateUserByOrganizationTask scimUpdateUserTask = getScimUpdateUserByOrganizationTask(timerProvider,
                                                                                                      scimClientConfig,
                                                                                                      resourceTypePair,
                                                                                                      userToUpdateWrapper,
                                                                                                      organizationId,
                                                                                                      operation,
                                                                                                      onTimerStop);
            // The same 5000 ms value serves as both the runner interval and the timer interval for
            // each organization task.
            final long fiveSeconds = 5 * 1000L;
            timerProvider.schedule(new ClusterAwareScheduledTaskRunner(keycloakSessionFactory,
                                                                       scimUpdateUserTask,
                                                                       fiveSeconds),
                                   fiveSeconds,
                                   scimUpdateUserTask.getTaskName());
          });
        });
      }
    }
  }

  /**
   * will create a new update-user-task
   */
  protected ScimUpdateUserTask getScimUpdateUserTask(TimerProvider timerProvider,
                                                     ScimClientProviderConfig scimClientConfig,
                                                     ResourceTypeWithCustomMappings userResourceTypeWithMappings,
                                                     SynchronizerUserWrapper userToUpdateWrapper,
                                                     Consumer<KeycloakSession> onTimerStop)
  {
    // A factory kept separate from the scheduling code. It is package-visible, since protected
    // members of a final class add no subclass access.
    return new ScimUpdateUserTask(userToUpdateWrapper,
                                  timerProvider,
                                  scimClientConfig,
                                  userResourceTypeWithMappings,
                                  onTimerStop);
  }

  /**
   * will create a new update-user-by-organization-task
   */
  protected ScimUpdateUserByOrganizationTask getScimUpdateUserByOrganizationTask(TimerProvider timerProvider,
                                                                                 ScimClientProviderConfig scimClientConfig,
                                                                                 ResourceTypeWithCustomMappings userResourceTypeWithMappings,
                                                                                 SynchronizerUserWrapper userToUpdateWrapper,
                                                                                 String organizationId,
                                                                                 ScimRemoteOperationEntity remoteOperation,
                                                                                 Consumer<KeycloakSession> onTimerStop)
  {
    // Like getScimUpdateUserTask, but the task also receives the organization id and the single
    // remote operation it handles.
    return new ScimUpdateUserByOrganizationTask(userToUpdateWrapper,
                                                organizationId,
                                                timerProvider,
                                                scimClientConfig,
                                                userResourceTypeWithMappings,
                                                remoteOperation,
                                                onTimerStop);
  }

  /**
   * registers a new remote user delete operation for a given user wrapper
   * 
   * @param userWrapper the user wrapper with the information about the remote user
   */
  public void addUserDeleteTask(SynchronizerUserWrapper userWrapper)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // Runs a user delete at once in its own job, for every config of the user's realm.
    TimerProvider timerProvider = getTimerProvider();
    log.debug("Executing delete-user-timer-task for user '{}' at remote system", userWrapper.getName());
    String realmId = userWrapper.getRealmId();
    try
    {
      // Same structure as the create job. Unlike the create path, there is no activity or
      // exclusion check here: every config with a USERS mapping gets a ScimDeleteUserTask.
      KeycloakSessionTask remoteProviderDeleteTask = keycloakSession -> {
        List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                      .getScimClientConfigList(keycloakSession,
                                                                                                               realmId);
        if ( scimClientConfigList.isEmpty() )
        {
          return;
        }
        RealmModel realm = keycloakSession.realms().getRealm(realmId);
        if ( realm == null )
        {
          return;
        }
        keycloakSession.getContext().setRealm(realm);
        for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
        {
          scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS).ifPresent(resourceTypePair -> {
            ScimDeleteUserTask scimDeleteUserTask = new ScimDeleteUserTask(userWrapper,
                                                                           timerProvider,
                                                                           scimClientConfig,
                                                                           resourceTypePair);
            try
            {
              // The user's delete entry is removed from the handler before the request is sent.
              // doOnTimerStop in finally runs even when synchronize throws.
              USER_DELETE_OPERATION_HANDLER.removeUpdateOperation(userWrapper.getId());
              scimDeleteUserTask.synchronize(keycloakSession);
            }
            finally
            {
              scimDeleteUserTask.doOnTimerStop(keycloakSession);
            }
          });
        }
      };
      runJobInTransaction(remoteProviderDeleteTask);
    }
    catch (Exception ex)
    {
      // Failures are only logged, so a failed remote delete does not stop the loop in
      // operationStarter.
      log.warn("The synchronization task to the remote-provider for user '{}' has failed.", userWrapper.getName());
      log.error(ex.getMessage(), ex);
    }
  }

  /**
   * will add a new group-create-task to the remote system
   */
  public void addGroupCreateTask(SynchronizerGroupUpdateWrapper groupWrapper)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // Runs a group create at once in its own job.
    TimerProvider timerProvider = getTimerProvider();
    String realmId = groupWrapper.getRealmId();
    try
    {
      // The job reads configs and realm in its own session. An empty config list or a missing
      // realm ends it quietly.
      KeycloakSessionTask remoteProviderCreateTask = keycloakSession -> {
        List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                      .getScimClientConfigList(keycloakSession,
                                                                                                               realmId);
        if ( scimClientConfigList.isEmpty() )
        {
          return;
        }
        RealmModel realm = keycloakSession.realms().getRealm(realmId);
        if ( realm == null )
        {
          return;
        }
        keycloakSession.getContext().setRealm(realm);
        for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
        {
          // Exclusion is checked for each config against the group wrapper merged into this job's
          // session. An excluded group is skipped with a debug message.
          boolean mustBeExcluded = scimClientConfig.mustResourceBeExcluded(keycloakSession,
                                                                           realm,
                                                                           groupWrapper.getSessionMergedObjectModel(keycloakSession),
                                                                           ResourceAssignment.GROUPS);
          if ( mustBeExcluded )
          {
            log.debug("Group '{}' is excluded from synchronization to provider '{}'",
                      groupWrapper.getName(),
                      scimClientConfig.getName());
            continue;
          }
          scimClientConfig.getResourceTypeMapping(ResourceAssignment.GROUPS).ifPresent(resourceType -> {
            ScimCreateGroupTask scimCreateTask = new ScimCreateGroupTask(groupWrapper,
                                                                         timerProvider,
                                                                         scimClientConfig,
                                                                         resourceType);
            try
            {
              // Any pending group update entry for the same id is dropped before the create is
              // sent. doOnTimerStop in finally runs even when synchronize throws.
              GROUP_UPDATE_OPERATION_HANDLER.removeUpdateOperation(groupWrapper.getId());
              scimCreateTask.synchronize(keycloakSession);
            }
            finally
            {
              scimCreateTask.doOnTimerStop(keycloakSession);
            }
          });
        }
      };
      runJobInTransaction(remoteProviderCreateTask);
    }
    catch (Exception ex)
    {
      // Failures are logged and not thrown, matching the other immediate jobs.
      log.warn("The synchronization task to the remote-provider for group '{}' has failed.", groupWrapper.getName());
      log.error(ex.getMessage(), ex);
    }
  }

  /**
   * will add a new group-update-task to the remote system
   */
  public void addGroupUpdateTask(SynchronizerGroupUpdateWrapper groupToUpdateWrapper)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    TimerProvider timerProvider = getTimerProvider();
    log.debug("Register update-group-timer-task for group '{}' at remote system", groupToUpdateWrapper.getName());
    String realmId = groupToUpdateWrapper.getRealmId();
    // This session only reads the realm and configs and schedules timers. It is closed when the
    // method returns, and the runners open their own sessions from the factory.
    try (KeycloakSession keycloakSession = keycloakSessionFactory.create())
    {
      RealmModel realm = keycloakSession.realms().getRealm(realmId);
      if ( realm == null )
      {
        return;
      }
      keycloakSession.getContext().setRealm(realm);
      List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                    .getScimClientConfigList(keycloakSession,
                                                                                                             realmId);
      if ( scimClientConfigList.isEmpty() )
      {
        return;
      }
      for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
      {
        // Configs without a GROUPS mapping get no timer task.
        Optional<ResourceTypeWithCustomMappings> groupResourceType = scimClientConfig.getResourceTypeMapping(ResourceAssignment.GROUPS);
        groupResourceType.ifPresent(groupResourceTypePair -> {
          // The callback removes the group's entry from the group update handler by id when the
          // task calls it.
          Consumer<KeycloakSession> onTimerStop = session -> GROUP_UPDATE_OPERATION_HANDLER.removeUpdateOperation(groupToUpdateWrapper.getId());
          ScimUpdateGroupTask scimUpdateGroupTask = getScimUpdateGroupTask(timerProvider,
                                                                           scimClientConfig,
                                                                           groupResourceTypePair,
                                                                           groupToUpdateWrapper,
                                                                           onTimerStop);
          // 5 * 1000L = 5000 ms is used as both the runner interval and the timer interval, and
          // the entry is registered under the task's name.
          final long fiveSeconds = 5 * 1000L;
          timerProvider.schedule(new ClusterAwareScheduledTaskRunner(keycloakSessionFactory,
                                                                     scimUpdateGroupTask,
                                                                     fiveSeconds),
                                 fiveSeconds,
                                 scimUpdateGroupTask.getTaskName());
        });
      }
    }
  }

  /**
   * will create a new update-group-task
   */
  protected ScimUpdateGroupTask getScimUpdateGroupTask(TimerProvider timerProvider,
                                                       ScimClientProviderConfig scimClientConfig,
                                                       ResourceTypeWithCustomMappings groupResourceTypePair,
                                                       SynchronizerGroupUpdateWrapper groupToUpdateWrapper,
                                                       Consumer<KeycloakSession> onTimerStop)
  {
    // The parameter order differs from ScimUpdateUserTask: the timer provider comes first and the
    // group wrapper fourth.
    return new ScimUpdateGroupTask(timerProvider,
                                   scimClientConfig,
                                   groupResourceTypePair,
                                   groupToUpdateWrapper,
                                   onTimerStop);
  }

  /**
   * registers a new synchronization timer task for a delete operation
   * 
   * @param group the group object on which an delete operation in the remote system should be executed
   */
  public void addGroupDeleteTask(SynchronizerGroupWrapper group)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // Runs a group delete at once in its own job, for every config of the group's realm.
    TimerProvider timerProvider = getTimerProvider();
    log.debug("Register delete-group-timer-task for group '{}' at remote system", group.getName());
    String realmId = group.getRealmId();
    try
    {
      KeycloakSessionTask remoteProviderDeleteTask = keycloakSession -> {
        // The realm is placed on the context before the config lookup, so the lookup already runs
        // with the realm set.
        keycloakSession.getContext().setRealm(keycloakSession.realms().getRealm(realmId));
        List<ScimClientProviderConfig> scimClientConfigList = ScimClientConfigProvider.getProvider()
                                                                                      .getScimClientConfigList(keycloakSession,
                                                                                                               realmId);
        if ( scimClientConfigList.isEmpty() )
        {
          return;
        }
        for ( ScimClientProviderConfig scimClientConfig : scimClientConfigList )
        {
          scimClientConfig.getResourceTypeMapping(ResourceAssignment.GROUPS).ifPresent(resourceTypePair -> {
            ScimDeleteGroupTask scimDeleteGroupTask = new ScimDeleteGroupTask(group,
                                                                              timerProvider,
                                                                              scimClientConfig,
                                                                              resourceTypePair);
            try
            {
              // The group's delete entry is removed before the request is sent. doOnTimerStop in
              // finally runs even when synchronize throws.
              GROUP_DELETE_OPERATION_HANDLER.removeUpdateOperation(group.getId());
              scimDeleteGroupTask.synchronize(keycloakSession);
            }
            finally
            {
              scimDeleteGroupTask.doOnTimerStop(keycloakSession);
            }
          });
        }
      };
      runJobInTransaction(remoteProviderDeleteTask);
    }
    catch (Exception ex)
    {
      // Failures are logged and not thrown, so operationStarter goes on with the next group.
      log.warn("The synchronization task to the remote-provider for group '{}' has failed.", group.getName());
      log.error(ex.getMessage(), ex);
    }
  }

  /**
   * will remove a transaction entry in all registered update-operation-handlers
   */
  public void unregisterOperationsOnTransactionRollback(Transaction tx)
  {
    if ( keycloakSessionFactory == null )
    {
      log.info("Synchronization task aborted due to unfinished plugin initialization");
      return;
    }
    // In a new transaction, the user delete, user update, group delete, group update and
    // organization update handlers each drop what they recorded for tx. Each handler receives this
    // new session together with tx.
    KeycloakModelUtils.runJobInTransaction(keycloakSessionFactory, keycloakSession -> {
      USER_DELETE_OPERATION_HANDLER.unregisterOperations(keycloakSession, tx);
      USER_UPDATE_OPERATION_HANDLER.unregisterOperations(keycloakSession, tx);
      GROUP_DELETE_OPERATION_HANDLER.unregisterOperations(keycloakSession, tx);
      GROUP_UPDATE_OPERATION_HANDLER.unregisterOperations(keycloakSession, tx);
      ORGANIZATION_UPDATE_OPERATION_HANDLER.unregisterOperations(keycloakSession, tx);
    });
  }

  /**
   * Package-visible accessor returning the shared static handler itself, so any change made
   * through it affects the operations that startScimClientUpdateOperation will later process.
   */
  protected static UpdateOperationHandler<ResourceIdTypeUser> getUSER_CREATE_OPERATION_HANDLER()
  {
    return USER_CREATE_OPERATION_HANDLER;
  }

  /**
   * Returns the shared user delete handler, with the same package-only visibility.
   */
  protected static UpdateOperationHandler<ResourceIdTypeUser> getUSER_DELETE_OPERATION_HANDLER()
  {
    return USER_DELETE_OPERATION_HANDLER;
  }

  /**
   * Returns the shared group delete handler, with the same package-only visibility.
   */
  protected static UpdateOperationHandler<ResourceIdTypeGroup> getGROUP_DELETE_OPERATION_HANDLER()
  {
    return GROUP_DELETE_OPERATION_HANDLER;
  }

  /**
   * Returns the shared user update handler, which addUserCreateTask also clears for created users.
   */
  protected static UpdateOperationHandler<ResourceIdTypeUser> getUSER_UPDATE_OPERATION_HANDLER()
  {
    return USER_UPDATE_OPERATION_HANDLER;
  }

  /**
   * Returns the shared organization update handler, whose keys startScimClientUpdateOperation
   * casts to ResourceIdTypeOrganization.
   */
  protected static UpdateOperationHandler<ResourceIdTypeUser> getORGANIZATION_UPDATE_OPERATION_HANDLER()
  {
    return ORGANIZATION_UPDATE_OPERATION_HANDLER;
  }

  /**
   * Returns the shared group update handler, which addGroupCreateTask also clears for created
   * groups.
   */
  protected static UpdateOperationHandler<ResourceIdTypeGroupEntity> getGROUP_UPDATE_OPERATION_HANDLER()
  {
    return GROUP_UPDATE_OPERATION_HANDLER;
  }
}
