/*
 * Pushes local Keycloak users of the current realm to a remote SCIM provider by filling in the
 * user-specific hooks of the abstract push synchronizer. The constructor builds a UserHandler
 * whose user filtering applies the client's remote-resource filtering, and getResourceHandler
 * hands that handler to the base class. After bulk or single create and update requests, the
 * matching local user is looked up by its local id and the id returned by the remote side is
 * stored on it through addExternalIdAttribute. Failed bulk operations become per-userName error
 * messages, and ignored users get their existing externalId written back.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.push;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;
import de.alrovia.scim.sdk.common.response.BulkResponseOperation;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.SynchroOperationType;
import de.alrovia.scim.sdk.keycloak.custom.resources.ScimKeycloakUser;
import de.alrovia.scim.sdk.keycloak.scim.users.AbstractUserFiltering;
import de.alrovia.scim.sdk.keycloak.scim.users.UserHandler;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users.ScimClientFederatedUserFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users.ScimClientUserFiltering;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPushSynchronizer extends AbstractPushRealmSynchronizer<ScimKeycloakUser>
{

  /**
   * a custom logger
   */
  private static final Logger log = LoggerFactory.getLogger(UserPushSynchronizer.class);

  /**
   * for reading out data from database
   */
  private final UserHandler userHandler;

  /**
   * The handler is built after super returns because getUserHandler reads the inherited
   * scimClientConfig and resourceTypeWithCustomMappings, which must already be available at that
   * point.
   */
  public UserPushSynchronizer(KeycloakSession keycloakSession,
                              ScimClientProviderConfig scimClientConfig,
                              Integer maxParallelRequests)
  {
    super(keycloakSession, scimClientConfig, ResourceAssignment.USERS, maxParallelRequests, ScimKeycloakUser.class);
    this.userHandler = getUserHandler();
  }

  /**
   * initialize and configure the userhandler
   */
  private UserHandler getUserHandler()
  {
    // An anonymous subclass replaces both filtering factories, so every user query the handler
    // runs is narrowed by the remote-resource filtering configured for this SCIM client.
    UserHandler userHandler = new UserHandler(scimClientConfig.isUserStorageProviderInUse(),
                                              scimClientConfig.getTableListStrategy(),
                                              false)
    {
      @Override
      protected AbstractUserFiltering getUserFiltering(KeycloakSession keycloakSession)
      {
        // Only the USER_ENTITY strategy selects ScimClientUserFiltering; every other table list
        // strategy falls through to the federated variant.
        switch (tableListStrategy)
        {
          case USER_ENTITY:
            return new ScimClientUserFiltering(keycloakSession,
                                               resourceTypeWithCustomMappings.getRemoteResourceFiltering());
          default:
            return new ScimClientFederatedUserFiltering(keycloakSession,
                                                        resourceTypeWithCustomMappings.getRemoteResourceFiltering());
        }
      }

      // Paged and filtered variant: it passes the matching attribute mapping plus startIndex,
      // count, filter node and sort settings. The USER_ENTITY branch uses userAttributeMapping,
      // and the default branch uses federatedUserAttributeMapping.
      @Override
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
            return new ScimClientUserFiltering(keycloakSession,
                                               resourceTypeWithCustomMappings.getRemoteResourceFiltering(),
                                               userAttributeMapping,
                                               startIndex,
                                               count,
                                               filterNode,
                                               sortBy,
                                               sortOrder);
          default:
            return new ScimClientFederatedUserFiltering(keycloakSession,
                                                        resourceTypeWithCustomMappings.getRemoteResourceFiltering(),
                                                        federatedUserAttributeMapping,
                                                        startIndex,
                                                        count,
                                                        filterNode,
                                                        sortBy,
                                                        sortOrder);
        }
      }
    };

    ResourceType resourceType = resourceTypeWithCustomMappings.getResourceType();
    userHandler.setResourceType(resourceType);
    userHandler.setSchema(resourceType.getMainSchema());
    // Extensions are all schemas whose id differs from the main schema's id, so the main schema is
    // never listed twice. Optional.get throws if a schema has no id.
    userHandler.setSchemaExtensions(resourceType.getAllSchemas()
                                                .stream()
                                                .filter(schema -> !schema.getId()
                                                                         .get()
                                                                         .equals(resourceType.getMainSchema()
                                                                                             .getId()
                                                                                             .get()))
                                                .toList());

    // The handler is given a minimal service provider with a single authentication scheme named
    // "none". Filtering is marked as supported, with maxResults set to Integer.MAX_VALUE so the
    // configured result limit is as large as an int allows.
    AuthenticationScheme emptyAuthSchema = new AuthenticationScheme();
    emptyAuthSchema.setName("none");

    userHandler.setServiceProvider(ServiceProvider.builder()
                                                  .authenticationSchemes(List.of(emptyAuthSchema))
                                                  .filterConfig(FilterConfig.builder()
                                                                            .supported(true)
                                                                            .maxResults(Integer.MAX_VALUE)
                                                                            .build())
                                                  .build());

    // Both lifecycle calls run only after the resource type, schemas and service provider have
    // been set, since they are the last step before the handler is returned.
    userHandler.postConstruct(resourceType);
    userHandler.postConfigure();

    return userHandler;
  }

  /** {@inheritDoc}*/
  @Override
  protected ResourceHandler<ScimKeycloakUser> getResourceHandler()
  {
    return userHandler;
  }

  /** {@inheritDoc}*/
  @Override
  protected Map<String, String> handleSuccessfulCreateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                                 Map<String, Pair<String, ScimKeycloakUser>> resourcesToCreate)
  {
    // A null or empty list yields an empty immutable map, so callers always get a map back and
    // never null.
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }
    Map<String, String> resultMap = new HashMap<>();

    RealmModel realmModel = keycloakSession.getContext().getRealm();

    for ( BulkResponseOperation bulkResponseOperation : bulkResponseOperations )
    {
      // Each response's bulkId must be a key of resourcesToCreate; the pair holds the local
      // Keycloak id on the left and the pushed user on the right.
      Pair<String, ScimKeycloakUser> pair = resourcesToCreate.get(bulkResponseOperation.getBulkId().get());
      ScimKeycloakUser user = pair.getRight();
      String localResourceId = pair.getLeft();

      // The local user is loaded by its local id, and the resource id reported in the bulk
      // response is stored on it as the externalId attribute.
      UserModel userModel = keycloakSession.users().getUserById(realmModel, localResourceId);
      addExternalIdAttribute(keycloakSession,
                             scimClientConfig,
                             realmModel,
                             userModel,
                             bulkResponseOperation.getResourceId().get());
      // Results are keyed by userName, so if two created users share a userName, the later entry
      // overwrites the earlier one.
      resultMap.put(user.getUserName().get(), "Successfully created");
    }
    return resultMap;
  }

  @Override
  protected void handleSingleSuccessfulCreateOperation(SchemaAttribute identifierAttribute,
                                                       Pair<String, ScimKeycloakUser> localUser,
                                                       ScimKeycloakUser remoteUser)
  {
    // Single-request counterpart of the bulk handler: here the remote id is taken from the user
    // the remote side returned rather than from a bulk response.
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    UserModel userModel = keycloakSession.users().getUserById(realmModel, localUser.getLeft());
    addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, userModel, remoteUser.getId().get());
  }

  /** {@inheritDoc}*/
  @Override
  protected Map<String, String> handleFailedCreateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                             Map<String, Pair<String, ScimKeycloakUser>> resourcesToCreate)
  {
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }
    Map<String, String> resultMap = new HashMap<>();

    for ( BulkResponseOperation bulkResponseOperation : bulkResponseOperations )
    {
      Pair<String, ScimKeycloakUser> pair = resourcesToCreate.get(bulkResponseOperation.getBulkId().get());
      ScimKeycloakUser user = pair.getRight();
      // Example: an ErrorResponse with status 409 and no detail gives "status: 409", a platform
      // line separator, then "detail: unknown error". Without a parsable ErrorResponse the text is
      // "Unknown error with status: " followed by the bulk operation's status.
      resultMap.put(user.getUserName().get(),
                    bulkResponseOperation.getResponse(ErrorResponse.class)
                                         .map(errorResponse -> String.format("status: %s%ndetail: %s",
                                                                             errorResponse.getHttpStatus(),
                                                                             errorResponse.getDetail()
                                                                                          .orElse("unknown error")))
                                         .orElse("Unknown error with status: " + bulkResponseOperation.getStatus()));
    }
    return resultMap;
  }

  /** {@inheritDoc}*/
  @Override
  protected Map<String, String> handleSuccessfulUpdateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                                 Map<String, Pair<String, ScimKeycloakUser>> resourcesToUpdate)
  {
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }
    Map<String, String> resultMap = new HashMap<>();
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    for ( BulkResponseOperation bulkResponseOperation : bulkResponseOperations )
    {
      // Works like the bulk create handler, with the pair looked up in resourcesToUpdate. The
      // remote resource id is written to the local user again after a successful update.
      Pair<String, ScimKeycloakUser> pair = resourcesToUpdate.get(bulkResponseOperation.getBulkId().get());
      ScimKeycloakUser user = pair.getRight();
      String localResourceId = pair.getLeft();
      resultMap.put(user.getUserName().get(), "Successfully updated");

      UserModel userModel = keycloakSession.users().getUserById(realmModel, localResourceId);
      addExternalIdAttribute(keycloakSession,
                             scimClientConfig,
                             realmModel,
                             userModel,
                             bulkResponseOperation.getResourceId().get());
    }
    return resultMap;
  }

  @Override
  protected void handleSingleSuccessfulUpdateOperation(SchemaAttribute identifierAttribute,
                                                       Pair<String, ScimKeycloakUser> localUser,
                                                       ScimKeycloakUser remoteUser)
  {
    // A successful single update needs the same follow-up as a create, namely storing the remote
    // id on the local user, so it reuses that method.
    handleSingleSuccessfulCreateOperation(identifierAttribute, localUser, remoteUser);
  }

  /** {@inheritDoc}*/
  @Override
  protected Map<String, String> handleFailedUpdateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                             Map<String, Pair<String, ScimKeycloakUser>> resourcesToUpdate)
  {
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }
    Map<String, String> resultMap = new HashMap<>();

    for ( BulkResponseOperation bulkResponseOperation : bulkResponseOperations )
    {
      Pair<String, ScimKeycloakUser> pair = resourcesToUpdate.get(bulkResponseOperation.getBulkId().get());
      ScimKeycloakUser user = pair.getRight();
      resultMap.put(user.getUserName().get(),
                    bulkResponseOperation.getResponse(ErrorResponse.class)
                                         .map(errorResponse -> String.format("status: %s%ndetail: %s",
                                                                             errorResponse.getHttpStatus(),
                                                                             errorResponse.getDetail()
                                                                                          .orElse("unknown error")))
                                         .orElse("Unknown error with status: " + bulkResponseOperation.getStatus()));
    }
    return resultMap;
  }

  @Override
  protected void handleIgnoredOperations(Set<ScimKeycloakUser> ignoredResources)
  {
    log.info("Setting externalId attribute for users");
    // The stop watch is started only when debug logging is on, and the elapsed time is logged only
    // in that same case.
    StopWatch stopWatch = new StopWatch();
    if (log.isDebugEnabled())
    {
      stopWatch.start();
    }
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    for ( ScimKeycloakUser notUpdatedUser : ignoredResources )
    {
      // Here the user's own id serves as the local Keycloak id. The externalId attribute is
      // written only for users whose externalId is present; the user model is still looked up for
      // the others.
      UserModel userModel = keycloakSession.users().getUserById(realmModel, notUpdatedUser.getId().get());
      notUpdatedUser.getExternalId()
                    .ifPresent(externalId -> addExternalIdAttribute(keycloakSession,
                                                                    scimClientConfig,
                                                                    realmModel,
                                                                    userModel,
                                                                    externalId));
    }
    if (log.isDebugEnabled())
    {
      log.debug("Setting externalId attributes finished in {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
      stopWatch.stop();
    }
  }

  /**
   * excludes all read-only attributes except the id attribute from the search
   */
  @Override
  protected List<SchemaAttribute> getExcludedSearchAttributes(List<SynchroOperationType> operationTypes)
  {
    // The requested operation types do not change the result; every call returns the same
    // read-only attributes without id.
    return getReadOnlyAttributesWithoutId();
  }

  @Override
  protected List<SchemaAttribute> getExcludedComparisonAttributes(List<SynchroOperationType> operationTypes)
  {
    // Unlike the search exclusions, this list keeps the id among the read-only attributes and adds
    // externalId.
    ResourceType resourceType = getResourceTypeWithCustomMappings().getResourceType();

    // The register is copied into a new list, so adding externalId changes only this copy and not
    // the resource type's own register.
    List<SchemaAttribute> excludedAttributes = new ArrayList<>(resourceType.getReadOnlyAttributeRegister());
    // externalId is excluded from comparison because this class itself writes the remote id into
    // that attribute after creates, updates and ignored users. orElseThrow throws
    // NoSuchElementException if the resource type defines no externalId attribute.
    SchemaAttribute externalIdAttribute = resourceType.getSchemaAttribute("externalId").orElseThrow();
    excludedAttributes.add(externalIdAttribute);

    return excludedAttributes;
  }
}
