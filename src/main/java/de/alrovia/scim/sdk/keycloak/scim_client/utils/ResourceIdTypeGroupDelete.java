package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupDeleteWrapper;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupWrapper;

import jakarta.persistence.EntityManager;

import org.keycloak.models.GroupModel;
import org.keycloak.models.RealmModel;

/**
 * a decorator for storing additional information of the deleted keycloak-group
 */
public class ResourceIdTypeGroupDelete extends ResourceIdTypeGroup
{

  /**
   * the realm the group was located in
   */
  private final RealmModel realmModel;

  /**
   * the group model
   */
  private final GroupModel groupModel;

  public ResourceIdTypeGroupDelete(RealmModel realmModel, GroupModel groupModel)
  {
    super(realmModel.getId(), groupModel.getId());
    this.realmModel = realmModel;
    this.groupModel = groupModel;
  }

  /**
   * returns a decorator for the deleted keycloak-group
   */
  @Override
  public SynchronizerGroupWrapper getSynchronizedWrapper(EntityManager entityManager)
  {
    return new SynchronizerGroupDeleteWrapper(realmModel, groupModel);
  }

}
