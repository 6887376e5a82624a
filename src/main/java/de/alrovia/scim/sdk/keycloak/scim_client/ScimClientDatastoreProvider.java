package de.alrovia.scim.sdk.keycloak.scim_client;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimGroupModelDelegate;
import de.alrovia.scim.sdk.keycloak.entities.decorators.ScimUserModelDelegate;
import de.alrovia.scim.sdk.keycloak.scim_client.utils.UpdateOperationHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.GroupProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.storage.datastore.DefaultDatastoreProvider;
import org.keycloak.storage.datastore.DefaultDatastoreProviderFactory;

/**
 * keycloaks default datastore that hands out the users and groups of the session as {@link ScimUserModelDelegate}
 * and {@link ScimGroupModelDelegate}, so that their changes are queued for the remote SCIM providers. It queues the
 * creation and the removal of users and groups and starts the queued operations once the transaction of the session
 * has been committed
 */
@Slf4j
public class ScimClientDatastoreProvider extends DefaultDatastoreProvider
{

  private final KeycloakSession keycloakSession;

  /**
   * the users of the session
   */
  private UserProvider userProvider;

  /**
   * the groups of the session, read through the cache. Changes of cached groups reach the groups of the database
   */
  private GroupProvider groupProvider;

  /**
   * the groups of the database. The realm and the group cache write their group changes through them, so these
   * groups queue the changes
   */
  private GroupProvider groupStorageManager;

  public ScimClientDatastoreProvider(DefaultDatastoreProviderFactory factory, KeycloakSession keycloakSession)
  {
    super(factory, keycloakSession);
    this.keycloakSession = keycloakSession;
    // Registered once per session transaction, so everything queued in this session starts only
    // after the commit.
    Transaction transaction = UpdateOperationHandler.getTransaction(keycloakSession.getProvider(JpaConnectionProvider.class)
                                                                                   .getEntityManager());
    transaction.runAfterCompletion(status -> afterCompletion(transaction, status));
  }

  /**
   * starts the operations that were queued within the transaction or drops them if the transaction was rolled back
   */
  private void afterCompletion(Transaction transaction, TransactionStatus status)
  {
    // The transaction has already ended here, so failures are logged and not thrown.
    try
    {
      if (TransactionStatus.COMMITTED.equals(status))
      {
        ScimClientSynchronizer.getInstance().startScimClientUpdateOperation(transaction);
      }
      else
      {
        ScimClientSynchronizer.getInstance().unregisterOperationsOnTransactionRollback(transaction);
      }
    }
    catch (Exception ex)
    {
      log.error("Failed to start the operations for the remote SCIM providers", ex);
    }
  }

  @Override
  public UserProvider users()
  {
    if (userProvider == null)
    {
      // Users queue their own creation and removal.
      userProvider = delegateModels(UserProvider.class, super.users(), true);
    }
    return userProvider;
  }

  @Override
  public GroupProvider groups()
  {
    if (groupProvider == null)
    {
      // Cache groups queue nothing, because their writes reach groupStorageManager, which queues
      // them. Queuing here too would send every change twice.
      groupProvider = delegateModels(GroupProvider.class, super.groups(), false);
    }
    return groupProvider;
  }

  @Override
  public GroupProvider groupStorageManager()
  {
    if (groupStorageManager == null)
    {
      groupStorageManager = delegateModels(GroupProvider.class, super.groupStorageManager(), true);
    }
    return groupStorageManager;
  }

  /**
   * @param queueOperations true if the creation and removal of users and groups must be queued
   * @return a provider that hands out the users and groups of the given provider as SCIM delegates
   */
  private <T> T delegateModels(Class<T> providerType, T provider, boolean queueOperations)
  {
    return providerType.cast(Proxy.newProxyInstance(getClass().getClassLoader(),
                                                    new Class<?>[]{providerType},
                                                    (proxy, method, args) -> invoke(provider,
                                                                                    method,
                                                                                    args,
                                                                                    queueOperations)));
  }

  private Object invoke(Object provider, Method method, Object[] args, boolean queueOperations) throws Throwable
  {
    // The first RealmModel argument is the realm. Calls without one return their result unwrapped.
    RealmModel realmModel = args == null ? null : Arrays.stream(args)
                                                        .filter(RealmModel.class::isInstance)
                                                        .map(RealmModel.class::cast)
                                                        .findFirst()
                                                        .orElse(null);
    // the removal is queued before the user or group is gone, so that its filters and its externalId can be read
    if (queueOperations && "removeUser".equals(method.getName()))
    {
      // The second argument of removeUser and removeGroup is the user or group being removed.
      ScimClientSynchronizer.getInstance().addDeleteUserOperation(keycloakSession, realmModel, (UserModel)args[1], false);
    }
    else if (queueOperations && "removeGroup".equals(method.getName()))
    {
      ScimClientSynchronizer.getInstance()
                            .addDeleteGroupOperation(keycloakSession, realmModel, (GroupModel)args[1], false);
    }
    Object result;
    try
    {
      result = method.invoke(provider, args);
    }
    catch (InvocationTargetException ex)
    {
      // Rethrows the provider's own exception instead of the reflection wrapper, so callers see
      // the same exceptions as without the proxy.
      throw ex.getCause();
    }
    if (realmModel == null)
    {
      return result;
    }
    if (result instanceof Stream<?> stream)
    {
      // Each element is wrapped lazily as the caller consumes the stream.
      return stream.map(model -> toDelegate(realmModel, model, queueOperations));
    }
    Object delegate = toDelegate(realmModel, result, queueOperations);
    // Creation is queued with the delegate, not the raw model. Only realm groups are queued, so
    // groups of any other type are not sent.
    if (queueOperations && "addUser".equals(method.getName()))
    {
      queueCreation(ScimRemoteOperationEntity.builder().realmId(realmModel.getId()).user((UserModel)delegate));
    }
    else if (queueOperations && "createGroup".equals(method.getName())
             && GroupModel.Type.REALM.equals(((GroupModel)delegate).getType()))
    {
      // the whole group is sent with an operation without path
      queueCreation(ScimRemoteOperationEntity.builder()
                                             .realmId(realmModel.getId())
                                             .resourceAssignment(ResourceAssignment.GROUPS)
                                             .resource(delegate)
                                             .resourceId(((GroupModel)delegate).getId())
                                             .skipPreExternalIdCheck(true));
    }
    return delegate;
  }

  private void queueCreation(ScimRemoteOperationEntity.ScimRemoteOperationEntityBuilder remoteOperationBuilder)
  {
    ScimClientSynchronizer.getInstance()
                          .addUpdateOperation(keycloakSession, remoteOperationBuilder.operationType(OperationType.CREATE));
  }

  /**
   * @param queueGroupChanges false for a group of the cache, whose changes are queued by the groups of the database
   * @return the given user or group as SCIM delegate, any other object as it is
   */
  private Object toDelegate(RealmModel realmModel, Object model, boolean queueGroupChanges)
  {
    // A model that is already a delegate is returned as it is, so it is never wrapped twice.
    if (model instanceof UserModel userModel && !(model instanceof ScimUserModelDelegate))
    {
      return new ScimUserModelDelegate(realmModel, userModel, keycloakSession);
    }
    if (model instanceof GroupModel groupModel && !(model instanceof ScimGroupModelDelegate))
    {
      return queueGroupChanges ? new ScimGroupModelDelegate(realmModel, groupModel, keycloakSession)
        : new CachedScimGroupModelDelegate(realmModel, groupModel, keycloakSession);
    }
    return model;
  }

  /**
   * a group of the cache. The cache writes its changes through the groups of the database, which queue them, so they
   * are passed on here without being queued a second time
   */
  private static class CachedScimGroupModelDelegate extends ScimGroupModelDelegate
  {

    public CachedScimGroupModelDelegate(RealmModel realmModel, GroupModel groupModel, KeycloakSession keycloakSession)
    {
      super(realmModel, groupModel, keycloakSession);
    }

    @Override
    public void setName(String name)
    {
      // These setters only forward to the wrapped group. The queuing happens in the database group
      // that the cache writes through.
      getGroupModel().setName(name);
    }

    @Override
    public void setSingleAttribute(String name, String value)
    {
      getGroupModel().setSingleAttribute(name, value);
    }

    @Override
    public void setAttribute(String name, List<String> values)
    {
      getGroupModel().setAttribute(name, values);
    }

    @Override
    public void removeAttribute(String name)
    {
      getGroupModel().removeAttribute(name);
    }

    @Override
    public void setParent(GroupModel parent)
    {
      getGroupModel().setParent(parent);
    }
  }
}
