/*
 * Pushes local Keycloak groups to a remote SCIM service provider and writes the remote ids back
 * onto the local groups as externalId attributes. The constructor builds a customized GroupHandler
 * that converts database groups into SCIM groups: member references point at the remote server,
 * filtering follows the configured table list strategy, and member ids can be resolved through
 * stored external ids. The inherited push workflow calls the overridden hooks here to choose an
 * update strategy, decide whether bulk updates are added, and turn bulk responses into result
 * messages keyed by display name. When UPDATE is not among the requested operation types,
 * PatchMembersUpdateStrategy replaces full updates with one PATCH request per differing member
 * plus an optional externalId replace. Its results go into the shared responseTypeListMap and
 * successfulUpdateData collections.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.push;

import de.alrovia.scim.sdk.client.builder.BulkBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.PreconditionFailedException;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.response.BulkResponseOperation;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.SynchroOperationType;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.groups.AbstractGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupConverterDatabaseToScim;
import de.alrovia.scim.sdk.keycloak.scim.groups.GroupHandler;
import de.alrovia.scim.sdk.keycloak.scim_client.filtering.RemoteResourceFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.ScimClientFederatedGroupFiltering;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.groups.ScimClientGroupMemberFiltering;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupPushSynchronizer extends AbstractPushRealmSynchronizer<Group>
{

  private static final Logger log = LoggerFactory.getLogger(GroupPushSynchronizer.class);

  /**
   * handler implementation for {@link Group}
   */
  private final GroupHandler groupHandler;

  /**
   * Operation types fixed at construction; only addResourceUpdateOperations reads this field,
   * while the strategy and exclusion hooks use the list passed to them.
   */
  private final List<SynchroOperationType> operationTypes;

  /**
   * getGroupHandler reads the inherited resourceTypeWithCustomMappings and scimClientConfig, so
   * the handler is built only after the super call; the handler is created once and reused for the
   * lifetime of this synchronizer.
   */
  public GroupPushSynchronizer(KeycloakSession keycloakSession,
                               ScimClientProviderConfig scimClientConfig,
                               List<SynchroOperationType> operationTypes,
                               Integer maxParallelRequests)
  {
    super(keycloakSession, scimClientConfig, ResourceAssignment.GROUPS, maxParallelRequests, Group.class);
    this.groupHandler = getGroupHandler();
    this.operationTypes = operationTypes;
  }

  /**
   * this handler implementation is only used to convert the database groups into an SCIM format and takes care
   * of the member-synchronization
   *
   * @return a custom implementation of the group handler that handles the synchronization of the members
   */
  private GroupHandler getGroupHandler()
  {
    // Member references need the endpoints of both the remote group type and the remote user type,
    // so both are captured here for the converter created below.
    ResourceType groupResourceType = resourceTypeWithCustomMappings.getResourceType();
    // A USERS resource type mapping is required; without one, orElseThrow throws
    // NoSuchElementException and this synchronizer cannot be constructed.
    ResourceType userResourceType = scimClientConfig.getResourceTypeMapping(ResourceAssignment.USERS)
                                                    .map(ResourceTypeWithCustomMappings::getResourceType)
                                                    .orElseThrow();
    // this handler will take care of the database support as well as the filtering
    GroupHandler groupHandler = new GroupHandler(scimClientConfig.isUserStorageProviderInUse(),
                                                 scimClientConfig.getTableListStrategy(),
                                                 false)
    {
      /**
       * now we are able to add a custom attribute resolver for the members
       */
      @Override
      protected GroupConverterDatabaseToScim getGroupConverterDatabaseToScim(List<SchemaAttribute> attributes,
                                                                             List<SchemaAttribute> excludedAttributes,
                                                                             Context context)
      {
        // The anonymous converter keeps the standard conversion and only overrides how each
        // member's reference is produced.
        return new GroupConverterDatabaseToScim(getGroupCustomAttributeRegister(), attributes, excludedAttributes,
                                                context)
        {

          /**
           * this method is added to define the remote reference of each member.
           *
           * @param type either User or Group
           * @param ref the local reference, replaced by a reference on the remote SCIM provider
           */

          @Override
          protected Member toMember(String resourceId,
                                    String resourceIdentifier,
                                    String type,
                                    Supplier<String> ref)
          {
            final ResourceType resourceType;
            // Only the member types "User" and "Group" are mapped; any other type string throws
            // IllegalStateException and aborts the conversion of that group.
            switch (type)
            {
              case "User":
                resourceType = userResourceType;
                break;
              case "Group":
                resourceType = groupResourceType;
                break;
              default:
                throw new IllegalStateException("Unexpected resourceType: " + type);
            }

            // adds the endpoint of the remote SCIM service provider and the endpoint of the
            // resource type and the id of the referenced resource
            String remoteRef = String.format("%s%s/%s",
                                             scimClientConfig.getBaseUrl(),
                                             StringUtils.prependIfMissing(resourceType.getEndpoint(), "/"),
                                             resourceId);
            // The local reference supplier is discarded and replaced by baseUrl + endpoint with a
            // leading slash + resourceId; for endpoint "Users" and id "42", the result is the base
            // URL followed by "/Users/42", and an endpoint already starting with "/" is used
            // unchanged.
            return super.toMember(resourceId, resourceIdentifier, type, () -> remoteRef);
          }
        };
      }

      /**
       * creates the group filtering that matches the configured table list strategy
       */
      @Override
      protected AbstractGroupFiltering getGroupFiltering(KeycloakSession keycloakSession)
      {
        // Unpaged variant: USER_ENTITY selects the member-based filtering, and every other
        // strategy falls through to the federated group filtering; both are restricted by the
        // remote resource filtering of the mapping.
        RemoteResourceFiltering scimClientGroupFiltering = resourceTypeWithCustomMappings.getRemoteResourceFiltering();
        switch (scimClientConfig.getTableListStrategy())
        {
          case USER_ENTITY:
            return new ScimClientGroupMemberFiltering(keycloakSession, scimClientGroupFiltering);
          default:
            return new ScimClientFederatedGroupFiltering(keycloakSession, scimClientGroupFiltering);
        }
      }

      /**
       * creates the group filtering that matches the configured table list strategy
       */
      @Override
      protected AbstractGroupFiltering getGroupFiltering(KeycloakSession keycloakSession,
                                                         long startIndex,
                                                         int count,
                                                         FilterNode filterNode,
                                                         SchemaAttribute sortBy,
                                                         SortOrder sortOrder)
      {
        // Paged and filtered variant of the same choice; it also passes the start index, count,
        // filter, sort settings and the attribute mapping that matches the chosen strategy.
        RemoteResourceFiltering groupFiltering = resourceTypeWithCustomMappings.getRemoteResourceFiltering();
        switch (scimClientConfig.getTableListStrategy())
        {
          case USER_ENTITY:
            return new ScimClientGroupMemberFiltering(keycloakSession, groupFiltering, startIndex, count, filterNode,
                                                      sortBy, sortOrder, getGroupAttributeMapping());
          default:
            return new ScimClientFederatedGroupFiltering(keycloakSession, groupFiltering, startIndex, count, filterNode,
                                                         sortBy, sortOrder, getFederatedGroupAttributeMapping());
        }
      }

      /**
       * resolves the remote ids of the members if a user storage provider is in use
       */
      @Override
      protected void addMembersToGroup(KeycloakSession keycloakSession,
                                       GroupConverterDatabaseToScim converter,
                                       List<Group> group)
      {
        // With a user storage provider, each member id is translated into the id stored for this
        // client and realm; a missing mapping yields null instead of an id.
        if (scimClientConfig.isUserStorageProviderInUse())
        {
          // The realm is taken from the session context, so these resolvers look up external ids
          // only within the realm that is currently active.
          RealmModel realmModel = keycloakSession.getContext().getRealm();
          Function<String, String> idResolverUser = id -> getExternalUserId(keycloakSession,
                                                                            scimClientConfig.getId(),
                                                                            realmModel.getId(),
                                                                            id).orElse(null);
          Function<String, String> idResolverGroup = id -> getExternalGroupId(keycloakSession,
                                                                              scimClientConfig.getId(),
                                                                              realmModel.getId(),
                                                                              id).orElse(null);
          converter.addMembersToGroups(keycloakSession, group, idResolverUser, idResolverGroup);
        }
        else
        {
          // Without a user storage provider, the members are loaded through the unpaged group
          // filtering chosen by the table list strategy.
          converter.addMembersToGroups(getGroupFiltering(keycloakSession), group);
        }
      }
    };
    // The handler is configured by hand instead of through a registry: resource type, main schema,
    // and as extensions every schema whose id differs from the main schema id.
    ResourceType resourceType = resourceTypeWithCustomMappings.getResourceType();
    groupHandler.setResourceType(resourceType);
    groupHandler.setSchema(resourceType.getMainSchema());
    // The schema ids are read with get(), so every schema of the resource type must carry an id.
    groupHandler.setSchemaExtensions(resourceType.getAllSchemas()
                                                 .stream()
                                                 .filter(schema -> !schema.getId()
                                                                          .get()
                                                                          .equals(resourceType.getMainSchema()
                                                                                              .getId()
                                                                                              .get()))
                                                 .toList());
    // no authentication and no filter restrictions for this handler
    AuthenticationScheme emptyAuthSchema = new AuthenticationScheme();
    // The service provider description declares a single authentication scheme named "none" and
    // supported filtering with a maximum result count of Integer.MAX_VALUE.
    emptyAuthSchema.setName("none");
    groupHandler.setServiceProvider(ServiceProvider.builder()
                                                   .authenticationSchemes(List.of(emptyAuthSchema))
                                                   .filterConfig(FilterConfig.builder()
                                                                             .supported(true)
                                                                             .maxResults(Integer.MAX_VALUE)
                                                                             .build())
                                                   .build());
    // Both lifecycle calls come after all setters, so they operate on the fully configured
    // resource type, schemas and service provider.
    groupHandler.postConstruct(resourceType);
    groupHandler.postConfigure();
    return groupHandler;
  }

  @Override
  public CreateOrUpdateStrategy getCreateOrUpdateStrategy(List<SynchroOperationType> operationTypes,
                                                          Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap,
                                                          List<Triple<SchemaAttribute, Pair<String, Group>, Group>> successfulCreateData,
                                                          List<Triple<SchemaAttribute, Pair<String, Group>, Group>> successfulUpdateData,
                                                          SchemaAttribute identifierAttribute)
  {
    // For example, [CREATE, UPDATE] keeps the inherited full-update strategy, while [CREATE] or []
    // switches to patching only the members and the externalId.
    if (operationTypes.contains(SynchroOperationType.UPDATE))
    {
      return super.getCreateOrUpdateStrategy(operationTypes, responseTypeListMap, successfulCreateData,
                                             successfulUpdateData, identifierAttribute);
    }

    return new PatchMembersUpdateStrategy(operationTypes, responseTypeListMap, successfulCreateData,
                                          successfulUpdateData, identifierAttribute);
  }

  /**
   * @return a custom {@link GroupHandler} that takes care of synchronizing the groups along with their members
   */
  @Override
  protected ResourceHandler<Group> getResourceHandler()
  {
    // Always the single handler instance built in the constructor.
    return groupHandler;
  }

  /**
   * adds all resources to the bulk that already exist on the remote SCIM server but are not equal
   *
   * @param existingButUnequalResources this list should only contain resources that exist on the remote SCIM server
   *          but are not equal to the local resources
   * @param bulkBuilder the bulk builder that should get the operations after the enrichment has finished
   * @return a map enabling the decision if the resources should be created or updated. This means that the key of the
   *         map
   *         is a unique attribute value of the resource that is equal to the uniqueness attribute that is used to
   *         perform the put request on the remote SCIM server
   */
  @Override
  protected Map<String, Pair<String, Group>> addResourceUpdateOperations(List<Group> existingButUnequalResources,
                                                                         BulkBuilder bulkBuilder)
  {
    // Whenever CREATE is among the operation types, no update operation is added to the bulk and
    // the empty map means nothing is updated through the bulk; this also holds for [CREATE,
    // UPDATE].
    if (operationTypes.contains(SynchroOperationType.CREATE))
    {
      return Collections.emptyMap();
    }
    return super.addResourceUpdateOperations(existingButUnequalResources, bulkBuilder);
  }

  /**
   * puts the remote id as externalId into the attributes of the created groups
   *
   * @param bulkResponseOperations all the response operations of the create request
   * @return a map with messages concerning the created resources
   */
  @Override
  protected Map<String, String> handleSuccessfulCreateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                                 Map<String, Pair<String, Group>> resourcesToCreate)
  {
    // A null or empty response list produces an empty, immutable result map without touching the
    // session.
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }

    Map<String, String> resultMap = new HashMap<>();

    RealmModel realmModel = keycloakSession.getContext().getRealm();

    // Each response is matched back to the group sent with it through its bulkId; the pair holds
    // the local group id on the left and the sent group on the right.
    for (BulkResponseOperation bulkResponseOperation : bulkResponseOperations)
    {
      // extract the group that was sent to the remote SCIM server in order to add the externalId
      Pair<String, Group> pair = resourcesToCreate.get(bulkResponseOperation.getBulkId().get());
      Group group = pair.getRight();
      String localResourceId = pair.getKey();

      // The remote resource id from the response is stored on the local GroupModel, which links
      // the local group to the remote group for later runs.
      GroupModel groupModel = keycloakSession.groups().getGroupById(realmModel, localResourceId);
      addExternalIdAttribute(keycloakSession,
                             scimClientConfig,
                             realmModel,
                             groupModel,
                             bulkResponseOperation.getResourceId().get());
      // Results are keyed by display name, so a later group with the same display name replaces
      // the earlier message.
      resultMap.put(group.getDisplayName().get(), "Successfully created");
    }

    return resultMap;
  }

  /**
   * puts the remote id as externalId into the attributes of the local group
   *
   * @param identifierAttribute the identifying attribute of this resource
   * @param localGroup the local resource that was synchronized before its manipulation
   * @param remoteGroup the resource that where received by the requests
   */
  @Override
  protected void handleSingleSuccessfulCreateOperation(SchemaAttribute identifierAttribute,
                                                       Pair<String, Group> localGroup,
                                                       Group remoteGroup)
  {
    // Path for a group created by a single request instead of a bulk: the local id comes from the
    // pair and the remote id from the returned group.
    RealmModel realmModel = keycloakSession.getContext().getRealm();
    GroupModel groupModel = keycloakSession.groups().getGroupById(realmModel, localGroup.getLeft());
    addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel, groupModel, remoteGroup.getId().get());
  }

  /**
   * processes all the failed responses
   *
   * @param bulkResponseOperations all the response operations of the create request
   * @param resourcesToCreate a map with the resources that were sent to the remote SCIM server and their ids
   *          on this server
   * @return a list with messages concerning the not created resources
   */
  @Override
  protected Map<String, String> handleFailedCreateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                             Map<String, Pair<String, Group>> resourcesToCreate)
  {
    // A null or empty list produces an empty map; otherwise each failed operation is resolved
    // through its bulkId to the group that was sent.
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }
    Map<String, String> resultMap = new HashMap<>();
    for (BulkResponseOperation bulkResponseOperation : bulkResponseOperations)
    {
      // extract the group that was sent to the remote SCIM server
      Pair<String, Group> pair = resourcesToCreate.get(bulkResponseOperation.getBulkId().get());
      Group group = pair.getRight();
      // With an error response the message reads "status: 409", a platform line separator, then
      // "detail: unknown error" when no detail is given; without a parsable error response, only
      // the bulk status is reported.
      resultMap.put(group.getDisplayName().get(),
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
  protected Map<String, String> handleSuccessfulUpdateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                                 Map<String, Pair<String, Group>> resourcesToUpdate)
  {
    // The same bulkId lookup as for creation; here the pair comes from the map of resources sent
    // for update.
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }


    Map<String, String> resultMap = new HashMap<>();

    RealmModel realmModel = keycloakSession.getContext().getRealm();

    for (BulkResponseOperation bulkResponseOperation : bulkResponseOperations)
    {
      Pair<String, Group> pair = resourcesToUpdate.get(bulkResponseOperation.getBulkId().get());
      Group group = pair.getRight();
      String localResourceId = pair.getKey();
      resultMap.put(group.getDisplayName().get(), "Successfully updated");

      // update the local externalId since it might not have been updated yet or if it did exist before
      // it might be correct or not
      GroupModel groupModel = keycloakSession.groups().getGroupById(realmModel, localResourceId);
      // The externalId is written on every successful update, because an earlier run may have left
      // it missing or pointing at a different remote id.
      addExternalIdAttribute(keycloakSession,
                             scimClientConfig,
                             realmModel,
                             groupModel,
                             bulkResponseOperation.getResourceId().get());
    }
    return resultMap;
  }

  /**
   * processes a single successful update operation by updating the externalId
   *
   * @param identifierAttribute the identifying attribute of this resource
   * @param localGroup the local resource that was synchronized before its manipulation
   * @param remoteGroup the resource that where received by the requests
   */
  @Override
  protected void handleSingleSuccessfulUpdateOperation(SchemaAttribute identifierAttribute,
                                                       Pair<String, Group> localGroup,
                                                       Group remoteGroup)
  {
    // An update needs the same follow-up as a create, namely storing the remote id as the local
    // externalId, so the create handler is reused.
    handleSingleSuccessfulCreateOperation(identifierAttribute, localGroup, remoteGroup);
  }

  @Override
  protected Map<String, String> handleFailedUpdateOperations(List<BulkResponseOperation> bulkResponseOperations,
                                                             Map<String, Pair<String, Group>> resourcesToUpdate)
  {
    // Failure messages use the same format as failed creations and are keyed by display name.
    if (bulkResponseOperations == null || bulkResponseOperations.isEmpty())
    {
      return Collections.emptyMap();
    }

    Map<String, String> resultMap = new HashMap<>();

    for (BulkResponseOperation bulkResponseOperation : bulkResponseOperations)
    {
      // extract the group that was sent to the remote SCIM server
      Pair<String, Group> pair = resourcesToUpdate.get(bulkResponseOperation.getBulkId().get());
      Group group = pair.getRight();
      resultMap.put(group.getDisplayName().get(),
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
  protected void handleIgnoredOperations(Set<Group> ignoredResources)
  {
    // The externalId attribute must exist on the remote group type; get() throws
    // NoSuchElementException otherwise.
    ResourceType groupResourceType = resourceTypeWithCustomMappings.getResourceType();
    SchemaAttribute externalIdAttribute = groupResourceType.getSchemaAttribute("externalId").get();
    // The database attribute name mapped to externalId is the local attribute that receives the
    // value below.
    String localExternalIdName = getDatabaseAttributeMappingName(externalIdAttribute);
    log.info("Setting externalId attribute for users");
    StopWatch stopWatch = new StopWatch();
    // Timing is recorded only when debug logging is enabled.
    if (log.isDebugEnabled())
    {
      stopWatch.start();
    }

    RealmModel realmModel = keycloakSession.getContext().getRealm();
    for (Group notUpdatedGroup : ignoredResources)
    {
      // The group's id must be the local Keycloak id; PatchMembersUpdateStrategy sets it back to
      // the local id before handing an ignored group to this method.
      GroupModel groupModel = keycloakSession.groups().getGroupById(realmModel, notUpdatedGroup.getId().get());
      // The mapped attribute is overwritten with the group's externalId, or null when it has none;
      // addExternalIdAttribute is then called only when an externalId is present.
      groupModel.setSingleAttribute(localExternalIdName, notUpdatedGroup.getExternalId().orElse(null));
      notUpdatedGroup.getExternalId()
                     .ifPresent(externalId -> addExternalIdAttribute(keycloakSession, scimClientConfig, realmModel,
                                                                     groupModel, externalId));
    }

    if (log.isDebugEnabled())
    {
      log.debug("Setting externalId attributes finished in {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
      stopWatch.stop();
    }
  }

  @Override
  protected List<SchemaAttribute> getExcludedSearchAttributes(List<SynchroOperationType> operationTypes)
  {
    ResourceType resourceType = getResourceTypeWithCustomMappings().getResourceType();
    // Read-only attributes except id are left out of the search; with CREATE among the types,
    // members are left out as well.
    List<SchemaAttribute> excludedAttributes = new ArrayList<>(getReadOnlyAttributesWithoutId());
    for (SynchroOperationType operationType : operationTypes)
    {
      if (operationType.equals(SynchroOperationType.CREATE))
      {
        SchemaAttribute membersAttribute = resourceType.getSchemaAttribute("members").get();
        excludedAttributes.add(membersAttribute);
      }
    }
    return excludedAttributes;
  }

  @Override
  protected List<SchemaAttribute> getExcludedComparisonAttributes(List<SynchroOperationType> operationTypes)
  {
    ResourceType resourceType = getResourceTypeWithCustomMappings().getResourceType();
    // Comparison starts from every read-only attribute of the remote group type and then adds
    // member-related exclusions for each operation type in the list.
    List<SchemaAttribute> excludedAttributes = new ArrayList<>(resourceType.getReadOnlyAttributeRegister());
    for (SynchroOperationType operationType : operationTypes)
    {
      SchemaAttribute membersAttribute = resourceType.getSchemaAttribute("members").get();
      if (operationType.equals(SynchroOperationType.CREATE))
      {
        // With CREATE, members are not compared at all; any other operation type compares only
        // members.value, because only that sub-attribute decides which member patches are sent.
        excludedAttributes.add(membersAttribute);
      }
      else
      {
        // only because of the patching of members we need to remove everything except the members.value from
        // comparison
        excludedAttributes.add(membersAttribute.getSubAttribute("display"));
        excludedAttributes.add(membersAttribute.getSubAttribute("$ref"));
        excludedAttributes.add(membersAttribute.getSubAttribute("type"));
      }
    }
    // externalId is never compared because it is synchronized separately by patch; orElseThrow
    // requires the attribute to exist.
    SchemaAttribute externalIdAttribute = resourceType.getSchemaAttribute("externalId").orElseThrow();
    excludedAttributes.add(externalIdAttribute); // exclude externalId since this attribute will not be updated
    return excludedAttributes;
  }

  /**
   * this strategy does not set all group attributes but only patches the members and the externalId
   */
  protected class PatchMembersUpdateStrategy extends CreateOrUpdateStrategy
  {

    /**
     * Members attribute of the remote group type; the constructor rejects a type without it, so
     * this field is never null inside a created strategy.
     */
    private final SchemaAttribute membersAttribute;

    public PatchMembersUpdateStrategy(List<SynchroOperationType> operationTypes,
                                      Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap,
                                      List<Triple<SchemaAttribute, Pair<String, Group>, Group>> successfulCreateData,
                                      List<Triple<SchemaAttribute, Pair<String, Group>, Group>> successfulUpdateData,
                                      SchemaAttribute identifierAttribute)
    {
      super(operationTypes, responseTypeListMap, successfulCreateData, successfulUpdateData, identifierAttribute);
      this.membersAttribute = resourceTypeWithCustomMappings.getResourceType()
                                                            .getSchemaAttribute("members")
                                                            .orElse(null);
      // Failing here with PreconditionFailedException stops the strategy before any request is
      // sent to a remote type that cannot hold members.
      if (this.membersAttribute == null)
      {
        throw new PreconditionFailedException("The remote SCIM provider does not define the 'members'-attribute");
      }
    }

    @Override
    protected Optional<Runnable> updateResource(Group remoteResource,
                                                Group localResource,
                                                String identifierValue)
    {
      // The remote id, the remote externalId and the local id are read before localResource is
      // changed below; get() requires both groups to carry an id.
      String remoteResourceId = remoteResource.getId().get();
      String remoteResourceExternalId = remoteResource.getExternalId().orElse(null);
      String localId = localResource.getId().get();
      // The id is cleared unless the local id should be sent, and it is replaced by the remote id
      // when that option is on; with both options on, the remote id wins.
      if (!scimClientConfig.isSendLocalIdInRequest())
      {
        localResource.setId(null);
      }
      // sets the resource id to the id of the remote resource
      if (scimClientConfig.isSendExternalIdAsIdInRequest())
      {
        localResource.setId(remoteResourceId);
      }
      // sets the local id as externalId on the remote SCIM service provider
      localResource.setExternalId(localId);

      // Members are matched only by value, so differences in display, $ref or type never cause a
      // patch.
      GroupMemberHolder groupMemberHolder = new GroupMemberHolder(localResource, remoteResource);
      // One PATCH request is sent for each member to add and then one for each member to remove;
      // each request is sent on its own, and a failure is recorded without stopping the others.
      groupMemberHolder.membersToAdd()
                       .forEach(member -> sendMemberPatchRequest(PatchOp.ADD,
                                                                 localResource,
                                                                 identifierValue,
                                                                 member,
                                                                 remoteResourceId,
                                                                 localId));
      groupMemberHolder.membersToRemove()
                       .forEach(member -> sendMemberPatchRequest(PatchOp.REMOVE,
                                                                 localResource,
                                                                 identifierValue,
                                                                 member,
                                                                 remoteResourceId,
                                                                 localId));

      // Example: when the remote externalId is null or differs from the local id, a REPLACE of
      // externalId is sent; when it already equals the local id, nothing is sent.
      if (!StringUtils.equals(localId, remoteResourceExternalId))
      {
        sendExternalIdPatchRequest(localResource, identifierValue, remoteResourceId, localId);
      }

      // When nothing was patched, the group is reported as IGNORED, which requires
      // responseTypeListMap to hold an IGNORED map; id and externalId are swapped back to local id
      // and remote id so that handleIgnoredOperations can find the local group and store the
      // remote id, and the caller decides when to run that task.
      if (groupMemberHolder.membersToAdd().isEmpty() && groupMemberHolder.membersToRemove().isEmpty()
          && StringUtils.equals(localId, remoteResourceExternalId))
      {
        Map<String, String> ignoredMap = responseTypeListMap.get(PushSynchroResponseType.IGNORED);
        ignoredMap.put(identifierValue, "Members of remote group are equal to local group");
        localResource.setId(localId);
        localResource.setExternalId(remoteResourceId);
        return Optional.of(() -> handleIgnoredOperations(Set.of(localResource)));
      }
      else
      {
        // When at least one patch was sent, no ignore task is returned; successful patches are
        // recorded in successfulUpdateData instead.
        return Optional.empty();
      }
    }

    private void sendExternalIdPatchRequest(Group localResource,
                                            String identifierValue,
                                            String remoteResourceId,
                                            String localId)
    {
      PatchOpRequest patchOpRequest = new PatchOpRequest();
      List<PatchRequestOperation> operations = new ArrayList<>();

      // Without an externalId attribute on the remote type, only a warning is logged and no
      // request is sent.
      SchemaAttribute externalIdAttribute = resourceTypeWithCustomMappings.getResourceType()
                                                                          .getSchemaAttribute("externalId")
                                                                          .orElse(null);
      if (externalIdAttribute == null)
      {
        log.warn("Could not update externalId on group resource '{}' because the resourceType does not define "
                 + "the '{}'-attribute", localResource.getDisplayName().get(), "externalId");
        return;
      }
      // A single REPLACE operation with the attribute name as path and the local id as value.
      operations.add(PatchRequestOperation.builder()
                                          .op(PatchOp.REPLACE)
                                          .path(externalIdAttribute.getName())
                                          .value(localId)
                                          .build());
      patchOpRequest.setOperations(operations);

      // The request is sent synchronously to the inherited type and endpoint, addressed by the
      // remote resource id.
      ServerResponse<Group> patchResponse = scimRequestBuilder.patch(type, endpoint, remoteResourceId)
                                                              .setPatchResource(patchOpRequest)
                                                              .sendRequest();
      ResourceAssignment resourceAssignment = resourceTypeWithCustomMappings.getResourceAssignment();
      // On success the group is recorded under its identifier value; if the response carries no
      // resource, a group holding only the remote id is recorded, so later handlers can still read
      // getId().
      if (patchResponse.isSuccess())
      {
        log.debug("Successfully patched[{}] {} '{}' of remote group '{}'",
                  PatchOp.REPLACE,
                  resourceAssignment,
                  externalIdAttribute.getName(),
                  identifierValue);
        Map<String, String> updateSuccessMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_SUCCESS);
        updateSuccessMap.put(identifierValue, "Successfully updated");

        Group updatedResource = Optional.ofNullable(patchResponse.getResource())
                                        .orElseGet(() -> Group.builder().id(remoteResourceId).build());
        successfulUpdateData.add(Triple.of(identifierAttribute, Pair.of(localId, localResource), updatedResource));
      }
      else
      {
        log.debug("Patch[{}] of {} '{}' failed for attribute '{}': '{}' with localId value '{}'",
                  PatchOp.REPLACE,
                  resourceAssignment,
                  identifierValue,
                  externalIdAttribute.getName(),
                  patchResponse.getResponseBody(),
                  localId);
        // Failure messages are keyed only by the identifier value, so a later failure for the same
        // group replaces an earlier message.
        Map<String, String> updateFailMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_FAIL);
        addErrorMessageToMap(patchResponse, updateFailMap, identifierValue);
      }
    }

    private void sendMemberPatchRequest(PatchOp patchOp,
                                        Group localResource,
                                        String identifierValue,
                                        Member member,
                                        String remoteResourceId,
                                        String localId)
    {
      PatchOpRequest patchOpRequest = new PatchOpRequest();
      List<PatchRequestOperation> operations = new ArrayList<>();
      // ADD carries the whole member as the value of the members path; REMOVE carries no value and
      // instead selects the member by a value filter, for example members[value eq "42"].
      if (PatchOp.ADD.equals(patchOp))
      {
        operations.add(PatchRequestOperation.builder()
                                            .op(PatchOp.ADD)
                                            .path(membersAttribute.getName())
                                            .valueNode(member)
                                            .build());
      }
      else
      {
        operations.add(PatchRequestOperation.builder()
                                            .op(PatchOp.REMOVE)
                                            .path(String.format("%s[value eq \"%s\"]",
                                                                membersAttribute.getName(),
                                                                member.getValue().get()))
                                            .build());
      }
      patchOpRequest.setOperations(operations);

      // Each call sends exactly one operation, so every member change succeeds or fails
      // independently of the others.
      ServerResponse<Group> patchResponse = scimRequestBuilder.patch(type, endpoint, remoteResourceId)
                                                              .setPatchResource(patchOpRequest)
                                                              .sendRequest();
      ResourceAssignment resourceAssignment = resourceTypeWithCustomMappings.getResourceAssignment();
      // Messages name the member by its display value and fall back to its value when no display
      // is set.
      String memberIdentifier = member.getDisplay().orElseGet(() -> member.getValue().get());
      if (patchResponse.isSuccess())
      {
        log.debug("Successfully patched[{}] {} '{}' with member '{}'", patchOp, resourceAssignment, identifierValue,
                  member);
        Map<String, String> updateSuccessMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_SUCCESS);
        // Example key for group "admins" and a member without display and with value "42": "admins
        // | member[<op>] [42]", so every member change gets its own success entry.
        updateSuccessMap.put(String.format("%s | member[%s] [%s]", identifierValue, patchOp, memberIdentifier),
                             "Successfully " + (patchOp.equals(PatchOp.ADD) ? "added" : "removed"));

        Group updatedResource = Optional.ofNullable(patchResponse.getResource())
                                        .orElseGet(() -> Group.builder().id(remoteResourceId).build());
        // Every successful member patch appends one entry, so a group with several changed members
        // appears several times in successfulUpdateData.
        successfulUpdateData.add(Triple.of(identifierAttribute, Pair.of(localId, localResource), updatedResource));
      }
      else
      {
        log.debug("Patch[{}] of {} '{}' failed: {} for member '{}'",
                  patchOp,
                  resourceAssignment,
                  identifierValue,
                  patchResponse.getResponseBody(),
                  member);
        Map<String, String> updateFailMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_FAIL);
        // All failed member patches of one group share the identifier value as key, so only the
        // last failure message remains.
        addErrorMessageToMap(patchResponse, updateFailMap, identifierValue);
      }
    }


    /**
     * Splits the members of a local and a remote group into those missing remotely and those
     * present only remotely, comparing member values.
     */
    public record GroupMemberHolder(List<Member> membersToAdd, List<Member> membersToRemove)
    {
      public GroupMemberHolder(Group localGroup, Group remoteGroup)
      {
        // The canonical constructor receives fresh mutable lists, which splitMembers fills; the
        // record accessors return these same lists.
        this(new ArrayList<>(), new ArrayList<>());
        splitMembers(localGroup, remoteGroup);
      }

      private void splitMembers(Group localGroup, Group remoteGroup)
      {
        // Remote members are indexed by value; two remote members with the same value make
        // Collectors.toMap throw IllegalStateException, and a member without a value fails on
        // get().
        Map<String, Member> remoteExistingMembers = remoteGroup.getMembers()
                                                               .stream()
                                                               .collect(Collectors.toMap(member -> member.getValue()
                                                                                                         .get(),
                                                                                         Function.identity()));
        // Example: local values {1, 2} and remote values {2, 3} give membersToAdd [1]; 2 is
        // removed from the map as matched, leaving 3.
        localGroup.getMembers().forEach(localMember -> {
          String externalIdOfLocalResource = localMember.getValue().get();
          Member remoteMember = remoteExistingMembers.get(externalIdOfLocalResource);
          if (remoteMember == null)
          {
            membersToAdd.add(localMember);
          }
          else
          {
            remoteExistingMembers.remove(externalIdOfLocalResource);
          }
        });
        // Whatever remains in the map was not matched by any local member and becomes
        // membersToRemove.
        membersToRemove.addAll(remoteExistingMembers.values());
      }
    }

  }
}
