package de.alrovia.scim.sdk.keycloak.entities.decorators;

import lombok.RequiredArgsConstructor;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.jpa.entity.FederatedUser;

/**
 * wraps a user of the federated user table. The entity may be null if the user does not exist anymore
 */
@RequiredArgsConstructor
public class SynchronizerFederatedUserEntityWrapper extends SynchronizerUserWrapper
{

  /**
   * the federated user as it was loaded when this wrapper was created
   */
  private final FederatedUser federatedUser;

  @Override
  public String getRealmId()
  {
    // every getter reads the federated user, so none of them work once the entity is null.
    return federatedUser.getRealmId();
  }

  @Override
  public String getId()
  {
    return federatedUser.getId();
  }

  /**
   * the federated user table holds no username, so the id is used as name
   */
  @Override
  public String getName()
  {
    // the value is the user id, not a username; do not compare it with the usernames of other
    // users.
    return federatedUser.getId();
  }

  @Override
  public Object getEntity()
  {
    return federatedUser;
  }

  /**
   * @return the user from the user providers of the session
   */
  @Override
  public UserModel getSessionMergedObjectModel(KeycloakSession keycloakSession)
  {
    // the user is looked up again through the session, so changes made after this wrapper was
    // created are seen.
    RealmModel realmModel = keycloakSession.realms().getRealm(getRealmId());
    return keycloakSession.users().getUserById(realmModel, getId());
  }
}
