package de.alrovia.scim.sdk.keycloak.entities.decorators;

import lombok.RequiredArgsConstructor;

import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * wraps a group that was deleted. It keeps the model that was used for the deletion
 */
@RequiredArgsConstructor
public class SynchronizerGroupDeleteWrapper extends SynchronizerGroupWrapper
{

  /**
   * the realm the group was located in
   */
  private final RealmModel realmModel;

  /**
   * the deleted group
   */
  private final GroupModel groupModel;

  @Override
  public String getRealmId()
  {
    // the realm model is kept because the deleted group can no longer be looked up in its realm.
    return realmModel.getId();
  }

  @Override
  public String getId()
  {
    return groupModel.getId();
  }

  @Override
  public String getName()
  {
    return groupModel.getName();
  }

  @Override
  public Object getEntity()
  {
    // there is no persistence entity for a deleted group, so the model itself is returned.
    return groupModel;
  }

  /**
   * the group does not exist anymore, so the model that was used for the deletion is returned
   */
  @Override
  public GroupModel getSessionMergedObjectModel(KeycloakSession keycloakSession)
  {
    // the session is not used; looking the group up through it could no longer find it.
    return groupModel;
  }
}
