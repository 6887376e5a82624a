package de.alrovia.scim.sdk.keycloak.entities.decorators;

import jakarta.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.UserAdapter;
import org.keycloak.models.jpa.entities.UserEntity;

/**
 * wraps a user of the keycloak user table. The entity may be null if the user does not exist anymore
 */
@RequiredArgsConstructor
public class SynchronizerUserUpdateWrapper extends SynchronizerUserWrapper
{

  /**
   * the user as it was loaded when this wrapper was created
   */
  private final UserEntity userEntity;

  @Override
  public String getRealmId()
  {
    return userEntity.getRealmId();
  }

  @Override
  public String getId()
  {
    return userEntity.getId();
  }

  @Override
  public String getName()
  {
    return userEntity.getUsername();
  }

  @Override
  public Object getEntity()
  {
    return userEntity;
  }

  /**
   * @return the current state of the user read within the given session or null if the user does not exist anymore
   */
  @Override
  public UserModel getSessionMergedObjectModel(KeycloakSession keycloakSession)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // Reads the row again within this session, so changes made since the wrapper was created are
    // seen; find gives null once the user is deleted.
    UserEntity currentUserEntity = entityManager.find(UserEntity.class, getId());
    if (currentUserEntity == null)
    {
      return null;
    }
    // The realm is looked up through the given session so that the adapter and the delegate work
    // on models of that session.
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    return new ScimUserModelDelegate(realmModel,
                                     new UserAdapter(keycloakSession, realmModel, entityManager, currentUserEntity),
                                     keycloakSession);
  }
}
