package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.Transaction;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * holds in memory the resources that got remote operations within a transaction. The operations themselves are
 * stored in the database within the same transaction, so that they are only found by the synchronization tasks once
 * the transaction was committed
 *
 * @param <T> the type that identifies the resources
 */
public class UpdateOperationHandler<T extends ResourceIdType>
{

  /**
   * the resources with their operations by the transaction that registered them
   */
  private final Map<Transaction, Map<T, List<ScimRemoteOperationEntity>>> operationsByTransaction = new ConcurrentHashMap<>();

  /**
   * @return the hibernate transaction the given entity manager is working in
   */
  public static Transaction getTransaction(EntityManager entityManager)
  {
    return entityManager.unwrap(SharedSessionContractImplementor.class).accessTransaction();
  }

  /**
   * stores the operation and registers the resource for the current transaction of the entity manager
   *
   * @param entityManager the entity manager of the transaction that caused the operation
   * @param resourceIdType identifies the resource of the operation
   * @param remoteOperation the operation to store
   */
  public void addUpdateOperation(EntityManager entityManager, T resourceIdType, ScimRemoteOperationEntity remoteOperation)
  {
    entityManager.persist(remoteOperation);
    operationsByTransaction.computeIfAbsent(getTransaction(entityManager), transaction -> new ConcurrentHashMap<>())
                           .computeIfAbsent(resourceIdType, resource -> new CopyOnWriteArrayList<>())
                           .add(remoteOperation);
  }

  /**
   * @return true if an operation of the given type is registered for the resource within the current transaction of
   *         the given session
   */
  public boolean hasLocalOperation(KeycloakSession keycloakSession,
                                   RealmModel realmModel,
                                   String resourceId,
                                   OperationType operationType)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    return Optional.ofNullable(operationsByTransaction.get(getTransaction(entityManager)))
                   .map(Map::entrySet)
                   .stream()
                   .flatMap(Set::stream)
                   .filter(entry -> realmModel.getId().equals(entry.getKey().getRealmId())
                                    && resourceId.equals(entry.getKey().getResourceId()))
                   .flatMap(entry -> entry.getValue().stream())
                   .anyMatch(operation -> operationType.equals(operation.getOperationType()));
  }

  /**
   * @return the resources registered by the given transaction or null if there are none
   */
  public Set<T> getAssignedResources(Transaction transaction)
  {
    return Optional.ofNullable(operationsByTransaction.get(transaction)).map(Map::keySet).orElse(null);
  }

  /**
   * removes the resource with the given id from every transaction
   */
  public void removeUpdateOperation(String resourceId)
  {
    operationsByTransaction.values()
                           .forEach(resources -> resources.keySet()
                                                          .removeIf(resource -> resourceId.equals(resource.getResourceId())));
  }

  /**
   * removes every resource of the given transaction
   */
  public void removeUpdateOperation(Transaction transaction)
  {
    operationsByTransaction.remove(transaction);
  }

  /**
   * removes every resource of the given transaction after it was rolled back and deletes its operations from the
   * database if they are still there
   *
   * @param keycloakSession a session with a new transaction
   * @param transaction the transaction that was rolled back
   */
  public void unregisterOperations(KeycloakSession keycloakSession, Transaction transaction)
  {
    Map<T, List<ScimRemoteOperationEntity>> resources = operationsByTransaction.remove(transaction);
    if (resources == null)
    {
      return;
    }
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    resources.values()
             .stream()
             .flatMap(List::stream)
             .map(ScimRemoteOperationEntity::getId)
             .filter(Objects::nonNull)
             .map(id -> entityManager.find(ScimRemoteOperationEntity.class, id))
             .filter(Objects::nonNull)
             .forEach(entityManager::remove);
  }
}
