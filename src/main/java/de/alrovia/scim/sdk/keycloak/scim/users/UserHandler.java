package de.alrovia.scim.sdk.keycloak.scim.users;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.ConflictException;
import de.alrovia.scim.sdk.common.exceptions.ForbiddenException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.audit.ScimAdminEventBuilder;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.resources.ScimKeycloakUser;
import de.alrovia.scim.sdk.keycloak.helper.PostConfigurer;
import de.alrovia.scim.sdk.keycloak.scim.KeycloakScimResourceHandler;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim.users.patch.UserPatchOperationHandler;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.patch.PatchOperationHandler;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.keycloak.events.admin.OperationType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.UserAdapter;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.organization.OrganizationProvider;
import org.keycloak.storage.jpa.entity.FederatedUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM resource handler for keycloak users. The database-facing helpers are picked per call from the table-list
 * strategy: USER_ENTITY uses the local user tables, every other value the federated user tables
 */
public class UserHandler extends ResourceHandler<ScimKeycloakUser>
  implements KeycloakScimResourceHandler<ScimKeycloakUser>, PostConfigurer
{

  private static final Logger log = LoggerFactory.getLogger(UserHandler.class);

  /**
   * tells if the users are provided by a user-storage provider
   */
  protected final boolean hasUserStorageProvider;

  protected final TableListStrategy tableListStrategy;

  /**
   * When true, update, patch and delete are refused for users that lack the authenticated client's access role
   */
  private final boolean limitScimClientAccess;

  /**
   * the attribute mapping from SCIM to the columns of the local user tables
   */
  protected UserAttributeMapping userAttributeMapping;

  /**
   * the attribute mapping from SCIM to the columns of the federated user tables
   */
  protected FederatedUserAttributeMapping federatedUserAttributeMapping;

  /**
   * the register for the custom attributes
   */
  protected ResourceTypeWithCustomMappings userCustomAttributeRegister;

  public UserHandler(boolean hasUserStorageProvider, TableListStrategy tableListStrategy, boolean limitScimClientAccess)
  {
    // With limitScimClientAccess false, every user can be modified regardless of role.
    this.hasUserStorageProvider = hasUserStorageProvider;
    this.tableListStrategy = tableListStrategy;
    this.limitScimClientAccess = limitScimClientAccess;
  }

  /**
   * the mappings depend on the schema and its extensions, so they can only be built after those are set
   */
  @Override
  public void postConfigure()
  {
    userAttributeMapping = new UserAttributeMapping(getSchema(), getSchemaExtensions());
    federatedUserAttributeMapping = new FederatedUserAttributeMapping(getSchema(), getSchemaExtensions());
    userCustomAttributeRegister = new ResourceTypeWithCustomMappings(getResourceType(), ResourceAssignment.USERS, null);
  }

  @Override
  public void postConstruct(ResourceType resourceType)
  {
    super.postConstruct(resourceType);
  }

  /**
   * sets the password of the user
   *
   * @throws BadRequestException if the password does not meet the password policy of the realm
   */
  public static void setPassword(String password, UserModel userModel)
  {
    try
    {
      userModel.credentialManager().updateCredential(UserCredentialModel.password(password, false));
    }
    catch (ModelException ex)
    {
      // A refused password, such as one that fails the realm policy, becomes a 400 with scimType
      // invalidValue.
      throw new BadRequestException(ex.getMessage(), "invalidValue");
    }
  }

  /**
   * refuses to modify a user that lacks the access role of the requesting client
   */
  private void verifyLimitedClientAccess(ScimResourceKeycloakContext context, UserModel userModel)
  {
    // If the context has no access role, no check is made even when access is limited.
    if (limitScimClientAccess)
    {
      context.getAuthenticatedClientAccessRole().ifPresent(clientAccessRole -> {
        if (!userModel.hasRole(clientAccessRole))
        {
          throw new ForbiddenException(String.format("client '%s' cannot modify resource '%s' for resource is missing "
                                                     + "client-role '%s'",
                                                     context.getAuthorization().getClientId(),
                                                     userModel.getId(),
                                                     clientAccessRole.getName()));
        }
      });
    }
  }

  /**
   * @return the user of the current realm with the given id
   * @throws ResourceNotFoundException if there is no such user
   */
  private UserModel getUserModel(KeycloakSession keycloakSession, String id)
  {
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    UserModel userModel = keycloakSession.users().getUserById(realmModel, id);
    if (userModel == null)
    {
      throw new ResourceNotFoundException(String.format("User with id '%s' does not exist in realm '%s'",
                                                        id,
                                                        realmModel.getName()));
    }
    return userModel;
  }

  @Override
  public ScimKeycloakUser createResource(ScimKeycloakUser user, Context context)
  {
    ScimResourceKeycloakContext scimContext = (ScimResourceKeycloakContext)context;
    KeycloakSession keycloakSession = scimContext.getKeycloakSession();
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    // A new user must have a userName; Optional.get throws otherwise.
    String userName = user.getUserName().get();
    // This is checked before addUser so that a taken name gives a 409 instead of a store error.
    if (keycloakSession.users().getUserByUsername(realmModel, userName) != null)
    {
      throw new ConflictException(String.format("a user with name '%s' does already exist", userName));
    }
    UserModel userModel = keycloakSession.users().addUser(realmModel, userName);
    // grant limited access for a scim-client
    scimContext.getAuthenticatedClientAccessRole().ifPresent(userModel::grantRole);
    OrganizationProvider organizationProvider = keycloakSession.getProvider(OrganizationProvider.class);
    // The new user joins every organization of the request context.
    scimContext.getOrganizations().forEach(organization -> organizationProvider.addMember(organization, userModel));
    // Milliseconds are the precision in which meta values are read back from the user.
    Instant created = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    // The original user holds only the id, because a new user has no earlier values to compare
    // with.
    UserConverterScimToDatabase toDatabaseConverter = new UserConverterScimToDatabase(ScimKeycloakUser.builder()
                                                                                                      .id(userModel.getId())
                                                                                                      .build(),
                                                                                      userModel,
                                                                                      keycloakSession);
    addScimValuesToDatabaseModel(toDatabaseConverter, user, created);
    // The pending changes are flushed so that the group query below, which runs as JPQL, sees the
    // new user. Store errors also surface here.
    getEntityManager(keycloakSession).flush();
    ScimKeycloakUser newUser = toScimUser(keycloakSession, userModel, Collections.emptyList(), Collections.emptyList(),
                                          context);
    scimContext.getAdminEventAuditer()
               .createEvent(OperationType.CREATE,
                            org.keycloak.events.admin.ResourceType.USER,
                            String.format("users/%s", userModel.getId()),
                            newUser);
    log.debug("Created user with name: {}", userName);
    return newUser;
  }

  /**
   * writes the values of the scim user into the keycloak user
   *
   * @throws ConflictException if a value that must be unique in the realm, such as the email, is used already
   */
  private void addScimValuesToDatabaseModel(UserConverterScimToDatabase toDatabaseConverter,
                                            ScimKeycloakUser user,
                                            Instant lastModified)
  {
    try
    {
      toDatabaseConverter.addScimValuesToDatabaseModel(user, lastModified, getSchema(), getSchemaExtensions());
    }
    catch (ModelDuplicateException ex)
    {
      // A value that is unique in the realm and already used, such as an email, becomes a 409.
      throw new ConflictException(ex.getMessage());
    }
  }

  @Override
  public ScimKeycloakUser getResource(String id,
                                      List<SchemaAttribute> attributes,
                                      List<SchemaAttribute> excludedAttributes,
                                      Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    UserModel userModel = keycloakSession.users().getUserById(keycloakSession.getContext().getRealm(), id);
    if (userModel == null)
    {
      // A missing user yields null here, unlike update, patch and delete, which throw
      // ResourceNotFoundException.
      return null;
    }
    return toScimUser(keycloakSession, userModel, attributes, excludedAttributes, context);
  }

  /**
   * converts the user and adds its groups
   */
  private ScimKeycloakUser toScimUser(KeycloakSession keycloakSession,
                                      UserModel userModel,
                                      List<SchemaAttribute> attributes,
                                      List<SchemaAttribute> excludedAttributes,
                                      Context context)
  {
    UserConverterDatabaseToScim converter = new UserConverterDatabaseToScim(userCustomAttributeRegister,
                                                                            attributes,
                                                                            excludedAttributes,
                                                                            context);
    ScimKeycloakUser user = converter.toScimModel(userModel);
    // The group lookup uses a filtering without paging, filter or sort.
    converter.addGroupsToUsers(getUserFiltering(keycloakSession), List.of(user));
    return user;
  }

  @Override
  public PartialListResponse<ScimKeycloakUser> listResources(long startIndex,
                                                             int count,
                                                             FilterNode filter,
                                                             SchemaAttribute sortBy,
                                                             SortOrder sortOrder,
                                                             List<SchemaAttribute> attributes,
                                                             List<SchemaAttribute> excludedAttributes,
                                                             Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    AbstractUserFiltering<?> userFiltering = getUserFiltering(keycloakSession,
                                                              startIndex,
                                                              count,
                                                              filter,
                                                              sortBy,
                                                              sortOrder);
    // The total is counted only when the context asks for it; otherwise it is 0.
    long totalResults = ((ScimResourceKeycloakContext)context).isCountResources() ? userFiltering.countResources() : 0;
    UserConverterDatabaseToScim converter = new UserConverterDatabaseToScim(userCustomAttributeRegister,
                                                                            attributes,
                                                                            excludedAttributes,
                                                                            context);
    // Local entities are wrapped directly without another lookup. Federated rows are loaded by id,
    // and those that yield no user are dropped.
    List<ScimKeycloakUser> users = userFiltering.filterResources().stream().map(userEntity -> {
      if (userEntity instanceof UserEntity localUser)
      {
        return new UserAdapter(keycloakSession, realmModel, getEntityManager(keycloakSession), localUser);
      }
      return keycloakSession.users().getUserById(realmModel, ((FederatedUser)userEntity).getId());
    }).filter(Objects::nonNull).map(converter::toScimModel).toList();
    // The groups of the whole page are read in one query.
    converter.addGroupsToUsers(getUserFiltering(keycloakSession), users);
    return PartialListResponse.<ScimKeycloakUser> builder().totalResults(totalResults).resources(users).build();
  }

  @Override
  public ScimKeycloakUser updateResource(ScimKeycloakUser userToUpdate, Context context)
  {
    return handleUpdateWithOptimisticLockException(() -> executeUpdate(userToUpdate, context), context);
  }

  private ScimKeycloakUser executeUpdate(ScimKeycloakUser userToUpdate, Context context)
  {
    ScimResourceKeycloakContext scimContext = (ScimResourceKeycloakContext)context;
    KeycloakSession keycloakSession = scimContext.getKeycloakSession();
    UserModel userModel = getUserModel(keycloakSession, userToUpdate.getId().get());
    // The access check comes before any value is read or written.
    verifyLimitedClientAccess(scimContext, userModel);
    // The state before the update is captured so the converter can compare against it.
    ScimKeycloakUser originalUser = toScimUser(keycloakSession,
                                               userModel,
                                               Collections.emptyList(),
                                               Collections.emptyList(),
                                               context);
    String newUserName = userToUpdate.getUserName().orElse(null);
    UserModel userWithName = keycloakSession.users().getUserByUsername(keycloakSession.getContext().getRealm(),
                                                                        newUserName);
    // Keeping the user's own name is allowed; only a name held by another user is a conflict.
    if (userWithName != null && !userWithName.getId().equals(userModel.getId()))
    {
      throw new ConflictException(String.format("a user with name '%s' does already exist", newUserName));
    }
    UserConverterScimToDatabase toDatabaseConverter = new UserConverterScimToDatabase(originalUser,
                                                                                      userModel,
                                                                                      keycloakSession);
    addScimValuesToDatabaseModel(toDatabaseConverter, userToUpdate, Instant.now());
    ScimKeycloakUser user = toScimUser(keycloakSession,
                                       userModel,
                                       Collections.emptyList(),
                                       Collections.emptyList(),
                                       context);
    ScimAdminEventBuilder adminEventAuditer = scimContext.getAdminEventAuditer();
    adminEventAuditer.createEvent(OperationType.UPDATE,
                                  org.keycloak.events.admin.ResourceType.USER,
                                  String.format("users/%s", userModel.getId()),
                                  user);
    return user;
  }

  @Override
  public void deleteResource(String id, Context context)
  {
    ScimResourceKeycloakContext scimContext = (ScimResourceKeycloakContext)context;
    KeycloakSession keycloakSession = scimContext.getKeycloakSession();
    UserModel userModel = getUserModel(keycloakSession, id);
    verifyLimitedClientAccess(scimContext, userModel);
    keycloakSession.users().removeUser(keycloakSession.getContext().getRealm(), userModel);
    // The user is already removed, so the event carries only the id.
    scimContext.getAdminEventAuditer()
               .createEvent(OperationType.DELETE,
                            org.keycloak.events.admin.ResourceType.USER,
                            String.format("users/%s", id),
                            ScimKeycloakUser.builder().id(id).build());
    log.debug("Deleted user with name: {}", userModel.getUsername());
  }

  /**
   * a PATCH operation changes parts of an existing user
   */
  @Override
  public PatchOperationHandler<ScimKeycloakUser> getPatchOpResourceHandler(String resourceId, Context context)
  {
    ScimResourceKeycloakContext scimContext = (ScimResourceKeycloakContext)context;
    KeycloakSession keycloakSession = scimContext.getKeycloakSession();
    UserModel userModel = getUserModel(keycloakSession, resourceId);
    verifyLimitedClientAccess(scimContext, userModel);
    // A patch has no original user, so the converter gets null.
    return new UserPatchOperationHandler(this, new UserConverterScimToDatabase(null, userModel, keycloakSession), context);
  }

  /**
   * depending on the "Table list" configuration property this method will either create an instance for the
   * standard-scim database scheme or for the federation based scheme. It is used to read the groups of the users
   */
  protected AbstractUserFiltering getUserFiltering(KeycloakSession keycloakSession)
  {
    // USER_ENTITY reads the local tables; every other strategy reads the federated tables.
    switch (tableListStrategy)
    {
      case USER_ENTITY:
        return new UserFiltering(keycloakSession);
      default:
        return new FederatedUserFiltering(keycloakSession);
    }
  }

  /**
   * depending on the "Table list" configuration property this method will either create an instance for the
   * standard-scim database scheme or for the federation based scheme
   */
  protected AbstractUserFiltering getUserFiltering(KeycloakSession keycloakSession,
                                                   long startIndex,
                                                   int count,
                                                   FilterNode filterNode,
                                                   SchemaAttribute sortBy,
                                                   SortOrder sortOrder)
  {
    switch (tableListStrategy)
    {
      case USER_ENTITY:
        return new UserFiltering(keycloakSession,
                                 userAttributeMapping,
                                 startIndex,
                                 count,
                                 filterNode,
                                 sortBy,
                                 sortOrder);
      default:
        return new FederatedUserFiltering(keycloakSession,
                                          federatedUserAttributeMapping,
                                          startIndex,
                                          count,
                                          filterNode,
                                          sortBy,
                                          sortOrder);
    }
  }

  @Override
  public void setServiceProvider(ServiceProvider serviceProvider)
  {
    super.setServiceProvider(serviceProvider);
  }

  @Override
  public void setResourceType(ResourceType resourceType)
  {
    super.setResourceType(resourceType);
  }

  @Override
  public void setSchema(Schema schema)
  {
    super.setSchema(schema);
  }

  @Override
  public void setSchemaExtensions(List<Schema> schemaExtensions)
  {
    super.setSchemaExtensions(schemaExtensions);
  }
}
