package de.alrovia.scim.sdk.keycloak.entities.decorators;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim_client.ScimClientSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.RemoteOperationStopException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.ClientModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;

/**
 * a group that queues the changes of its name, its attributes and its parent as operations for the remote SCIM
 * providers of the realm. Every other call is passed to the wrapped group
 */
public class ScimGroupModelDelegate implements GroupModel, AttributeHelper
{

  /**
   * every read is answered by this model. The operations queued here only describe a change that
   * has already been made on it.
   */
  private final GroupModel delegate;

  private final RealmModel realmModel;

  private final KeycloakSession keycloakSession;

  public ScimGroupModelDelegate(RealmModel realmModel, GroupModel groupModel, KeycloakSession keycloakSession)
  {
    this.delegate = Objects.requireNonNull(groupModel);
    this.realmModel = Objects.requireNonNull(realmModel);
    this.keycloakSession = keycloakSession;
  }

  public GroupModel getGroupModel()
  {
    return delegate;
  }

  /**
   * default method to facilitate modification
   */
  protected ScimClientSynchronizer getScimClientSynchronizer()
  {
    return ScimClientSynchronizer.getInstance();
  }

  /**
   * the timestamps and the externalId are managed locally and are never sent to a remote provider
   */
  private boolean isIgnorableAttribute(String name)
  {
    // "externalId" is checked as well as the full key, so both spellings stay local.
    return ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY.equals(name)
           || ScimConstants.AttributeNames.FULL_CREATED_KEY.equals(name)
           || ScimConstants.AttributeNames.FULL_GROUP_EXTERNAL_ID_KEY.equals(name) || "externalId".equals(name);
  }

  /**
   * @return a builder of an operation on the given group
   */
  private ScimRemoteOperationEntity.ScimRemoteOperationEntityBuilder operationOn(GroupModel group)
  {
    // the resource is the given group, so an operation built on a parent group changes that parent
    // at the remote provider, not this group.
    return ScimRemoteOperationEntity.builder()
                                    .resourceAssignment(ResourceAssignment.GROUPS)
                                    .realmId(realmModel.getId())
                                    .resource(group)
                                    .resourceId(group.getId());
  }

  @Override
  public void setName(String name)
  {
    // a name equal to the current one queues nothing. StringUtils.equals treats two nulls as
    // equal.
    if (StringUtils.equals(name, delegate.getName()))
    {
      return;
    }
    // the local name is changed before the operation is queued, and is kept even if queuing fails.
    delegate.setName(name);
    getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                   operationOn(delegate).operation(PatchOp.REPLACE)
                                                                        .path("displayName")
                                                                        .value(name));
  }

  @Override
  public void setSingleAttribute(String name, String value)
  {
    // a null value becomes a null list, which setAttribute treats as a removal.
    setAttribute(name, value == null ? null : List.of(value));
  }

  @Override
  public void setAttribute(String name, List<String> values)
  {
    // a null or empty list removes the attribute instead of storing an empty one.
    if (values == null || values.isEmpty())
    {
      removeAttribute(name);
      return;
    }
    // a missing attribute counts as having no values, so any non-empty list is a change.
    List<String> oldValues = Optional.ofNullable(delegate.getAttributes().get(name))
                                     .orElseGet(Collections::emptyList);
    // skip value update if it is already present
    if (oldValues.size() == values.size() && new HashSet<>(oldValues).containsAll(values))
    {
      return;
    }
    // the local value is written for the ignorable attributes too; only the remote operation is
    // skipped for them.
    delegate.setAttribute(name, values);
    if (isIgnorableAttribute(name))
    {
      return;
    }
    // if it is only one value, then send only the value for easy comparison
    ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
    values.forEach(arrayNode::add);
    // e.g. ["x"] is sent as x, and ["x", "y"] as the JSON text ["x","y"].
    String value = values.size() == 1 ? values.get(0) : arrayNode.toString();
    getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                   operationOn(delegate).operation(PatchOp.REPLACE)
                                                                        .path(name)
                                                                        .value(value));
  }

  @Override
  public void removeAttribute(String name)
  {
    // removing an attribute that is absent or empty queues nothing.
    List<String> oldValues = delegate.getAttributes().get(name);
    if (oldValues == null || oldValues.isEmpty())
    {
      return;
    }
    delegate.removeAttribute(name);
    if (isIgnorableAttribute(name))
    {
      return;
    }
    getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                   operationOn(delegate).operation(PatchOp.REMOVE).path(name));
  }

  /**
   * moves this group under the given parent. The group is removed from the members of its old parent and added to
   * the members of its new parent at the remote providers
   */
  @Override
  public void setParent(GroupModel parent)
  {
    // the old parent must be read before delegate.setParent below, which replaces it.
    GroupModel oldParent = delegate.getParent();
    String newParentId = parent == null ? null : parent.getId();
    // the ids are compared, so the same parent, or no parent before and after, queues nothing.
    if (StringUtils.equals(newParentId, oldParent == null ? null : oldParent.getId()))
    {
      return;
    }
    if (oldParent != null)
    {
      // the path is built separately for each provider when the operation is sent, from this
      // group's externalId at that provider. A provider that excludes the group, or that has no
      // externalId for it, gets a RemoteOperationStopException instead of an operation.
      getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                     operationOn(oldParent).operation(PatchOp.REMOVE)
                                                                           .pathSupplier(scimClientConfig -> {
                                                                             String externalGroupId = getExternalIdForSynchronization(scimClientConfig);
                                                                             // e.g. the externalId g-17 gives members[value eq
                                                                             // "g-17"].
                                                                             return String.format("%s[value eq \"%s\"]",
                                                                                                  "members",
                                                                                                  externalGroupId);
                                                                           })
                                                                           .withExternalIdRef(true));
    }
    // the move is done locally between the two queued operations, so the removal is queued against
    // the old parent and the addition against the new one.
    delegate.setParent(parent);
    if (parent != null)
    {
      getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                     operationOn(parent).operation(PatchOp.ADD)
                                                                        .path("members")
                                                                        .valueSupplier(scimClientConfig -> {
                                                                          // the reference is resolved into the
                                                                          // externalId of this group when the
                                                                          // operation is sent
                                                                          checkExcluded(scimClientConfig);
                                                                          // unlike the removal, the addition leaves a
                                                                          // placeholder for the externalId; this wrapper does
                                                                          // not look the externalId up.
                                                                          String externalIdRef = String.format("${%s:%s:%s}",
                                                                                                               "externalId",
                                                                                                               ResourceAssignment.GROUPS,
                                                                                                               getId());
                                                                          // the display name is read when the supplier runs,
                                                                          // so a rename made after setParent is sent with it.
                                                                          return Member.builder()
                                                                                       .value(externalIdRef)
                                                                                       .display(delegate.getName())
                                                                                       .type("Group")
                                                                                       .build()
                                                                                       .toString();
                                                                        })
                                                                        .withExternalIdRef(true));
    }
  }

  /**
   * stops the operation for a remote provider that excludes this group
   */
  private void checkExcluded(ScimClientProviderConfig scimClientConfig)
  {
    // the exclusion rule is taken from each provider's own config, so one group can be excluded
    // from some providers and not from others.
    if (scimClientConfig.mustResourceBeExcluded(keycloakSession, this))
    {
      throw new RemoteOperationStopException(String.format("Group '%s' is excluded from provider '%s'",
                                                           delegate.getName(),
                                                           scimClientConfig.getName()));
    }
  }

  /**
   * @return the id of this group at the remote provider
   */
  private String getExternalIdForSynchronization(ScimClientProviderConfig scimClientConfig)
  {
    checkExcluded(scimClientConfig);
    // a blank externalId is treated like a missing one.
    String externalGroupId = getExternalGroupId(keycloakSession, scimClientConfig.getId(), this).orElse(null);
    if (StringUtils.isBlank(externalGroupId))
    {
      throw new RemoteOperationStopException(String.format("Group '%s' cannot be synchronized to provider '%s' for "
                                                           + "missing externalId",
                                                           delegate.getName(),
                                                           scimClientConfig.getName()));
    }
    return externalGroupId;
  }

  @Override
  public void addChild(GroupModel subGroup)
  {
    // adding or removing a child here queues nothing; only setParent on the child sends membership
    // changes.
    delegate.addChild(subGroup);
  }

  @Override
  public void removeChild(GroupModel subGroup)
  {
    delegate.removeChild(subGroup);
  }

  @Override
  public String getId()
  {
    return delegate.getId();
  }

  @Override
  public String getName()
  {
    return delegate.getName();
  }

  @Override
  public String getDescription()
  {
    return delegate.getDescription();
  }

  @Override
  public void setDescription(String description)
  {
    delegate.setDescription(description);
  }

  @Override
  public String getFirstAttribute(String name)
  {
    return delegate.getFirstAttribute(name);
  }

  @Override
  public Stream<String> getAttributeStream(String name)
  {
    return delegate.getAttributeStream(name);
  }

  @Override
  public Map<String, List<String>> getAttributes()
  {
    return delegate.getAttributes();
  }

  @Override
  public GroupModel getParent()
  {
    return delegate.getParent();
  }

  @Override
  public String getParentId()
  {
    return delegate.getParentId();
  }

  @Override
  public Stream<GroupModel> getSubGroupsStream()
  {
    return delegate.getSubGroupsStream();
  }

  @Override
  public Stream<GroupModel> getSubGroupsStream(String search, Integer firstResult, Integer maxResults)
  {
    return delegate.getSubGroupsStream(search, firstResult, maxResults);
  }

  @Override
  public Stream<GroupModel> getSubGroupsStream(Integer firstResult, Integer maxResults)
  {
    return delegate.getSubGroupsStream(firstResult, maxResults);
  }

  @Override
  public Stream<GroupModel> getSubGroupsStream(String search, Boolean exact, Integer firstResult, Integer maxResults)
  {
    return delegate.getSubGroupsStream(search, exact, firstResult, maxResults);
  }

  @Override
  public Long getSubGroupsCount()
  {
    return delegate.getSubGroupsCount();
  }

  @Override
  public boolean escapeSlashesInGroupPath()
  {
    return delegate.escapeSlashesInGroupPath();
  }

  @Override
  public Type getType()
  {
    return delegate.getType();
  }

  @Override
  public Stream<RoleModel> getRealmRoleMappingsStream()
  {
    return delegate.getRealmRoleMappingsStream();
  }

  @Override
  public Stream<RoleModel> getClientRoleMappingsStream(ClientModel app)
  {
    return delegate.getClientRoleMappingsStream(app);
  }

  @Override
  public boolean hasDirectRole(RoleModel role)
  {
    return delegate.hasDirectRole(role);
  }

  @Override
  public boolean hasRole(RoleModel role)
  {
    return delegate.hasRole(role);
  }

  @Override
  public void grantRole(RoleModel role)
  {
    delegate.grantRole(role);
  }

  @Override
  public Stream<RoleModel> getRoleMappingsStream()
  {
    return delegate.getRoleMappingsStream();
  }

  @Override
  public void deleteRoleMapping(RoleModel role)
  {
    delegate.deleteRoleMapping(role);
  }

  /**
   * equality is based on the wrapped group model
   */
  @Override
  public boolean equals(Object obj)
  {
    // the wrapped group decides the result, and the wrapper passes itself nowhere. Comparing two
    // wrappers therefore depends on how the wrapped model treats a wrapper.
    return delegate.equals(obj);
  }

  @Override
  public int hashCode()
  {
    // follows the wrapped group, so it stays consistent with equals.
    return delegate.hashCode();
  }

  public RealmModel getRealmModel()
  {
    return realmModel;
  }
}
