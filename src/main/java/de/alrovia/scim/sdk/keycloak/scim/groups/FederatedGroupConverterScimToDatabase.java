package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.keycloak.models.GroupModel;
import org.keycloak.models.RealmModel;

/**
 * writes a SCIM group into a keycloak group whose user members are stored in the federated user tables
 */
public class FederatedGroupConverterScimToDatabase extends GroupConverterScimToDatabase
{

  public FederatedGroupConverterScimToDatabase(Group originalGroup,
                                               GroupModel groupModel,
                                               RealmModel realmModel,
                                               ScimResourceKeycloakContext scimResourceKeycloakContext,
                                               Function<String, Optional<ResourceType>> getResourceTypeByRef)
  {
    super(originalGroup, groupModel, realmModel, scimResourceKeycloakContext, getResourceTypeByRef);
  }

  @Override
  public List<String> getCurrentUserMemberIds()
  {
    String jpql = "select M.userId from FederatedUserGroupMembershipEntity M where M.groupId = :groupId";
    return entityManager.createQuery(jpql, String.class).setParameter("groupId", groupModel.getId()).getResultList();
  }
}
