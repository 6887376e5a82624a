package de.alrovia.scim.sdk.keycloak.entities.decorators;

import jakarta.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.GroupAdapter;
import org.keycloak.models.jpa.entities.GroupEntity;

/**
 * wraps a group of the keycloak group table. The entity may be null if the group does not exist anymore
 */
@RequiredArgsConstructor
public class SynchronizerGroupUpdateWrapper extends SynchronizerGroupWrapper
{

  /**
   * the group as it was loaded when this wrapper was created
   */
  private final GroupEntity groupEntity;

  @Override
  public String getRealmId()
  {
    return groupEntity.getRealm();
  }

  @Override
  public String getId()
  {
    return groupEntity.getId();
  }

  @Override
  public String getName()
  {
    return groupEntity.getName();
  }

  /**
   * @return the id of the parent group or null for a top level group, whose parent id is stored as a blank value
   */
  public String getParentId()
  {
    // A blank stored parent id becomes null, e.g. " " gives null and "g1" stays "g1", so callers
    // only need a null check to find a top level group.
    return StringUtils.stripToNull(groupEntity.getParentId());
  }

  @Override
  public Object getEntity()
  {
    return groupEntity;
  }

  /**
   * @return the current state of the group read within the given session or null if the group does not exist
   *         anymore
   */
  @Override
  public GroupModel getSessionMergedObjectModel(KeycloakSession keycloakSession)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // Reads the row again instead of using groupEntity, because the group may have changed or been
    // deleted since the wrapper was created; find gives null once the row is gone.
    GroupEntity currentGroupEntity = entityManager.find(GroupEntity.class, getId());
    if (currentGroupEntity == null)
    {
      return null;
    }
    // The realm is looked up through the given session so that the adapter and the delegate work
    // on models of that session.
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    return new ScimGroupModelDelegate(realmModel,
                                      new GroupAdapter(keycloakSession, realmModel, entityManager, currentGroupEntity),
                                      keycloakSession);
  }
}
