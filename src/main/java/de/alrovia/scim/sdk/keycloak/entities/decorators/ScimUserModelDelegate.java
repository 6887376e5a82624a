/*
 * Wraps a Keycloak user so that changes to it are applied to the wrapped model and, where they
 * affect the remote side, queued as SCIM remote operations through the ScimClientSynchronizer.
 * Most setters first compare the new value with the current one and return early when nothing
 * changed, so no local write and no operation happens. Attribute setters keep a lazily loaded
 * cache of the user's attributes in step with each local write. Group and role changes read the
 * realm's SCIM client configurations and, depending on each configuration's user filtering, may
 * also queue a full user update or a user deletion. Values that depend on a specific client, such
 * as the member reference or the member filter path, are built later per client by suppliers,
 * which throw RemoteOperationStopException when the user is excluded or has no external id there.
 */
package de.alrovia.scim.sdk.keycloak.entities.decorators;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity.ScimRemoteOperationEntityBuilder;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.ScimClientSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.FilterUserByGroup;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.FilterUserByRole;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientConfigProvider;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchronizer.UserSynchronizer;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.RemoteOperationStopException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.ResourceExcludedException;

import jakarta.persistence.EntityManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.MembershipMetadata;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.RoleAdapter;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.utils.UserModelDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator over a UserModel; every override that queues an operation takes its realm id from the
 * realm given here and hands the session given here to the synchronizer.
 */
public class ScimUserModelDelegate extends UserModelDelegate implements AttributeHelper
{

  private static final Logger log = LoggerFactory.getLogger(ScimUserModelDelegate.class);

  /**
   * Realm used as the realm id of every queued operation and as the scope of the transitive role
   * query; never null after construction.
   */
  private final RealmModel realmModel;

  /**
   * Session passed to every synchronizer call, to the client configuration lookups and to the JPA
   * provider lookup; unlike the other constructor arguments it is not null-checked.
   */
  private final KeycloakSession keycloakSession;

  /**
   * Cache of the user's attributes, null until getAttributesMap or reloadAttributes first fills
   * it; the attribute setters write into it with put and remove, so the map it holds must accept
   * changes.
   */
  private Map<String, List<String>> attributesMap;

  /**
   * Fails fast with a NullPointerException if the user or realm is null, because all later calls
   * depend on both.
   */
  public ScimUserModelDelegate(RealmModel realmModel, UserModel userModel, KeycloakSession keycloakSession)
  {
    super(Objects.requireNonNull(userModel));
    this.realmModel = Objects.requireNonNull(realmModel);
    this.keycloakSession = keycloakSession;
  }

  /**
   * Returns the wrapped model itself, so writes made directly on it run none of the overrides
   * below and queue no SCIM operations.
   */
  public UserModel getUserModel()
  {
    return delegate;
  }

  /**
   * Loads the attributes on first access only; later calls return the same map, including every
   * change the setters below have put into it.
   */
  public Map<String, List<String>> getAttributesMap()
  {
    if (attributesMap == null)
    {
      attributesMap = getAttributes();
    }
    return attributesMap;
  }

  /**
   * Replaces the cache with a fresh read from the wrapped model, which is needed after the
   * attributes were changed without going through this wrapper, for example through getUserModel.
   */
  public void reloadAttributes()
  {
    attributesMap = getAttributes();
  }


  /**
   * Translates the three built-in user fields into SCIM attribute paths and passes all other names
   * through unchanged: UserModel.FIRST_NAME becomes "name.givenName", UserModel.LAST_NAME becomes
   * "name.familyName", UserModel.EMAIL becomes "emails.value", and a custom name such as
   * "department" stays "department".
   */
  private String getEffectivePathName(String name)
  {
    // special mappings of firstName, lastName and email to the attribute names compliant to the scim standard
    String effectivePathName;
    if (UserModel.FIRST_NAME.equals(name))
    {
      effectivePathName = String.format("%s.%s", "name", "givenName");
    }
    else if (UserModel.LAST_NAME.equals(name))
    {
      effectivePathName = String.format("%s.%s", "name", "familyName");
    }
    else if (UserModel.EMAIL.equals(name))
    {
      effectivePathName = String.format("%s.%s", "emails", "value");
    }
    else
    {
      effectivePathName = name;
    }

    return effectivePathName;
  }

  /**
   * True for the three ScimConstants keys and for plain "externalId"; such attributes are still
   * written locally and cached by the setters, but no remote operation is queued for them.
   */
  private boolean isIgnorableAttribute(String name)
  {
    return ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY.equals(name)
           || ScimConstants.AttributeNames.FULL_CREATED_KEY.equals(name)
           || ScimConstants.AttributeNames.FULL_USER_EXTERNAL_ID_KEY.equals(name) || "externalId".equals(name);
  }

  /**
   * default method to facilitate modification
   */
  protected ScimClientSynchronizer getScimClientSynchronizer()
  {
    // Every queued operation in this class goes through this call, so overriding it in a subclass
    // redirects all of them at once.
    return ScimClientSynchronizer.getInstance();
  }

  /**
   * Combines roles mapped directly on the user with roles inherited from the user's groups;
   * distinct removes a role that is found both ways, relying on the equals of the role models.
   */
  public Stream<RoleModel> getDirectAndTransitiveRoleMappingsStream()
  {
    return Stream.concat(getRoleMappingsStream(), getTransitiveRoleMappingsStream()).distinct();
  }

  /**
   * Collects the roles mapped on groups the user is a direct member of; the query joins user,
   * memberships, groups, group role mappings and roles, filtered by this realm and this user's id,
   * and does not walk up to parent groups or expand composite roles.
   */
  public Stream<RoleModel> getTransitiveRoleMappingsStream()
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    String jpql =
      " select distinct R from UserEntity U\n" + "  inner join UserGroupMembershipEntity UGM on UGM.user.id = U.id\n"
      + "  inner join GroupEntity G on UGM.groupId = G.id\n"
      + "  inner join GroupRoleMappingEntity GRM on GRM.group.id = G.id\n"
      + "  inner join RoleEntity R on R.id = GRM.roleId\n" + " where U.realmId = :realmId\n"
      + "   and U.id = :userId\n";

    // Each RoleEntity row is wrapped in a RoleAdapter bound to the same session, realm and entity
    // manager, so the stream yields ordinary RoleModel instances.
    return entityManager.createQuery(jpql, RoleEntity.class)
                        .setParameter("realmId", realmModel.getId())
                        .setParameter("userId", getId())
                        .getResultStream()
                        .map(entity -> new RoleAdapter(keycloakSession, realmModel, entityManager, entity));
  }

  /**
   * A null value is handled as a removal so that the removal path, with its special cases for
   * email and names, decides what is queued.
   */
  @Override
  public void setSingleAttribute(String name, String value)
  {
    // remove on null value
    if (value == null)
    {
      removeAttribute(name);
      return;
    }

    // A missing attribute counts as an empty list, so the first write of a new attribute always
    // passes the check below.
    List<String> oldValues = Optional.ofNullable(getAttributesMap().get(name)).orElseGet(Collections::emptyList);

    // skip value update if it is already present
    if (oldValues.size() == 1 && oldValues.contains(value))
    {
      return;
    }

    // The local write comes before the cache update and before queuing, so the cache and the
    // queued operation both reflect a change that has already been applied.
    delegate.setSingleAttribute(name, value);
    getAttributesMap().put(name, List.of(value));

    // only sync attributes that should not be skipped
    if (isIgnorableAttribute(name))
    {
      return;
    }

    // The returned configuration list is not used by the rest of this method.
    ScimClientConfigProvider.getProvider().getScimClientConfigList(keycloakSession, realmModel.getId());

    String effectivePathName = getEffectivePathName(name);

    ScimRemoteOperationEntityBuilder remoteOperationBuilder = ScimRemoteOperationEntity.builder()
                                                                                       .resourceAssignment(ResourceAssignment.USERS)
                                                                                       .realmId(realmModel.getId())
                                                                                       .resource(delegate)
                                                                                       .resourceId(getId())
                                                                                       .operation(PatchOp.REPLACE)
                                                                                       .path(effectivePathName)
                                                                                       .value(value);
    getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperationBuilder);
  }

  /**
   * A null or empty list is a removal; this keeps a stored attribute from being left as an empty
   * list locally or remotely.
   */
  @Override
  public void setAttribute(String name, List<String> values)
  {
    // remove on null values or size
    if (values == null || values.isEmpty())
    {
      removeAttribute(name);
      return;
    }

    // A missing attribute counts as an empty list, so any non-empty new list differs from it and
    // is written.
    List<String> oldValues = Optional.ofNullable(getAttributesMap().get(name)).orElseGet(Collections::emptyList);

    // skip value update if it is already present
    if (oldValues.size() == values.size() && new HashSet<>(oldValues).containsAll(values))
    {
      return;
    }

    delegate.setAttribute(name, values);
    // The cache keeps the caller's list object, so later changes the caller makes to that list
    // also appear in the cache.
    getAttributesMap().put(name, values);

    // only sync attributes that should not be skipped
    if (isIgnorableAttribute(name))
    {
      return;
    }

    String effectivePathName = getEffectivePathName(name);

    // if it is only one value, then send only the value for easy comparison
    String effectiveValue;
    // A single value is sent as the bare string, so ["x"] queues "x" and is compared like a value
    // from setSingleAttribute.
    if (values.size() == 1)
    {
      effectiveValue = values.get(0);
    }
    else
    {
      // Several values are serialised by Jackson as a JSON array string, so ["x","y"] queues the
      // value ["x","y"] written as JSON text.
      ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
      for (String value : values)
      {
        arrayNode.add(value);
      }
      effectiveValue = arrayNode.toString();
    }

    ScimRemoteOperationEntityBuilder remoteOperationBuilder = ScimRemoteOperationEntity.builder()
                                                                                       .resourceAssignment(ResourceAssignment.USERS)
                                                                                       .realmId(realmModel.getId())
                                                                                       .resource(delegate)
                                                                                       .resourceId(getId())
                                                                                       .operation(PatchOp.REPLACE)
                                                                                       .path(effectivePathName)
                                                                                       .value(effectiveValue);
    getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperationBuilder);
  }

  @Override
  public void removeAttribute(String name)
  {
    // Nothing is removed or queued when the cache has no value for the name, so removing an
    // unknown or already empty attribute does nothing.
    List<String> oldValues = getAttributesMap().get(name);
    if (oldValues == null || oldValues.isEmpty())
    {
      return;
    }
    // Email and the two name fields are routed through their own setters with null, which clear
    // the local value and queue a REMOVE on the SCIM path, so they must not also reach the generic
    // removal below.
    if (UserModel.EMAIL.equals(name))
    {
      setEmail(null);
      return;
    }
    else if (UserModel.FIRST_NAME.equals(name))
    {
      setFirstName(null);
      return;
    }
    else if (UserModel.LAST_NAME.equals(name))
    {
      setLastName(null);
      return;
    }

    // Removed locally and from the cache before the ignorable check, so ignorable attributes are
    // still deleted locally without a remote operation.
    delegate.removeAttribute(name);
    getAttributesMap().remove(name);

    // only sync attributes that should not be skipped
    if (isIgnorableAttribute(name))
    {
      return;
    }

    // The path is the attribute name as it is, because the only names that getEffectivePathName
    // changes were handled by the setters above.
    ScimRemoteOperationEntityBuilder remoteOperationBuilder = ScimRemoteOperationEntity.builder()
                                                                                       .resourceAssignment(ResourceAssignment.USERS)
                                                                                       .realmId(realmModel.getId())
                                                                                       .resource(delegate)
                                                                                       .resourceId(getId())
                                                                                       .operation(PatchOp.REMOVE)
                                                                                       .path(name);
    getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperationBuilder);
  }

  @Override
  public void joinGroup(GroupModel group)
  {
    // Joining a group the user already belongs to changes nothing and queues nothing.
    if (delegate.isMemberOf(group))
    {
      return;
    }
    // The membership is written before the synchronization is queued, so the queued operation
    // describes a membership that already exists locally.
    delegate.joinGroup(group);

    // Passes ResourceExcludedException as the exception class the queued operation carries for
    // excluded resources.
    handleGroupMembershipScimSynchronization(group, ResourceExcludedException.class);
  }

  @Override
  public void joinGroup(GroupModel group, MembershipMetadata metadata)
  {
    if (delegate.isMemberOf(group))
    {
      return;
    }
    // Same flow as the single-argument join, with the membership metadata passed on to the wrapped
    // model.
    delegate.joinGroup(group, metadata);

    handleGroupMembershipScimSynchronization(group, ResourceExcludedException.class);
  }

  /**
   * Queues the remote side of a new membership; it does not check or change the local membership
   * itself, so callers are expected to have joined the user to the group already.
   */
  public void handleGroupMembershipScimSynchronization(GroupModel group,
                                                       Class<? extends RemoteOperationStopException> excludeResourceException)
  {
    // Organization groups take a separate path: the group name is used as the organization id and
    // the queued operation is a CREATE on the user rather than a PATCH on the group.
    if (group.getType().equals(GroupModel.Type.ORGANIZATION))
    {
      String organizationId = group.getName();

      ScimRemoteOperationEntityBuilder remoteOperationBuilder = ScimRemoteOperationEntity.builder()
                                                                                         .resourceAssignment(ResourceAssignment.GROUPS)
                                                                                         .realmId(realmModel.getId())
                                                                                         .resource(delegate)
                                                                                         .resourceId(getId())
                                                                                         .operationType(OperationType.CREATE)
                                                                                         .value(organizationId)
                                                                                         .skipPreExternalIdCheck(true);
      getScimClientSynchronizer().addOrganizationUpdateOperation(keycloakSession, remoteOperationBuilder);
    }
    else
    {
      // For ordinary groups the PATCH targets the group resource and adds the user to its
      // "members" attribute.
      ScimRemoteOperationEntityBuilder remoteOperationBuilder = ScimRemoteOperationEntity.builder()
                                                                                         .resourceAssignment(ResourceAssignment.GROUPS)
                                                                                         .realmId(realmModel.getId())
                                                                                         .resource(group)
                                                                                         .resourceId(group.getId())
                                                                                         .operation(PatchOp.ADD)
                                                                                         .path("members")
                                                                                         .valueSupplier(scimClientConfig -> {
                                                                                           // Runs once per client configuration when the
                                                                                           // operation is processed; it throws
                                                                                           // RemoteOperationStopException if this user is
                                                                                           // excluded for that client.
                                                                                           String externalIdRef =
                                                                                             getUserExternalIdRef(
                                                                                                      scimClientConfig,
                                                                                                      getId());
                                                                                           // The member carries the external id reference as
                                                                                           // its value, the username as its display name and
                                                                                           // the type "User".
                                                                                           Member member =
                                                                                             Member.builder()
                                                                                                   .value(externalIdRef)
                                                                                                   .display(delegate.getUsername())
                                                                                                   .type("User")
                                                                                                   .build();
                                                                                           // The member is serialised with its own toString and
                                                                                           // stored as the operation value.
                                                                                           return member.toString();
                                                                                         })
                                                                                         .withExternalIdRef(true)
                                                                                         .excludeResourceException(
                                                                                           excludeResourceException);
      getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperationBuilder);
    }
  }

  @Override
  public void leaveGroup(GroupModel group)
  {
    // Leaving a group the user is not in changes nothing and queues nothing.
    if (!delegate.isMemberOf(group))
    {
      return;
    }
    // Organization groups are queued as a DELETE through the organization path, with the group
    // name used as the organization id.
    if (group.getType().equals(GroupModel.Type.ORGANIZATION))
    {
      String organizationId = group.getName();
      ScimRemoteOperationEntityBuilder remoteOperationBuilder = ScimRemoteOperationEntity.builder()
                                                                                         .resourceAssignment(ResourceAssignment.GROUPS)
                                                                                         .realmId(realmModel.getId())
                                                                                         .resource(delegate)
                                                                                         .resourceId(getId())
                                                                                         .operationType(OperationType.DELETE)
                                                                                         .value(organizationId)
                                                                                         .pathSupplier(scimClientConfig -> {
                                                                                           // Resolved per client when the operation is
                                                                                           // processed; throws RemoteOperationStopException if
                                                                                           // the user is excluded for that client or has no
                                                                                           // external id there.
                                                                                           String externalUserId =
                                                                                             getExternalIdForSynchronization(
                                                                                                      scimClientConfig);
                                                                                           // Builds a SCIM filter path on the members
                                                                                           // attribute, for example members[value eq "ext-42"]
                                                                                           // for external id ext-42.
                                                                                           return String.format(
                                                                                             "%s[value eq \"%s\"]",
                                                                                             "members",
                                                                                             externalUserId);
                                                                                         })
                                                                                         .withExternalIdRef(true);
      getScimClientSynchronizer().addOrganizationUpdateOperation(keycloakSession, remoteOperationBuilder);
    }
    else
    {
      // Ordinary groups get a PATCH REMOVE on the group whose path selects this user's member
      // entry, resolved per client in the same way as above.
      ScimRemoteOperationEntityBuilder remoteOperationBuilder = ScimRemoteOperationEntity.builder()
                                                                                         .resourceAssignment(ResourceAssignment.GROUPS)
                                                                                         .realmId(realmModel.getId())
                                                                                         .resource(group)
                                                                                         .resourceId(group.getId())
                                                                                         .operation(PatchOp.REMOVE)
                                                                                         .pathSupplier(scimClientConfig -> {
                                                                                           String externalUserId =
                                                                                             getExternalIdForSynchronization(
                                                                                                      scimClientConfig);
                                                                                           return String.format(
                                                                                             "%s[value eq \"%s\"]",
                                                                                             "members",
                                                                                             externalUserId);
                                                                                         })
                                                                                         .withExternalIdRef(true);
      getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperationBuilder);

      // The group removal is queued before this loop, so a user deletion queued here comes after
      // it in the synchronizer.
      List<ScimClientProviderConfig> clientConfigEntityList = ScimClientConfigProvider.getProvider()
                                                                                     .getScimClientConfigList(
                                                                                       keycloakSession,
                                                                                       realmModel.getId());
      if (clientConfigEntityList != null && !clientConfigEntityList.isEmpty())
      {
        // if the user will be removed this needs to be done after the group is removed from the user
        for ( ScimClientProviderConfig scimClientConfig : clientConfigEntityList )
        {
          scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS).ifPresent(resourceTypeMapping -> {
            RemoteResourceFiltering resourceFiltering = resourceTypeMapping.getRemoteResourceFiltering();
            // Only configurations whose user filter is a FilterUserByGroup can trigger a deletion;
            // the filter is asked while the wrapped model still lists the user as a member,
            // because the local membership is removed only at the end of this method.
            if (resourceFiltering instanceof FilterUserByGroup filterUserByGroup
                && filterUserByGroup.shouldBeDeletedAfterGroupRemove(keycloakSession, this, group))
            {
              // One deletion is queued per configuration whose filter asks for it.
              getScimClientSynchronizer().addDeleteUserOperation(keycloakSession, realmModel, this, true);
            }
          });
        }
      }
    }

    // The local membership is removed last, after all operations for this change have been queued.
    delegate.leaveGroup(group);
  }

  @Override
  public void grantRole(RoleModel role)
  {
    // The role is granted locally first, so the filters below already see it among the user's
    // roles.
    super.grantRole(role);

    List<ScimClientProviderConfig> clientConfigEntityList = ScimClientConfigProvider.getProvider()
                                                                                   .getScimClientConfigList(
                                                                                     keycloakSession,
                                                                                     realmModel.getId());
    // With no SCIM client configurations in the realm there is nothing to update remotely.
    if (clientConfigEntityList == null || clientConfigEntityList.isEmpty())
    {
      return;
    }


    // after the role was granted the user must be updated (send complete user to remote client)
    for ( ScimClientProviderConfig scimClientConfig : clientConfigEntityList )
    {
      // Configurations without a user resource mapping, or whose filter is not a FilterUserByRole,
      // are skipped.
      scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS).ifPresent(resourceTypeMapping -> {
        RemoteResourceFiltering resourceFiltering = resourceTypeMapping.getRemoteResourceFiltering();
        if (resourceFiltering instanceof FilterUserByRole filterUserByRole
            && filterUserByRole.shouldBeUpdatedAfterRoleGrant(keycloakSession, this, role))
        {
          // Queues a CREATE carrying this whole wrapper as the user, with the pre external id
          // check skipped, instead of a PATCH of a single attribute.
          getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                         ScimRemoteOperationEntity.builder()
                                                                                  .operationType(OperationType.CREATE)
                                                                                  .realmId(realmModel.getId())
                                                                                  .user(this)
                                                                                  .skipPreExternalIdCheck(true));
        }
      });
    }
  }

  @Override
  public void deleteRoleMapping(RoleModel role)
  {
    // The mapping is removed locally first, so the filters below see the user without the role.
    super.deleteRoleMapping(role);

    List<ScimClientProviderConfig> clientConfigEntityList = ScimClientConfigProvider.getProvider()
                                                                                   .getScimClientConfigList(
                                                                                     keycloakSession,
                                                                                     realmModel.getId());
    // With no SCIM client configurations in the realm there is nothing to delete remotely.
    if (clientConfigEntityList == null || clientConfigEntityList.isEmpty())
    {
      return;
    }

    // if the user will be removed this needs to be done after the role is removed from the user
    for ( ScimClientProviderConfig scimClientConfig : clientConfigEntityList )
    {
      scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS).ifPresent(resourceTypeMapping -> {
        RemoteResourceFiltering resourceFiltering = resourceTypeMapping.getRemoteResourceFiltering();
        if (resourceFiltering instanceof FilterUserByRole filterUserByRole
            && filterUserByRole.shouldBeDeletedAfterRoleRemove(keycloakSession, this, role))
        {
          // One deletion is queued per configuration whose FilterUserByRole asks for it.
          getScimClientSynchronizer().addDeleteUserOperation(keycloakSession, realmModel, this, true);
        }
      });
    }

  }

  @Override
  public void setUsername(String username)
  {
    String oldUsername = delegate.getUsername();
    // StringUtils.equals is null-safe, so a null username over a null username counts as unchanged
    // and queues nothing.
    if (StringUtils.equals(oldUsername, username))
    {
      return;
    }
    delegate.setUsername(username);
    // Queues a REPLACE of the SCIM "userName" attribute with the new value.
    getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                   ScimRemoteOperationEntity.builder()
                                                                            .resourceAssignment(ResourceAssignment.USERS)
                                                                            .realmId(realmModel.getId())
                                                                            .resource(delegate)
                                                                            .resourceId(getId())
                                                                            .operation(PatchOp.REPLACE)
                                                                            .path("userName")
                                                                            .value(username));
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    boolean oldEnabled = delegate.isEnabled();
    // An unchanged flag returns early, so repeated calls queue only one operation.
    if (oldEnabled == enabled)
    {
      return;
    }
    delegate.setEnabled(enabled);
    // The flag is sent as the string "true" or "false" under the SCIM "active" attribute.
    getScimClientSynchronizer().addUpdateOperation(keycloakSession,
                                                   ScimRemoteOperationEntity.builder()
                                                                            .resourceAssignment(ResourceAssignment.USERS)
                                                                            .realmId(realmModel.getId())
                                                                            .resource(delegate)
                                                                            .resourceId(getId())
                                                                            .operation(PatchOp.REPLACE)
                                                                            .path("active")
                                                                            .value(String.valueOf(enabled)));
  }

  @Override
  public void setFirstName(String firstName)
  {
    // Null-safe comparison: null and null are equal, but null and "" are not, so changing a
    // missing first name to "" still writes locally and queues a REMOVE.
    if (StringUtils.equals(firstName, delegate.getFirstName()))
    {
      return;
    }
    // delete first name when it is blank or null
    if (StringUtils.isBlank(firstName))
    {
      // A blank first name also drops the cached entry, which keeps removeAttribute from finding a
      // stale value for it later.
      getAttributesMap().remove(UserModel.FIRST_NAME);
    }
    delegate.setFirstName(firstName);

    // A blank or null name becomes a REMOVE and anything else a REPLACE, so " " over "Ann" queues
    // a REMOVE on name.givenName while "Anna" over "Ann" queues a REPLACE.
    PatchOp patchOp = StringUtils.isBlank(firstName) ? PatchOp.REMOVE : PatchOp.REPLACE;

    String path = String.format("%s.%s", "name", "givenName");

    // The value is passed even for a REMOVE, in which case it is null or blank.
    ScimRemoteOperationEntityBuilder remoteOperation = ScimRemoteOperationEntity.builder()
                                                                                .resourceAssignment(ResourceAssignment.USERS)
                                                                                .realmId(realmModel.getId())
                                                                                .resource(delegate)
                                                                                .resourceId(getId())
                                                                                .operation(patchOp)
                                                                                .path(path)
                                                                                .value(firstName);
    getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperation);
  }

  @Override
  public void setLastName(String lastName)
  {
    // Null-safe comparison; an equal last name returns without writing or queuing.
    if (StringUtils.equals(lastName, delegate.getLastName()))
    {
      return;
    }
    // delete last name when it is blank or null
    if (StringUtils.isBlank(lastName))
    {
      // A blank last name also drops the cached entry, which keeps removeAttribute from finding a
      // stale value for it later.
      getAttributesMap().remove(UserModel.LAST_NAME);
    }
    delegate.setLastName(lastName);

    // A blank or null name becomes a REMOVE on name.familyName and anything else a REPLACE.
    PatchOp patchOp = StringUtils.isBlank(lastName) ? PatchOp.REMOVE : PatchOp.REPLACE;

    String path = String.format("%s.%s", "name", "familyName");

    ScimRemoteOperationEntityBuilder remoteOperation = ScimRemoteOperationEntity.builder()
                                                                                .resourceAssignment(ResourceAssignment.USERS)
                                                                                .realmId(realmModel.getId())
                                                                                .resource(delegate)
                                                                                .resourceId(getId())
                                                                                .operation(patchOp)
                                                                                .path(path)
                                                                                .value(lastName);
    getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperation);
  }

  @Override
  public void setEmail(String email)
  {
    // Null-safe comparison; an equal email returns without writing or queuing.
    if (StringUtils.equals(email, delegate.getEmail()))
    {
      return;
    }
    // delete email when it is blank or null
    if (StringUtils.isBlank(email))
    {
      // A blank email also drops the cached entry, which keeps removeAttribute from finding a
      // stale value for it later.
      getAttributesMap().remove(UserModel.EMAIL);
    }
    delegate.setEmail(email);

    // A blank or null email becomes a REMOVE on emails.value and anything else a REPLACE with the
    // new address.
    PatchOp patchOp = StringUtils.isBlank(email) ? PatchOp.REMOVE : PatchOp.REPLACE;

    String path = String.format("%s.%s", "emails", "value");

    ScimRemoteOperationEntityBuilder remoteOperation = ScimRemoteOperationEntity.builder()
                                                                                .resourceAssignment(ResourceAssignment.USERS)
                                                                                .realmId(realmModel.getId())
                                                                                .resource(delegate)
                                                                                .resourceId(getId())
                                                                                .operation(patchOp)
                                                                                .path(path)
                                                                                .value(email);
    getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperation);
  }

  @Override
  public void setEmailVerified(boolean verified)
  {
    // An unchanged flag returns early and queues nothing.
    if (verified == delegate.isEmailVerified())
    {
      return;
    }
    delegate.setEmailVerified(verified);
    String path = "emailVerified";

    // The flag is sent as the string "true" or "false" under the "emailVerified" path.
    ScimRemoteOperationEntityBuilder remoteOperation = ScimRemoteOperationEntity.builder()
                                                                                .resourceAssignment(ResourceAssignment.USERS)
                                                                                .realmId(realmModel.getId())
                                                                                .resource(delegate)
                                                                                .resourceId(getId())
                                                                                .operation(PatchOp.REPLACE)
                                                                                .path("emailVerified")
                                                                                .value(String.valueOf(verified));
    getScimClientSynchronizer().addUpdateOperation(keycloakSession, remoteOperation);
  }

  /**
   * Builds a placeholder of the form ${externalId:<USERS assignment>:<id>} from the given id
   * instead of looking up the user's remote id, after stopping the operation for a client that
   * excludes this user.
   */
  private String getUserExternalIdRef(ScimClientProviderConfig scimClientConfig, String id)
  {
    // The exclusion is decided per client configuration, so one queued operation can go ahead for
    // one client and stop for another.
    boolean mustBeExcluded = scimClientConfig.mustResourceBeExcluded(keycloakSession, this);
    if (mustBeExcluded)
    {
      String message = String.format("User '%s' is excluded from provider '%s'",
                                     delegate.getUsername(),
                                     scimClientConfig.getName());
      throw new RemoteOperationStopException(message);
    }
    return String.format("${%s:%s:%s}", "externalId", ResourceAssignment.USERS, id);
  }

  /**
   * Unlike getUserExternalIdRef this looks up the user's real remote id for the given client,
   * because a member filter path must name the concrete value.
   */
  private String getExternalIdForSynchronization(ScimClientProviderConfig scimClientConfig)
  {
    boolean mustBeExcluded = scimClientConfig.mustResourceBeExcluded(keycloakSession, this);
    if (mustBeExcluded)
    {
      String message = String.format("User '%s' is excluded from provider '%s'",
                                     delegate.getUsername(),
                                     scimClientConfig.getName());
      throw new RemoteOperationStopException(message);
    }
    // The lookup uses the configuration's own id, and an empty Optional becomes null so that the
    // blank check below covers both a missing id and an empty one.
    String externalUserId = scimClientConfig.getExternalUserId(keycloakSession,
                                                               scimClientConfig.getId(),
                                                               this).orElse(null);
    // Without an external id the filter path cannot be built, so the operation is stopped for this
    // client, with a message naming the user and the provider.
    if (StringUtils.isBlank(externalUserId))
    {
      String message = String.format("User '%s' cannot be synchronized to provider '%s' for missing externalId",
                                     delegate.getUsername(),
                                     scimClientConfig.getName());
      throw new RemoteOperationStopException(message);
    }
    return externalUserId;
  }

  /**
   * should be overwritten in testing to create a metadata mock for testing
   */
  protected UserSynchronizer getUserSynchronizer(ScimClientProviderConfig scimClientConfig,
                                                 ResourceTypeWithCustomMappings resourceTypeMapping)
  {
    // Creates a new synchronizer on each call, bound to this session, the given client
    // configuration and its resource type mapping.
    return new UserSynchronizer(keycloakSession, scimClientConfig, resourceTypeMapping);
  }

  /**
   * equality is based on the wrapped user model
   */
  @Override
  public boolean equals(Object obj)
  {
    // obj is passed unchanged to the wrapped model, so the result is decided entirely by the
    // wrapped model's equals.
    return delegate.equals(obj);
  }

  @Override
  public int hashCode()
  {
    // Matches equals by using the wrapped model's hash code, so a wrapper hashes the same as the
    // model it wraps.
    return delegate.hashCode();
  }

  public RealmModel getRealmModel()
  {
    // The realm that was fixed at construction and used for every operation this wrapper queues.
    return realmModel;
  }

  public KeycloakSession getKeycloakSession()
  {
    // The session that was fixed at construction and used for the lookups and synchronizer calls
    // of this wrapper.
    return keycloakSession;
  }
}
