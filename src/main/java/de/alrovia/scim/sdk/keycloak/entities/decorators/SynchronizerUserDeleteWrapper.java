package de.alrovia.scim.sdk.keycloak.entities.decorators;

import lombok.RequiredArgsConstructor;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * wraps a user that was deleted. It keeps the model that was used for the deletion
 */
@RequiredArgsConstructor
public class SynchronizerUserDeleteWrapper extends SynchronizerUserWrapper
{

  /**
   * the realm the user was located in
   */
  private final RealmModel realmModel;

  /**
   * the deleted user
   */
  private final UserModel userModel;

  /**
   * Realm and user come from the models kept at deletion, since the user can no longer be read.
   */
  @Override
  public String getRealmId()
  {
    return realmModel.getId();
  }

  @Override
  public String getId()
  {
    return userModel.getId();
  }

  @Override
  public String getName()
  {
    return userModel.getUsername();
  }

  @Override
  public Object getEntity()
  {
    return userModel;
  }

  /**
   * the user does not exist anymore, so the model that was used for the deletion is returned
   */
  @Override
  public UserModel getSessionMergedObjectModel(KeycloakSession keycloakSession)
  {
    // Unlike the update wrappers this never returns null, and the session is not used.
    return userModel;
  }
}
