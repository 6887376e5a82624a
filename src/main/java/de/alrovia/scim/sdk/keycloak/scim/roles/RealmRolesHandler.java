package de.alrovia.scim.sdk.keycloak.scim.roles;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.ConflictException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRealmRole;
import de.alrovia.scim.sdk.keycloak.helper.PostConfigurer;
import de.alrovia.scim.sdk.keycloak.scim.KeycloakScimResourceHandler;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.response.PartialListResponse;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.jpa.RoleAdapter;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM resource handler for realm roles. Mappings that need schema extensions are built in
 * postConfigure, so they stay null until it has run.
 */
public class RealmRolesHandler extends ResourceHandler<ScimRealmRole>
  implements
  KeycloakScimResourceHandler<ScimRealmRole>,
  PostConfigurer
{

  private static final Logger log = LoggerFactory.getLogger(RealmRolesHandler.class);

  /**
   * this flag will tell this class whether a user storage provider exists where there might be a chance to get users
   * from
   */
  private final boolean hasUserStorageProvider;

  /**
   * the strategy that should be used
   */
  private final TableListStrategy tableListStrategy;

  /**
   * the mappings of the scim-attributes to database attributes
   */
  private RealmRoleAttributeMapping realmRoleAttributeMapping;

  /**
   * this object contains all custom-attribute mappings and their types for correct value marshaling and the
   * post-method for correct marshaling
   */
  private ResourceTypeWithCustomMappings roleCustomAttributeRegister;

  /**
   * Both values are fixed for the lifetime of the handler. tableListStrategy selects the filtering
   * implementation in getRoleFiltering.
   */
  public RealmRolesHandler(boolean hasUserStorageProvider, TableListStrategy tableListStrategy)
  {
    this.hasUserStorageProvider = hasUserStorageProvider;
    this.tableListStrategy = tableListStrategy;
  }

  /**
   * within this method the attribute mapping and custom-attributes register are created since method
   * {@link #getSchemaExtensions()} can only be invoked from within the function {@link #postConfigure()}
   */
  @Override
  public void postConfigure()
  {
    // simply holds all attribute mappings of the SCIM-attribute to the database-tables-attributes
    realmRoleAttributeMapping = new RealmRoleAttributeMapping(getSchema(), getSchemaExtensions());
    // this object contains all custom-attribute mappings and their types for correct value marshaling and the
    // post-method for correct marshaling
    roleCustomAttributeRegister = new ResourceTypeWithCustomMappings(getResourceType(), ResourceAssignment.NONE, null);
  }

  /**
   * this method exposes the logic that will create the resource
   *
   * @param resource the realm role that should be created
   * @param context an object that contains useful information
   * @return the created resource. The content of the returned resource will be displayed in the response body
   */
  @Override
  public ScimRealmRole createResource(ScimRealmRole resource, Context context)
  {
    final KeycloakSession keycloakSession = getKeycloakSession(context);
    final RealmModel realmModel = keycloakSession.getContext().getRealm();
    // check that realm-role with this name does NOT already exist
    RoleModel roleModel = realmModel.getRole(resource.getName());
    // Role names are unique within a realm. An existing name is rejected with a conflict before
    // anything is created.
    if (roleModel != null)
    {
      throw new ConflictException(String.format("RealmRole with name '%s' cannot be created. Role does already exist.",
                                                resource.getName()));
    }

    // The role exists from this point, and the converter below writes its remaining values onto
    // it.
    roleModel = realmModel.addRole(resource.getName());
    // create an object that exists to organize / normalize the input of the sub-entity and to prevent
    // null-pointer exceptions when adding custom attributes and decide which once to add and which once not
    final ScimRealmRole originalScimRole = ScimRealmRole.builder()
                                                        .name(realmModel.getName())
                                                        .build();

    // originalScimRole stands for the prior state. A new role has no stored attributes, so there
    // is nothing for the converter to delete.
    final RealmRoleConverterScimToDatabase toDatabaseConverter = new RealmRoleConverterScimToDatabase(originalScimRole,
                                                                                                     roleModel);

    // Truncated to milliseconds so the epoch-millis string stored below round-trips to the same
    // instant.
    final Instant created = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    // The created instant is passed as the timestamp for this write.
    toDatabaseConverter.addScimValuesToDatabaseModel(resource, created, getSchema(), getSchemaExtensions());

    // Written after the converter so the created key holds this request's instant. If no
    // last-modified key exists, toScimModel adds one with the current time.
    roleModel.setSingleAttribute(ScimConstants.AttributeNames.FULL_CREATED_KEY,
                                 String.valueOf(created.toEpochMilli()));
    // Empty attribute lists are used, so the response holds the full representation.
    final RealmRoleConverterDatabaseToScim toScimConverter = new RealmRoleConverterDatabaseToScim(roleCustomAttributeRegister,
                                                                                                 Collections.emptyList(),
                                                                                                 Collections.emptyList(),
                                                                                                 context);
    // after the executing the attribute addition we can collect the new representation of this resource
    return toScimConverter.toScimModel(roleModel);
  }

  /**
   * this method exposes the logic that shall ensure that a role represented by the given id exists and is returned as
   * this scim object
   *
   * @param id the id of the resource that is fetched
   * @param attributes the attributes that should be returned. If null then all attributes will be returned
   * @param excludedAttributes attributes that should be omitted if null, then this attribute was not defined by the
   *          client and will not be included in the result
   * @param context an object that contains useful information
   * @return the role
   */
  @Override
  public ScimRealmRole getResource(String id,
                                   List<SchemaAttribute> attributes,
                                   List<SchemaAttribute> excludedAttributes,
                                   Context context)
  {
    final KeycloakSession keycloakSession = getKeycloakSession(context);
    final RealmModel realmModel = keycloakSession.getContext().getRealm();
    // Looked up by id within the current realm. A missing role results in a not-found response.
    RoleModel roleModel = realmModel.getRoleById(id);
    if (roleModel == null)
    {
      throw new ResourceNotFoundException(String.format("RealmRole with id '%s' does not exist", id));
    }

    RealmRoleConverterDatabaseToScim toScimConverter = new RealmRoleConverterDatabaseToScim(roleCustomAttributeRegister,
                                                                                           attributes,
                                                                                           excludedAttributes,
                                                                                           context);
    return toScimConverter.toScimModel(roleModel);
  }

  /**
   * this method exposes the logic that shall be used when role filtering was requested by the client
   *
   * @param startIndex the pagination startIndex - usually set to 1
   * @param count the count of resources to return
   * @param filter the parsed filter
   * @param sortBy the attribute used for sorting the result list (ignore attribute if null)
   * @param sortOrder the sort order (might be null and should be ignored in this case)
   * @param attributes the attributes that should be returned. If null then all attributes will be returned
   * @param excludedAttributes attributes that should be omitted if null, then this attribute was not defined by the
   *          client and will not be included in the result
   * @param context an object that contains useful information
   * @return a partial response
   */
  @Override
  public PartialListResponse<ScimRealmRole> listResources(long startIndex,
                                                          int count,
                                                          FilterNode filter,
                                                          SchemaAttribute sortBy,
                                                          SortOrder sortOrder,
                                                          List<SchemaAttribute> attributes,
                                                          List<SchemaAttribute> excludedAttributes,
                                                          Context context)
  {
    // The stop watch is started only when debug logging is on. The finally block checks isStarted
    // before stopping it.
    final StopWatch stopWatch = new StopWatch();
    if (log.isDebugEnabled())
    {
      stopWatch.start();
    }
    try
    {
      final KeycloakSession keycloakSession = getKeycloakSession(context);
      final RealmModel realmModel = keycloakSession.getContext().getRealm();
      // this object does all the filtering and the paging handling related to a request
      final AbstractRealmRoleFiltering roleFiltering = getRoleFiltering(keycloakSession,
                                                                        startIndex,
                                                                        count,
                                                                        filter,
                                                                        sortBy,
                                                                        sortOrder);

      // Counted separately from the page query, so totalResults covers every matching role, not
      // just the returned page.
      final long totalResults = roleFiltering.countResources();
      List<RoleEntity> roleEntityList = roleFiltering.filterResources();

      // Needed to wrap each JPA entity in a RoleAdapter, which gives the RoleModel view used by
      // the converter.
      EntityManager entityManager = getEntityManager(keycloakSession);
      // parse all entries
      final StopWatch stopWatchInner = new StopWatch();
      List<ScimRealmRole> roleList;
      try
      {
        if (log.isDebugEnabled())
        {
          stopWatchInner.start();
        }
        // A new converter is built per role. Roles missing timestamp attributes get them written
        // back while being listed.
        roleList = roleEntityList.stream().map(roleEntity -> {
          RoleModel roleModel = new RoleAdapter(keycloakSession, realmModel, entityManager, roleEntity);
          return new RealmRoleConverterDatabaseToScim(roleCustomAttributeRegister,
                                                      attributes,
                                                      excludedAttributes,
                                                      context).toScimModel(roleModel);
        }).toList();
      }
      finally
      {
        if (log.isDebugEnabled())
        {
          // Logged from the finally block, so the timing is reported even when a conversion
          // throws.
          log.debug("Parsing users to SCIM models took {}ms", stopWatchInner.getTime(TimeUnit.MILLISECONDS));
          if (stopWatchInner.isStarted())
          {
            // Reset so the inner watch is not left running.
            stopWatchInner.reset();
          }
        }
      }

      // Returns the page of converted roles together with the total count of all matches.
      return PartialListResponse.<ScimRealmRole> builder().totalResults(totalResults).resources(roleList).build();
    }
    finally
    {
      if (log.isDebugEnabled())
      {
        log.debug("Reading and parsing roles from database took: {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
        if (stopWatch.isStarted())
        {
          // Stopped only if it was started, which happens only with debug enabled.
          stopWatch.stop();
        }
      }
    }
  }

  /**
   * this method exposes the logic that shall ensure that the given role is updated
   *
   * @param resource this object contains the new resource object
   * @param context an object that contains useful information
   * @return the updated role
   */
  @Override
  public ScimRealmRole updateResource(ScimRealmRole resource, Context context)
  {
    // The update runs as a callback passed to handleUpdateWithOptimisticLockException.
    return handleUpdateWithOptimisticLockException(() -> this.executeUpdate(resource, context), context);
  }

  /**
   * Fails with NoSuchElementException if the resource has no id.
   */
  public ScimRealmRole executeUpdate(ScimRealmRole resource, Context context)
  {
    // the resource (object) has an attribute 'id' which is used to get the resource from the database
    final String id = resource.getId().get();
    final KeycloakSession keycloakSession = getKeycloakSession(context);
    final RealmModel realmModel = keycloakSession.getContext().getRealm();
    RoleModel roleModel = realmModel.getRoleById(id);
    if (roleModel == null)
    {
      throw new ResourceNotFoundException(String.format("RealmRole with id '%s' does not exist", id));
    }

    // this scim-object holds the current state of the role and is used when handling put or patch operations e.g. in
    // order to decide if we are allowed to delete attributes or not
    RealmRoleConverterDatabaseToScim toScimConverter = new RealmRoleConverterDatabaseToScim(roleCustomAttributeRegister,
                                                                                           Collections.emptyList(),
                                                                                           Collections.emptyList(),
                                                                                           context);
    // Snapshot of the role before any change. The converter uses it to decide which stored
    // attributes may be removed.
    ScimRealmRole originalScimRole = toScimConverter.toScimModel(roleModel);

    final RealmRoleConverterScimToDatabase toDatabaseConverter = new RealmRoleConverterScimToDatabase(originalScimRole,
                                                                                                     roleModel);

    // Truncated to milliseconds so the stored last-modified value round-trips exactly.
    final Instant lastModified = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    // toScimConverter is reused afterwards to read the updated role state.
    toDatabaseConverter.addScimValuesToDatabaseModel(resource, lastModified, getSchema(), getSchemaExtensions());

    // after the executing the attribute addition we can collect the new representation of this resource
    return toScimConverter.toScimModel(roleModel);
  }

  /**
   * this method exposes the logic that shall ensure that the role with the given id is deleted
   *
   * @param id the id of the resource that is fetched
   * @param context an object that contains useful information
   */
  @Override
  public void deleteResource(String id, Context context)
  {
    final KeycloakSession keycloakSession = getKeycloakSession(context);
    final RealmModel realmModel = keycloakSession.getContext().getRealm();
    final RoleModel roleModel = realmModel.getRoleById(id);
    if (roleModel == null)
    {
      throw new ResourceNotFoundException(String.format("RealmRole with id '%s' does not exist", id));
    }
    // The role is removed from the current realm after confirming it exists in that realm.
    realmModel.removeRole(roleModel);
  }

  private AbstractRealmRoleFiltering getRoleFiltering(KeycloakSession keycloakSession,
                                                      long startIndex,
                                                      int count,
                                                      FilterNode filterNode,
                                                      SchemaAttribute sortBy,
                                                      SortOrder sortOrder)
  {
    // Only the default branch exists, so every strategy currently yields RealmRoleFiltering.
    switch (tableListStrategy)
    {
      default:
        return new RealmRoleFiltering(keycloakSession,
                                      realmRoleAttributeMapping,
                                      startIndex,
                                      count,
                                      filterNode,
                                      sortBy,
                                      sortOrder);
    }
  }
}
