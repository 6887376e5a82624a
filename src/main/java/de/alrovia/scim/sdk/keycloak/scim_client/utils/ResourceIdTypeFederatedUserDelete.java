package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserDeleteWrapper;

import jakarta.persistence.EntityManager;

import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * a decorator for storing additional information of the deleted federated keycloak-user
 */
public class ResourceIdTypeFederatedUserDelete extends ResourceIdTypeUser
{

  /**
   * the realm the user was located in
   */
  private final RealmModel realmModel;

  /**
   * the user model
   */
  private final UserModel userModel;

  public ResourceIdTypeFederatedUserDelete(RealmModel realmModel, UserModel userModel)
  {
    super(realmModel.getId(), userModel.getId());
    this.realmModel = realmModel;
    this.userModel = userModel;
  }

  /**
   * returns a decorator for the deleted federated keycloak-user
   */
  @Override
  public SynchronizerUserDeleteWrapper getSynchronizedWrapper(EntityManager entityManager)
  {
    return new SynchronizerUserDeleteWrapper(realmModel, userModel);
  }

}
