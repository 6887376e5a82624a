package de.alrovia.scim.sdk.keycloak.scim.groups;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.ConflictException;
import de.alrovia.scim.sdk.common.exceptions.ForbiddenException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.ListResourcesCheck;
import de.alrovia.scim.sdk.keycloak.audit.ScimAdminEventBuilder;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.helper.InfinispanCacheHelper;
import de.alrovia.scim.sdk.keycloak.helper.PostConfigurer;
import de.alrovia.scim.sdk.keycloak.scim.KeycloakScimResourceHandler;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.keycloak.scim.groups.patch.GroupPatchOperationHandler;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.patch.PatchOperationHandler;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.GroupAdapter;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM resource handler for Keycloak groups. The database-facing helpers (filtering and the
 * SCIM-to-database converter) are picked per call from the table-list strategy: USER_ENTITY uses
 * the standard scheme, and every other value falls through to the federated scheme.
 */
public class GroupHandler extends ResourceHandler<Group>
  implements KeycloakScimResourceHandler<Group>, PostConfigurer, InfinispanCacheHelper
{

  private static final Logger log = LoggerFactory.getLogger(GroupHandler.class);

  /**
   * When true, member ids are passed through unchanged instead of being resolved through the
   * database, because they belong to the user-storage provider.
   */
  private final boolean hasUserStorageProvider;

  private final TableListStrategy tableListStrategy;

  /**
   * When true, update, patch and delete are refused for groups that lack the authenticated
   * client's access role. Reads, lists and create are not checked.
   */
  private final boolean limitScimClientAccess;

  /**
   * the attribute mapping from SCIM to database columns
   */
  private GroupAttributeMapping groupAttributeMapping;

  /**
   * the attribute mapping from SCIM to database columns
   */
  private FederatedGroupAttributeMapping federatedGroupAttributeMapping;

  /**
   * Set in postConstruct and used by listResources to validate the counted total before any rows
   * are loaded.
   */
  private ListResourcesCheck listResourcesCheck;

  /**
   * the register for the custom attributes
   */
  private ResourceTypeWithCustomMappings groupCustomAttributeRegister;

  /**
   * may be called to initialize some values
   */
  @Override
  public void postConfigure()
  {
    // These mappings depend on the schema and its extensions, so they can only be built after
    // those are set. Calling listResources or the converters before postConfigure leaves them
    // null.
    groupAttributeMapping = new GroupAttributeMapping(getSchema(), getSchemaExtensions());
    federatedGroupAttributeMapping = new FederatedGroupAttributeMapping(getSchema(), getSchemaExtensions());
    // The custom-attribute register is shared by every database-to-SCIM converter that
    // getGroupConverterDatabaseToScim creates.
    groupCustomAttributeRegister = new ResourceTypeWithCustomMappings(getResourceType(), ResourceAssignment.GROUPS,
                                                                      null);
  }

  @Override
  public void postConstruct(ResourceType resourceType)
  {
    // Takes the first ListResourcesCheck found by ServiceLoader. If none is registered,
    // orElseThrow fails with NoSuchElementException, so the handler cannot be set up without one.
    listResourcesCheck = ServiceLoader.load(ListResourcesCheck.class).findFirst().orElseThrow();
  }

  /**
   * verifies that a requesting scim-client is only allowed to modify resources it has created
   * 
   * @param context the context that carries the authentication and authorization information
   * @param groupModel the to be modified resource
   */
  private void verifyLimitedClientAccess(ScimResourceKeycloakContext context, GroupModel groupModel)
  {
    // Nothing is enforced when the flag is off, and nothing is enforced when the context has no
    // client access role.
    if ( limitScimClientAccess )
    {
      ScimResourceKeycloakContext scimResourceKeycloakContext = context;
      scimResourceKeycloakContext.getAuthenticatedClientAccessRole().ifPresent(clientAccessRole -> {
        if ( !groupModel.hasRole(clientAccessRole) )
        {
          String clientId = scimResourceKeycloakContext.getAuthorization().getClientId();
          String errorMessage = """
                                client '%s' cannot modify resource '%s' for resource is missing client-role '%s'
                                """.stripIndent().strip().formatted(clientId, groupModel.getId(),
                                                                   clientAccessRole.getName());
          // The message names the client id, the group id and the missing role name.
          throw new ForbiddenException(errorMessage);
        }
      });
    }
  }

  /**
   * this method will create a new group in the keycloak database
   *
   * @param group the group object to create
   * @param context the context that holds the keycloak session and additional information
   * @return the group object has the id set to identify this group
   */
  @Override
  public Group createResource(Group group, Context context)
  {
    // Both stopwatches are always created but only started when debug logging is on. The finally
    // block therefore checks isStarted before stopping.
    StopWatch stopWatch = new StopWatch();
    StopWatch stopWatchInner = new StopWatch();
    if ( log.isDebugEnabled() )
    {
      stopWatch.start();
      stopWatchInner.start();
    }
    try
    {
      ScimResourceKeycloakContext scimResourceKeycloakContext = (ScimResourceKeycloakContext)context;
      KeycloakSession keycloakSession = scimResourceKeycloakContext.getKeycloakSession();
      EntityManager entityManager = getEntityManager(keycloakSession);
      RealmModel realmModel = keycloakSession.getContext().getRealm();
      // displayName is unwrapped with get(), so a group without a display name ends in
      // NoSuchElementException rather than a SCIM error.
      String groupName = group.getDisplayName().get();
      // Group names are unique per realm here. The pre-check turns a duplicate into a SCIM
      // conflict instead of a database failure.
      Optional<GroupEntity> groupEntity = getGroupByName(entityManager, realmModel, groupName);
      if ( groupEntity.isPresent() )
      {
        throw new ConflictException(String.format("a group with name '%s' does already exist", groupName));
      }
      GroupModel groupModel = keycloakSession.groups()
                                             .createGroup(keycloakSession.getContext().getRealm(), groupName);
      // grant limited access for a scim-client
      scimResourceKeycloakContext.getAuthenticatedClientAccessRole().ifPresent(groupModel::grantRole);
      // Truncating to milliseconds makes the stored created value, written as epoch millis, match
      // the instant that is returned. Created and lastModified are the same value for a new group.
      Instant created = Instant.now().truncatedTo(ChronoUnit.MILLIS);
      final Instant lastModified = created;
      // the original state of the new group only contains its name
      Group originalGroup = Group.builder().displayName(groupName).build();
      // and the new copy of the database group model
      AbstractGroupConverterScimToDatabase toDatabaseConverter = getGroupToDatabaseConverter(originalGroup, groupModel,
                                                                                             realmModel, scimResourceKeycloakContext);
      toDatabaseConverter.addScimValuesToDatabaseModel(group, lastModified, getSchema(), getSchemaExtensions());
      // The attribute key formatted here is
      // "urn:ietf:params:scim:schemas:core:2.0:Meta:meta.created".
      groupModel.setAttribute(String.format("%s:%s.%s", "urn:ietf:params:scim:schemas:core:2.0:Meta", "meta", "created"),
                              Collections.singletonList(String.valueOf(created.toEpochMilli())));
      // The flush writes the pending changes so the SCIM model is built from persisted state. The
      // clear at line 178 comes after that conversion, so the converted model is unaffected by
      // detaching the entities.
      entityManager.flush();
      GroupConverterDatabaseToScim converter = getGroupConverterDatabaseToScim(Collections.emptyList(),
                                                                               Collections.emptyList(), context);
      Group newGroup = converter.toScimModel(groupModel);
      if ( log.isDebugEnabled() )
      {
        log.debug("Adding group-attributes took {}ms", stopWatchInner.getTime(TimeUnit.MILLISECONDS));
        stopWatchInner.reset();
        stopWatchInner.start();
      }
      // Detaching the entities lets the member lookup read fresh rows instead of cached entities
      // that may be stale.
      entityManager.clear();
      addMembersToGroup(keycloakSession, converter, Collections.singletonList(newGroup));
      if ( log.isDebugEnabled() )
      {
        log.debug("Adding members to group took {}ms", stopWatchInner.getTime(TimeUnit.MILLISECONDS));
        stopWatchInner.stop();
      }
      // now create the audit log event for this create action
      ScimAdminEventBuilder adminEventAuditer = ((ScimResourceKeycloakContext)context).getAdminEventAuditer();
      // The audit event is only written after the group and its members are built, so a failure
      // before this point records no event.
      adminEventAuditer.createEvent(OperationType.CREATE, org.keycloak.events.admin.ResourceType.GROUP,
                                    String.format("groups/%s", groupModel.getId()), newGroup);
      log.debug("Created group with name: {}", groupModel.getName());
      return newGroup;
    }
    finally
    {
      if ( log.isDebugEnabled() )
      {
        log.debug("Creating group took {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
        if ( stopWatchInner.isStarted() )
        {
          stopWatchInner.stop();
        }
        if ( stopWatch.isStarted() )
        {
          stopWatch.stop();
        }
      }
    }
  }

  /**
   * reads a specific group from the database
   *
   * @param id the group-id that is sent from the client
   * @param attributes a list of additional fields that are not returned by default
   * @param excludedAttributes a list of attributes that should not be included within the response
   * @param context the context that holds the keycloak session and additional information
   * @return the group object or null if no group with the given id exists
   */
  @Override
  public Group getResource(String id, List<SchemaAttribute> attributes, List<SchemaAttribute> excludedAttributes,
                           Context context)
  {
    StopWatch stopWatch = new StopWatch();
    if ( log.isDebugEnabled() )
    {
      stopWatch.start();
    }
    try
    {
      KeycloakSession keycloakSession = ((ScimResourceKeycloakContext)context).getKeycloakSession();
      // Unlike deleteResource and the patch handler, a missing id here returns null, and the
      // caller decides how to report it.
      GroupModel groupModel = keycloakSession.getContext().getRealm().getGroupById(id);
      if ( groupModel == null )
      {
        return null;
      }
      GroupConverterDatabaseToScim converter = getGroupConverterDatabaseToScim(attributes, excludedAttributes,
                                                                               context);
      Group group = converter.toScimModel(groupModel);
      addMembersToGroup(keycloakSession, converter, Collections.singletonList(group));
      return group;
    }
    finally
    {
      if ( log.isDebugEnabled() )
      {
        log.debug("Reading group took {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
        if ( stopWatch.isStarted() )
        {
          stopWatch.stop();
        }
      }
    }
  }

  /**
   * this method is used to filter all stored groups in the database and return a filtered view on those groups
   *
   * @param startIndex the pagination start index
   * @param count the maximum amount of entries to read
   * @param filter the filter to be applied. maybe null, then no filter is to be applied
   * @param sortBy an optional sortBy attribute
   * @param sortOrder an optional sorting order. see {@link SortOrder}
   * @param attributes a list of additional fields that are not returned by default
   * @param excludedAttributes a list of attributes that should not be included within the response
   * @param context the context that holds the keycloak session and additional information
   * @return the response with the partial list and in the size of the count parameter
   */
  @Override
  public PartialListResponse<Group> listResources(long startIndex, int count, FilterNode filter, SchemaAttribute sortBy,
                                                  SortOrder sortOrder, List<SchemaAttribute> attributes,
                                                  List<SchemaAttribute> excludedAttributes, Context context)
  {
    StopWatch stopWatch = new StopWatch();
    if ( log.isDebugEnabled() )
    {
      stopWatch.start();
    }
    try
    {
      KeycloakSession keycloakSession = ((ScimResourceKeycloakContext)context).getKeycloakSession();
      AbstractGroupFiltering groupsFiltering = getGroupFiltering(keycloakSession, startIndex, count, filter, sortBy,
                                                                sortOrder);
      // Counting is optional. Without it totalResults stays 0, and 0 is still passed to the count
      // check and into the response.
      long totalResults = ((ScimResourceKeycloakContext)context).isCountResources() ? groupsFiltering.countResources()
        : 0;
      listResourcesCheck.validateGroupCount(totalResults);
      List<GroupEntity> databaseGroups = groupsFiltering.filterResources();
      GroupConverterDatabaseToScim converter = getGroupConverterDatabaseToScim(attributes, excludedAttributes,
                                                                               context);
      EntityManager entityManager = getEntityManager(keycloakSession);
      RealmModel realmModel = keycloakSession.getContext().getRealm();
      StopWatch stopWatchInner = new StopWatch();
      final List<Group> scimGroups;
      try
      {
        if ( log.isDebugEnabled() )
        {
          stopWatchInner.start();
        }
        // Each entity is wrapped in a GroupAdapter bound to the current entity manager so that the
        // converter can read it through the Keycloak model API.
        scimGroups = databaseGroups.stream().map(groupEntity -> {
          GroupModel groupModel = new GroupAdapter(keycloakSession, realmModel, entityManager, groupEntity);
          return converter.toScimModel(groupModel);
        }).collect(Collectors.toList());
      }
      finally
      {
        if ( log.isDebugEnabled() )
        {
          log.debug("Parsing groups to SCIM models took {}ms", stopWatchInner.getTime(TimeUnit.MILLISECONDS));
          if ( stopWatchInner.isStarted() )
          {
            // Reset also stops the watch, so it can be started again at line 316 for the member
            // phase.
            stopWatchInner.reset();
          }
        }
      }
      if ( log.isDebugEnabled() )
      {
        stopWatchInner.start();
      }
      try
      {
        addMembersToGroup(keycloakSession, converter, scimGroups);
        // Members are added to the already converted list in one call rather than per group.
        return PartialListResponse.<Group> builder().totalResults(totalResults).resources(scimGroups).build();
      }
      finally
      {
        if ( log.isDebugEnabled() )
        {
          log.debug("Adding members to group took {}ms", stopWatchInner.getTime(TimeUnit.MILLISECONDS));
          if ( stopWatchInner.isStarted() )
          {
            stopWatchInner.stop();
          }
        }
      }
    }
    finally
    {
      if ( log.isDebugEnabled() )
      {
        log.debug("Reading and parsing groups from database took: {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
        if ( stopWatch.isStarted() )
        {
          stopWatch.stop();
        }
      }
    }
  }

  /**
   * a PATCH operations is used to change any parts of an existing resource
   *
   * @return a handler to modify the resource
   */
  @Override
  public PatchOperationHandler<Group> getPatchOpResourceHandler(String resourceId, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    // The group must exist and the access check must pass before the patch handler is built. Both
    // failures are raised as exceptions here.
    GroupModel groupModel = keycloakSession.groups().getGroupById(realmModel, resourceId);
    if ( groupModel == null )
    {
      String errorMessage = String.format("Group with id '%s' does not exist in realm '%s'", resourceId,
                                          realmModel.getName());
      throw new ResourceNotFoundException(errorMessage);
    }
    ScimResourceKeycloakContext scimResourceKeycloakContext = (ScimResourceKeycloakContext)context;
    verifyLimitedClientAccess(scimResourceKeycloakContext, groupModel);
    // Passing null as the original group means the patch converter has no baseline to compare
    // against.
    return new GroupPatchOperationHandler(this,
                                          getGroupToDatabaseConverter(null, groupModel, realmModel,
                                                                      scimResourceKeycloakContext),
                                          context);
  }

  /**
   * this method will update all changed attributes of an existing group
   *
   * @param groupToUpdate the group resource object containing all properties that should be present after this update
   * @param context the context that holds the keycloak session and additional information
   * @return the updated group object
   */
  @Override
  public Group updateResource(Group groupToUpdate, Context context)
  {
    try
    {
      // The update is passed as a lambda so the optimistic-lock wrapper can run it again;
      // executeUpdate must therefore be safe to repeat.
      return handleUpdateWithOptimisticLockException(() -> executeUpdate(groupToUpdate, context), context);
    }
    catch (Throwable ex)
    {
      throw ex;
    }
  }

  private Group executeUpdate(Group groupToUpdate, Context context)
  {
    StopWatch stopWatch = new StopWatch();
    StopWatch stopWatchInner = new StopWatch();
    if ( log.isDebugEnabled() )
    {
      stopWatch.start();
      stopWatchInner.start();
    }
    try
    {
      ScimResourceKeycloakContext scimResourceKeycloakContext = (ScimResourceKeycloakContext)context;
      KeycloakSession keycloakSession = scimResourceKeycloakContext.getKeycloakSession();
      EntityManager entityManager = getEntityManager(keycloakSession);
      RealmModel realmModel = keycloakSession.getContext().getRealm();
      // The lookup is limited to the current realm, so an id that belongs to another realm counts
      // as not found and null is returned.
      GroupEntity groupEntity = getGroupById(entityManager, realmModel, groupToUpdate.getId().get()).orElse(null);
      // the group does no longer exist so return nothing
      if ( groupEntity == null )
      {
        return null;
      }
      GroupModel groupModel = new GroupAdapter(keycloakSession, realmModel, entityManager, groupEntity);
      verifyLimitedClientAccess(scimResourceKeycloakContext, groupModel);
      // Unlike createResource, this timestamp is not truncated to milliseconds.
      Instant lastModified = Instant.now();
      // rebuild the scim-object from the database attributes
      GroupConverterDatabaseToScim converter = getGroupConverterDatabaseToScim(Collections.emptyList(),
                                                                               Collections.emptyList(), context);
      // The current database state is converted first and becomes the baseline the converter
      // compares the request against.
      Group originalGroup = converter.toScimModel(groupModel);
      // and the new copy of the database group model
      AbstractGroupConverterScimToDatabase toDatabaseConverter = getGroupToDatabaseConverter(originalGroup, groupModel,
                                                                                             realmModel, scimResourceKeycloakContext);
      toDatabaseConverter.addScimValuesToDatabaseModel(groupToUpdate, lastModified, getSchema(), getSchemaExtensions());
      entityManager.flush();
      if ( log.isDebugEnabled() )
      {
        log.debug("Updating group-attributes only took {}ms", stopWatchInner.getTime(TimeUnit.MILLISECONDS));
        stopWatchInner.reset();
        stopWatchInner.start();
      }
      // The same converter is reused after the flush, so the returned group reflects the written
      // values.
      Group group = converter.toScimModel(groupModel);
      entityManager.clear();
      addMembersToGroup(keycloakSession, converter, Collections.singletonList(group));
      if ( log.isDebugEnabled() )
      {
        log.debug("Adding members to group took {}ms", stopWatchInner.getTime(TimeUnit.MILLISECONDS));
        stopWatchInner.stop();
      }
      // The group is changed through JPA directly, so the Infinispan cache entry is refreshed
      // explicitly; otherwise Keycloak could keep serving the old group.
      updateInfinispanCache(keycloakSession, realmModel, groupModel);
      // now create the audit log event for this update action
      ScimAdminEventBuilder adminEventAuditer = ((ScimResourceKeycloakContext)context).getAdminEventAuditer();
      adminEventAuditer.createEvent(OperationType.UPDATE, org.keycloak.events.admin.ResourceType.GROUP,
                                    String.format("groups/%s", groupModel.getId()), group);
      log.debug("Updated group with name: {}", groupModel.getName());
      return group;
    }
    finally
    {
      if ( log.isDebugEnabled() )
      {
        log.debug("Updating group took {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
        if ( stopWatchInner.isStarted() )
        {
          stopWatchInner.stop();
        }
        if ( stopWatch.isStarted() )
        {
          stopWatch.stop();
        }
      }
    }
  }

  /**
   * completely deletes a group and all its associations to users or client-roles
   *
   * @param id the group id
   * @param context the context that holds the keycloak session and additional information
   */
  @Override
  public void deleteResource(String id, Context context)
  {
    StopWatch stopWatch = new StopWatch();
    if ( log.isDebugEnabled() )
    {
      stopWatch.start();
    }
    try
    {
      ScimResourceKeycloakContext scimResourceKeycloakContext = (ScimResourceKeycloakContext)context;
      KeycloakSession keycloakSession = scimResourceKeycloakContext.getKeycloakSession();
      GroupModel groupModel = keycloakSession.getContext().getRealm().getGroupById(id);
      if ( groupModel == null )
      {
        throw new ResourceNotFoundException("group with id '" + id + "' does not exist");
      }
      verifyLimitedClientAccess(scimResourceKeycloakContext, groupModel);
      // The id and name are read from groupModel after removal to build the audit event. They come
      // from the in-memory model, not from the database.
      keycloakSession.getContext().getRealm().removeGroup(groupModel);
      // now create the audit log event for this delete action
      ScimAdminEventBuilder adminEventAuditer = ((ScimResourceKeycloakContext)context).getAdminEventAuditer();
      adminEventAuditer.createEvent(OperationType.DELETE, org.keycloak.events.admin.ResourceType.GROUP,
                                    String.format("groups/%s", groupModel.getId()),
                                    Group.builder().id(groupModel.getId()).displayName(groupModel.getName()).build());
      log.debug("Deleted group with name: {}", groupModel.getName());
    }
    finally
    {
      if ( log.isDebugEnabled() )
      {
        log.debug("Deleting group took {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
        if ( stopWatch.isStarted() )
        {
          stopWatch.stop();
        }
      }
    }
  }

  /**
   * @param attributes the requestParameter 'attributes'
   * @param excludedAttributes the requestParameter 'excludedAttributes'
   * @param context the context that holds the keycloak session and additional information
   * @return the converter for the scim group resource type
   */
  protected GroupConverterDatabaseToScim getGroupConverterDatabaseToScim(List<SchemaAttribute> attributes,
                                                                         List<SchemaAttribute> excludedAttributes,
                                                                         Context context)
  {
    return new GroupConverterDatabaseToScim(groupCustomAttributeRegister, attributes, excludedAttributes, context);
  }

  /**
   * this method is used to check if a user-storage provider exists and if the id-resolving should be used
   *
   * @param keycloakSession current keycloak session
   * @param converter the database to scim converter
   * @param group the resources to enrich with members role
   */
  protected void addMembersToGroup(KeycloakSession keycloakSession, GroupConverterDatabaseToScim converter,
                                   List<Group> group)
  {
    // Both branches fill the members of every group in the list in place.
    if ( hasUserStorageProvider )
    {
      // when a user-provider is present, then the ids in the database have no connection with the actual ids from the
      // user-provider so we bypass the id-resolving here.
      Function<String, String> idResolverUser = id -> id;
      Function<String, String> idResolverGroup = id -> id;
      converter.addMembersToGroups(keycloakSession, group, idResolverUser, idResolverGroup);
    }
    else
    {
      converter.addMembersToGroups(getGroupFiltering(keycloakSession), group);
    }
  }

  /**
   * depending on the "Table list" configuration property this method will either create an instance for the
   * standard-scim database scheme or for the federation based scheme
   */
  protected AbstractGroupFiltering getGroupFiltering(KeycloakSession keycloakSession)
  {
    switch (tableListStrategy)
    {
      case USER_ENTITY:
        return new GroupsFiltering(keycloakSession);
      // Any strategy other than USER_ENTITY, including values added later, uses the federated
      // implementation.
      default:
        return new FederatedGroupFiltering(keycloakSession);
    }
  }

  /**
   * depending on the "Table list" configuration property this method will either create an instance for the
   * standard-scim database scheme or for the federation based scheme
   */
  protected AbstractGroupFiltering getGroupFiltering(KeycloakSession keycloakSession, long startIndex, int count,
                                                     FilterNode filterNode, SchemaAttribute sortBy,
                                                     SortOrder sortOrder)
  {
    switch (tableListStrategy)
    {
      case USER_ENTITY:
        return new GroupsFiltering(keycloakSession, startIndex, count, filterNode, sortBy, sortOrder,
                                   groupAttributeMapping);
      default:
        return new FederatedGroupFiltering(keycloakSession, startIndex, count, filterNode, sortBy, sortOrder,
                                           federatedGroupAttributeMapping);
    }
  }

  /**
   * depending on the "Table list" configuration property this method will either create an instance for the
   * standard-scim database scheme or for the federation based scheme
   */
  private AbstractGroupConverterScimToDatabase getGroupToDatabaseConverter(Group originalGroup, GroupModel groupModel,
                                                                           RealmModel realmModel,
                                                                           ScimResourceKeycloakContext context)
  {
    switch (tableListStrategy)
    {
      case USER_ENTITY:
        return new GroupConverterScimToDatabase(originalGroup, groupModel, realmModel, context,
                                                this::getResourceTypeByRef);
      default:
        return new FederatedGroupConverterScimToDatabase(originalGroup, groupModel, realmModel, context,
                                                         this::getResourceTypeByRef);
    }
  }

  /**
   * tries to find a group with the name or optional return an empty {@link Optional}
   * 
   * @param entityManager the current database entitiy manager
   * @param realmModel the current database realm model
   * @param groupName the group name to check
   * @return the optional group model or an empty optional!
   */
  private Optional<GroupEntity> getGroupByName(EntityManager entityManager, RealmModel realmModel, String groupName)
  {
    String jpql = """
                  select G from GroupEntity G where G.name = :groupName and G.realm = :realmId
                  """.strip();
    TypedQuery<GroupEntity> query = entityManager.createQuery(jpql, GroupEntity.class)
                                                 .setParameter("groupName", groupName)
                                                 .setParameter("realmId", realmModel.getId());
    try
    {
      // getSingleResult throws NonUniqueResultException if the realm holds more than one group
      // with this name. Only the no-result case is mapped to an empty Optional.
      return Optional.of(query.getSingleResult());
    }
    catch (NoResultException ex)
    {
      return Optional.empty();
    }
  }

  /**
   * tries to find a group with the id or optional return an empty {@link Optional}
   * 
   * @param entityManager the current database entitiy manager
   * @param realmModel the current database realm model
   * @param id the group id to check
   * @return the optional group model or an empty optional!
   */
  private Optional<GroupEntity> getGroupById(EntityManager entityManager, RealmModel realmModel, String id)
  {
    String jpql = """
                  select G from GroupEntity G where G.id = :id and G.realm = :realmId
                  """.strip();
    TypedQuery<GroupEntity> query = entityManager.createQuery(jpql, GroupEntity.class)
                                                 .setParameter("id", id)
                                                 .setParameter("realmId", realmModel.getId());
    try
    {
      return Optional.of(query.getSingleResult());
    }
    catch (NoResultException ex)
    {
      return Optional.empty();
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

  /**
   * The three flags are fixed for the lifetime of the handler. Schema-dependent state is built
   * later, in postConfigure.
   */
  public GroupHandler(boolean hasUserStorageProvider, TableListStrategy tableListStrategy,
                      boolean limitScimClientAccess)
  {
    this.hasUserStorageProvider = hasUserStorageProvider;
    this.tableListStrategy = tableListStrategy;
    this.limitScimClientAccess = limitScimClientAccess;
  }

  protected GroupAttributeMapping getGroupAttributeMapping()
  {
    return groupAttributeMapping;
  }

  protected FederatedGroupAttributeMapping getFederatedGroupAttributeMapping()
  {
    return federatedGroupAttributeMapping;
  }

  protected ResourceTypeWithCustomMappings getGroupCustomAttributeRegister()
  {
    return groupCustomAttributeRegister;
  }
}
