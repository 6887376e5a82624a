package de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.push;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.builder.BulkBuilder;
import de.alrovia.scim.sdk.client.builder.ListBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.HttpStatus;
import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.PreconditionFailedException;
import de.alrovia.scim.sdk.common.exceptions.ScimException;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.response.BulkResponse;
import de.alrovia.scim.sdk.common.response.BulkResponseOperation;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.common.response.ListResponse;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication.ScimRequestBuilderCreator;
import de.alrovia.scim.sdk.keycloak.auth.Authentication;
import de.alrovia.scim.sdk.keycloak.auth.ScimAuthorization;
import de.alrovia.scim.sdk.keycloak.custom.constants.ManualPushSynchroStrategy;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.SynchroOperationType;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteSynchroResource;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;
import de.alrovia.scim.sdk.keycloak.scim.ScimResourceKeycloakContext;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize.ResourceFilterComparator;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.KeycloakSession;

@Slf4j
public abstract class AbstractPushRealmSynchronizer<T extends ResourceNode> implements ResourceFilterComparator<T>,
                                                                            AttributeHelper
{

  /**
   * the internal keycloak session
   */
  protected final KeycloakSession keycloakSession;

  /**
   * the configuration of the scim-client provider
   */
  protected final ScimClientProviderConfig scimClientConfig;

  /**
   * the used data access for SCIM requests to the remote system
   */
  protected final ScimRequestBuilder scimRequestBuilder;

  /**
   * the amount of parallel executed requests to the remote scim service
   */
  protected final Integer maxParallelRequests;

  /**
   * the configured resource-type
   */
  protected final ResourceTypeWithCustomMappings resourceTypeWithCustomMappings;

  /**
   * the resource-endpoint at the remote system
   */
  protected final String endpoint;

  /**
   * the SCIM client resource type. e.g. {@link ScimUser} or {@link ScimGroup}
   */
  protected Class<T> type;

  /**
   * the context that is used to read the local resources
   */
  protected ScimResourceKeycloakContext context;

  public AbstractPushRealmSynchronizer(KeycloakSession keycloakSession,
                                       ScimClientProviderConfig scimClientConfig,
                                       ResourceAssignment expectedAssignment,
                                       Integer maxParallelRequests,
                                       Class<T> type)
  {
    this.keycloakSession = keycloakSession;
    this.scimClientConfig = scimClientConfig;
    // Throws NoSuchElementException if the configuration has no mapping for the expected
    // assignment.
    this.resourceTypeWithCustomMappings = scimClientConfig.getResourceTypeMapping(expectedAssignment).orElseThrow();
    this.scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(scimClientConfig.getRemoteProvider());
    this.endpoint = resourceTypeWithCustomMappings.getResourceType().getEndpoint();
    this.type = type;

    // This context is used only for local reads with GET. The request body and reference URLs are
    // not needed, so their suppliers return null.
    ScimAuthorization authorization = new ScimAuthorization(keycloakSession, new Authentication());
    context = new ScimResourceKeycloakContext(keycloakSession, HttpMethod.GET, authorization);
    context.setRequestBodySupplier(() -> null);
    context.setResourceReferenceUrl(resourceId -> null);
    context.setCrossResourceReferenceUrl((resourceId, resourceName) -> null);
    this.maxParallelRequests = maxParallelRequests;
  }

  /**
   * used to retrieve the real error message
   *
   * @param createResponse the response from remote system
   * @param errorMessageMap the map that will store all error messages
   * @param identifierValue the value of the identifier-attribute
   */
  protected static <T extends ResourceNode> void addErrorMessageToMap(ServerResponse createResponse,
                                                                      Map<String, String> errorMessageMap,
                                                                      String identifierValue)
  {
    // Without a parsed SCIM error the raw body is stored. Otherwise the message is "status:
    // detail", or the formatted error when there is no detail.
    ErrorResponse errorResponse = createResponse.getErrorResponse();
    if ( errorResponse == null )
    {
      errorMessageMap.put(identifierValue, createResponse.getResponseBody());
    }
    else
    {
      errorMessageMap.put(identifierValue,
                          String.format("%s: %s",
                                        errorResponse.getStatus(),
                                        errorResponse.getDetail().orElseGet(errorResponse::toPrettyString)));
    }
  }

  /**
   * the {@link Resource} implementation of the current processed resource
   */
  protected abstract ResourceHandler<T> getResourceHandler();

  /**
   * handles the successful create-operations of the bulk-response
   *
   * @param createResponseOperations the responses from the creations from remote system
   * @param resourcesToCreate the map containing the bulkId as key and the local id and the resource-object as value
   * @return a map with the pairs of resource-identifier and message
   */
  protected abstract Map<String, String> handleSuccessfulCreateOperations(List<BulkResponseOperation> createResponseOperations,
                                                                          Map<String, Pair<String, T>> resourcesToCreate);

  protected abstract void handleSingleSuccessfulCreateOperation(SchemaAttribute identifierAttribute,
                                                                Pair<String, T> localIdAndResource,
                                                                T createdResource);

  /**
   * handles the failed create-operations of the bulk-response
   *
   * @param createResponseOperations the responses from the creations from the remote system
   * @param resourcesToCreate the map containing the bulkId as key and the local id and the resource-object as value
   * @return a map with the pairs of resource-identifier and error message
   */
  protected abstract Map<String, String> handleFailedCreateOperations(List<BulkResponseOperation> createResponseOperations,
                                                                      Map<String, Pair<String, T>> resourcesToCreate);

  /**
   * handle successful update-operations and store the updated remote-resources
   * 
   * @param updateResponseOperations the responses from the updates from remote system
   * @param resourcesToUpdate the map containing the bulkId as key and the local id and the resource-object as value
   * @return a map with the pairs of resource-identifier and message
   */
  protected abstract Map<String, String> handleSuccessfulUpdateOperations(List<BulkResponseOperation> updateResponseOperations,
                                                                          Map<String, Pair<String, T>> resourcesToUpdate);

  protected abstract void handleSingleSuccessfulUpdateOperation(SchemaAttribute identifierAttribute,
                                                                Pair<String, T> localIdAndResource,
                                                                T updatedResource);

  /**
   * wrapper for failed update responses
   *
   * @param updateResponseOperations the responses from the update from remote system
   * @param resourcesToUpdate the map containing the bulkId as key and the local id and the resource-object as value
   * @return a map with the pairs of resource-identifier and error message
   */
  protected abstract Map<String, String> handleFailedUpdateOperations(List<BulkResponseOperation> updateResponseOperations,
                                                                      Map<String, Pair<String, T>> resourcesToUpdate);

  /**
   * handles the resources that were neither created nor updated
   *
   * @param resources the ignored resources
   */
  protected abstract void handleIgnoredOperations(Set<T> resources);

  protected abstract List<SchemaAttribute> getExcludedSearchAttributes(List<SynchroOperationType> operationTypes);

  protected abstract List<SchemaAttribute> getExcludedComparisonAttributes(List<SynchroOperationType> operationTypes);

  /**
   * Gets the number of remote resources with a given expectedAssignment.
   * 
   * @return the number of remote resources with the configured expectedAssignment
   * @throws PreconditionFailedException if the remote-data access failed
   */
  public long getRemoteResourceCount()
  {
    final ServerResponse<ListResponse<T>> response;
    try
    {
      // With count=1 only one resource is fetched, because only totalResults is needed. Any
      // transport error becomes a PreconditionFailedException.
      response = scimRequestBuilder.list(type, endpoint).startIndex(1).count(1).get().sendRequest();
    }
    catch (Exception ex)
    {
      throw new PreconditionFailedException(ex.getMessage());
    }
    if ( isResponseSuccessful(response) )
    {
      ListResponse<T> listResponse = response.getResource();
      log.debug("Got resource count from remote provider '{}'. Endpoint '{}' counts '{}' resources",
                scimClientConfig.getName(),
                endpoint,
                listResponse.getTotalResults());
      return listResponse.getTotalResults();
    }
    else
    {
      log.info("Getting the resource-count of the remote SCIM provider failed");
      ErrorResponse errorResponse = response.getErrorResponse();
      Function<String, String> errorMessageFunction = detail -> String.format("Remote system answered with status code '%s' and error-message: '%s'",
                                                                              response.getHttpStatus(),
                                                                              detail);
      final ScimException scimException;
      if ( errorResponse == null )
      {
        scimException = new PreconditionFailedException(errorMessageFunction.apply(response.getResponseBody()));
      }
      else
      {
        String errorMessage = errorMessageFunction.apply(errorResponse.getDetail()
                                                                      .orElseGet(response::getResponseBody));
        scimException = new PreconditionFailedException(errorMessage);
      }
      throw scimException;
    }
  }

  /**
   * Gets the number of local resources with a given expectedAssignment. Note that this count should correspond to the
   * remote count if everything is exactly synchronized.
   *
   * @return the number of local resources with the configured expectedAssignment
   */
  public long getLocalResourceCount()
  {
    ResourceHandler<T> resourceHandler = getResourceHandler();
    // A count of 0 requests no resources, so only the total count is used.
    PartialListResponse<T> response = resourceHandler.listResources(1,
                                                                    0,
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    Collections.emptyList(),
                                                                    Collections.emptyList(),
                                                                    context);
    log.debug("Found '{}' {}-resources for synchronization",
              response.getTotalResults(),
              resourceTypeWithCustomMappings.getResourceAssignment());
    return response.getTotalResults();
  }

  /**
   * get the next local resources with an offset and a count at sorted order
   *
   * @param operationTypes the active operation types that decide which attributes are excluded from the search
   * @param startIndex the offset of the resources
   * @param count the maximum count of resources to receive
   * @param sortingAttribute a configured attribute for sorting the resources in the list
   * @return a sorted list of resources
   */
  public List<T> getNextLocalResources(List<SynchroOperationType> operationTypes,
                                       int startIndex,
                                       int count,
                                       SchemaAttribute sortingAttribute)
  {
    ResourceHandler<T> resourceHandler = getResourceHandler();
    // Turns off the total count on the shared context for every later listing.
    // getLocalResourceCount does not turn it back on.
    context.setCountResources(false);
    PartialListResponse<T> response = resourceHandler.listResources(startIndex,
                                                                    count,
                                                                    null,
                                                                    sortingAttribute,
                                                                    null,
                                                                    Collections.emptyList(),
                                                                    getExcludedSearchAttributes(operationTypes),
                                                                    context);
    List<T> localResources = response.getResources();
    // The meta attribute is removed so that it does not take part in comparison or get sent to the
    // remote system.
    localResources.parallelStream().forEach(resource -> {
      resource.remove("meta");
    });
    log.debug("Retrieved '{}' resources from index '{}' to index '{}' from local system",
              localResources.size(),
              startIndex,
              startIndex + localResources.size());
    return new ArrayList<>(localResources);
  }

  /**
   * synchronise the local resources with the remote provider. The
   * {@link ManualPushSynchroStrategy#SEARCH_AND_BULK_STRATEGY} searches for the resources at the remote provider by
   * their identifier-attribute, compares them with the local resources and sends the differences in bulk-requests.
   * Any other strategy creates or updates each resource with single requests.
   *
   * @param nextResources the local resources that should be synchronised with the remote provider
   * @param manualPushSynchroStrategy defines which strategy should be used for the synchronization
   */
  public void synchronizeResources(List<SynchroOperationType> operationTypes,
                                   List<T> nextResources,
                                   ManualPushSynchroStrategy manualPushSynchroStrategy,
                                   SchemaAttribute identifierAttribute,
                                   SchemaAttribute sortAttribute,
                                   RemoteSynchroResource responseResource)
  {
    final Map<PushSynchroResponseType, Map<String, String>> handledResourcesMap;
    if ( ManualPushSynchroStrategy.SEARCH_AND_BULK_STRATEGY.equals(manualPushSynchroStrategy) )
    {
      if (operationTypes.contains(SynchroOperationType.PATCH))
      {
        // The bulk path only builds PUT and POST operations, so PATCH is rejected before any
        // remote request is made.
        throw new BadRequestException("Patch groups-members operation is not supported for search-and-bulk-strategy");
      }
      // The given list may shrink here, because resources without an identifier value are removed
      // from it.
      Triple<List<T>, List<T>, Map<T, String>> resourcesToSynchronizePair = getResourcesToSynchronize(nextResources,
                                                                                                      identifierAttribute,
                                                                                                      sortAttribute,
                                                                                                      operationTypes);
      List<T> resourcesToUpdate = resourcesToSynchronizePair.getLeft();
      List<T> resourcesToCreate = resourcesToSynchronizePair.getMiddle();
      Map<T, String> usersEqualWithRemoteSystem = resourcesToSynchronizePair.getRight();

      if ( log.isDebugEnabled() )
      {
        ResourceType resourceType = resourceTypeWithCustomMappings.getResourceType();
        String resourceName = resourceType.getName();
        log.debug("Found '{}' {}-resources to be updated at remote provider", resourcesToUpdate.size(), resourceName);
        log.debug("Found '{}' {}-resources to be created at remote provider", resourcesToCreate.size(), resourceName);
        log.debug("Found '{}' {}-resources that have no differences with remote provider",
                  usersEqualWithRemoteSystem.size(),
                  resourceName);
      }
      handledResourcesMap = synchronizeToRemoteSystem(operationTypes,
                                                      resourcesToUpdate,
                                                      resourcesToCreate,
                                                      usersEqualWithRemoteSystem,
                                                      identifierAttribute);
    }
    else
    {
      // The single-request path works on the complete list. Resources without an identifier value
      // are reported as ignored inside that method.
      handledResourcesMap = synchronizeToRemoteSystem(operationTypes, nextResources, identifierAttribute);
    }
    // now all operations were processed and all errorMessages are collected in the different categories
    // now we generate the different json fields
    handledResourcesMap.forEach((responseType, resourceMessageList) -> {
      ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
      responseResource.set(toSynchroResourceFieldName(responseType), arrayNode);
      for ( Map.Entry<String, String> usernameMessageEntry : resourceMessageList.entrySet() )
      {
        RemoteSynchroResource.ResponseMessages responseMessage = new RemoteSynchroResource.ResponseMessages();
        responseMessage.setName(usernameMessageEntry.getKey());
        responseMessage.setDetail(usernameMessageEntry.getValue());
        arrayNode.add(responseMessage);
      }
    });
  }

  private Triple<List<T>, List<T>, Map<T, String>> getResourcesToSynchronize(List<T> resources,
                                                                             SchemaAttribute identifierAttribute,
                                                                             SchemaAttribute sortAttribute,
                                                                             List<SynchroOperationType> operationTypes)
  {
    ListBuilder<T> listBuilder = scimRequestBuilder.list(type, endpoint);
    Pair<ListBuilder, Map<T, String>> listBuilderPair = addFilterExpression(listBuilder, resources, identifierAttribute);
    listBuilder = listBuilderPair.getLeft();

    log.info("Retrieving existing users from remote system for comparison");
    StopWatch stopWatch = new StopWatch();
    if ( log.isDebugEnabled() )
    {
      stopWatch.start();
    }
    List<SchemaAttribute> excludedAttributes = getExcludedSearchAttributes(operationTypes);
    // When no attributes are excluded the value is null instead of an empty array, so no
    // excludedAttributes parameter is sent.
    String[] excludedAttributesArray = excludedAttributes != null && !excludedAttributes.isEmpty()
      ? excludedAttributes.stream().map(SchemaAttribute::getScimNodeName).toArray(String[]::new) : null;
    // One POST search with getAll fetches every remote resource matching the OR-filter, paging as
    // needed, sorted by the sort attribute. Comparison needs the full set, because a resource that
    // is not listed is treated as non-existing.
    ServerResponse<ListResponse<T>> response = listBuilder.excludedAttributes(excludedAttributesArray)
                                                          .sortBy(sortAttribute.getName())
                                                          .post()
                                                          .getAll();

    if ( log.isDebugEnabled() )
    {
      log.debug("Remote system returned resources in {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
      stopWatch.stop();
    }
    log.info("Retrieving of resources finished with status: {}", response.getHttpStatus());
    if ( !response.isSuccess() )
    {
      ErrorResponse errorResponse = response.getErrorResponse();
      final String errorMessage;
      if ( errorResponse == null )
      {
        errorMessage = response.getResponseBody();
      }
      else
      {
        errorMessage = errorResponse.toPrettyString();
      }
      log.error("Failed to load existing resources for comparison from remote system. Stopping synchronization:\n{}",
                errorMessage);
      throw new PreconditionFailedException("Failed to load existing resources for comparison: " + errorMessage);
    }

    ListResponse<T> listResponse = response.getResource();
    List<T> listedResources = listResponse.getListedResources();
    ResourceType resourceType = resourceTypeWithCustomMappings.getResourceType();

    if ( log.isDebugEnabled() )
    {
      stopWatch.reset();
      stopWatch.start();
    }
    List<SchemaAttribute> excludedAttributesForComparison = getExcludedComparisonAttributes(operationTypes);
    // Left holds the resources to update, middle those to create, and right maps each ignored
    // resource to its reason. The caller reads the triple in that order.
    Triple<List<T>, List<T>, Map<T, String>> resourceTriple = splitByExistsAndNot(resources,
                                                                                  listedResources,
                                                                                  resourceType,
                                                                                  excludedAttributesForComparison,
                                                                                  identifierAttribute);

    if ( log.isDebugEnabled() )
    {
      log.debug("Splitting resources in categories [create, update, ignore] finished in {}ms",
                stopWatch.getTime(TimeUnit.MILLISECONDS));
      stopWatch.stop();
    }

    // add the resources that were ignored while building the filter expression
    Map<T, String> ignoredResources = resourceTriple.getRight();
    // The resources dropped while building the filter are merged into the ignored map of the
    // triple. They are reported as ignored and never created or updated.
    ignoredResources.putAll(listBuilderPair.getRight());

    return resourceTriple;
  }

  /**
   * creates the strategy that decides whether a resource needs to be created or updated at the remote system
   *
   * @param operationTypes the active operation types
   * @param responseTypeListMap the map that collects the messages of the handled resources
   * @param successfulCreateData stores the data of the successfully created resources
   * @param successfulUpdateData stores the data of the successfully updated resources
   * @param identifierAttribute the attribute that identifies a resource at the remote system
   * @return the create-or-update strategy
   */
  public CreateOrUpdateStrategy getCreateOrUpdateStrategy(List<SynchroOperationType> operationTypes,
                                                          Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap,
                                                          List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulCreateData,
                                                          List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulUpdateData,
                                                          SchemaAttribute identifierAttribute)
  {
    return new CreateOrUpdateStrategy(operationTypes,
                                      responseTypeListMap,
                                      successfulCreateData,
                                      successfulUpdateData,
                                      identifierAttribute);
  }

  /**
   * This class will detect whether the resource already exists or needs to be created or not.
   */
  protected class CreateOrUpdateStrategy
  {

    protected final List<SynchroOperationType> operationTypes;

    protected final Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap;

    protected final List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulCreateData;

    protected final List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulUpdateData;

    protected final SchemaAttribute identifierAttribute;

    /**
     * Searches the remote system for exactly this identifier value and decides the action. With 0
     * hits the resource is created, but only if CREATE is active. With 1 hit it is updated. With
     * more hits the resource is recorded as UPDATE_FAIL. A failed search is recorded as
     * CREATE_FAIL.
     */
    protected Optional<Runnable> createOrUpdateResource(T localResource, String identifierValue)
    {
      // A complex identifier attribute is filtered on its "value" sub-attribute. For example,
      // "emails" becomes "emails.value".
      String attributeName = identifierAttribute.isComplexAttribute() ? String.format("%s.value",
                                                                                      identifierAttribute.getName())
        : identifierAttribute.getName();
      final ServerResponse<ListResponse<T>> getResourceResponse = scimRequestBuilder.list(type, endpoint)
                                                                                    .startIndex(1)
                                                                                    .count(1)
                                                                                    .filter(attributeName,
                                                                                            Comparator.EQ,
                                                                                            identifierValue)
                                                                                    .build()
                                                                                    .get()
                                                                                    .sendRequest();
      if ( getResourceResponse.isSuccess() )
      {
        ListResponse<T> listResponse = getResourceResponse.getResource();
        List<T> listedResources = listResponse.getListedResources();
        if ( listedResources.size() == 0 )
        {
          if ( operationTypes.contains(SynchroOperationType.CREATE) )
          {
            createResource(localResource, identifierValue);
          }
          else
          {
            Map<String, String> ignoredMap = responseTypeListMap.get(PushSynchroResponseType.IGNORED);
            ignoredMap.put(identifierValue,
                           String.format("Did not create missing remote resource for operation type is '%s'",
                                         operationTypes));
          }
          return Optional.empty();
        }
        else if ( listedResources.size() == 1 )
        {
          T remoteResource = listedResources.get(0);
          // The resource is skipped only when neither UPDATE nor PATCH is active and the remote
          // externalId equals the local id, meaning the remote resource is linked to this local
          // one. Otherwise an update is attempted even if UPDATE is inactive.
          if ( !operationTypes.contains(SynchroOperationType.UPDATE)
               && !operationTypes.contains(SynchroOperationType.PATCH)
               && StringUtils.equals(remoteResource.getExternalId().orElse(null), localResource.getId().orElse(null)) )
          {
            Map<String, String> ignoredMap = responseTypeListMap.get(PushSynchroResponseType.IGNORED);
            ignoredMap.put(identifierValue,
                           String.format("operationType is '%s' and resource does already exist", operationTypes));
            // simulate as if resource was updated
            successfulUpdateData.add(Triple.of(identifierAttribute,
                                               Pair.of(localResource.getId().get(), localResource),
                                               remoteResource));
            return Optional.empty();
          }
          return updateResource(remoteResource, localResource, identifierValue);
        }
        else
        {
          log.debug("Could not retrieve remote resource with filter '{} eq \"{}\"'. Remote provider returned '{}',"
                    + "but ony 1 resource must be returned.",
                    attributeName,
                    identifierValue,
                    listedResources.size());
          Map<String, String> updateFailMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_FAIL);
          updateFailMap.put(identifierValue, String.format("Remote system returns too many resources on filter: '%s eq \"%s\"'."
                                                           + " Returned '%s' resources. Expected 1 resources",
                                                           identifierAttribute.getName(),
                                                           identifierValue,
                                                           listedResources.size()));
          return Optional.empty();
        }
      }
      else
      {
        Map<String, String> createFailMap = responseTypeListMap.get(PushSynchroResponseType.CREATE_FAIL);
        addErrorMessageToMap(getResourceResponse, createFailMap, identifierValue);
        return Optional.empty();
      }
    }

    /**
     * The local id is read before it may be cleared, and is sent as externalId. On success the
     * local id and the created remote resource are passed on, so the subclass can link them.
     */
    protected void createResource(T localResource, String identifierValue)
    {
      // Fails with NoSuchElementException if the local resource has no id.
      String localId = localResource.getId().get();
      if ( !scimClientConfig.isSendLocalIdInRequest() )
      {
        localResource.setId(null);
      }
      localResource.setExternalId(localId);
      ServerResponse<T> createResponse = scimRequestBuilder.create(type, endpoint)
                                                           .setResource(localResource)
                                                           .sendRequest();

      final ResourceAssignment resourceAssignment = resourceTypeWithCustomMappings.getResourceAssignment();
      if ( createResponse.isSuccess() )
      {
        Map<String, String> createSuccessMap = responseTypeListMap.get(PushSynchroResponseType.CREATE_SUCCESS);
        createSuccessMap.put(identifierValue, "Successfully created");
        successfulCreateData.add(Triple.of(identifierAttribute,
                                           Pair.of(localId, localResource),
                                           createResponse.getResource()));
      }
      else
      {
        log.debug("Updated of {} '{}' failed: {}",
                  resourceAssignment,
                  identifierValue,
                  createResponse.getResponseBody());
        Map<String, String> createFailMap = responseTypeListMap.get(PushSynchroResponseType.CREATE_FAIL);
        addErrorMessageToMap(createResponse, createFailMap, identifierValue);
      }
    }

    /**
     * Updates the remote resource by its remote id. The body carries the local id as externalId.
     * Its own id is cleared, kept, or replaced by the remote id depending on configuration, and
     * replacement takes priority because it runs second.
     */
    protected Optional<Runnable> updateResource(T remoteResource, T localResource, String identifierValue)
    {
      String remoteResourceId = remoteResource.getId().get();
      String localId = localResource.getId().get();
      if ( !scimClientConfig.isSendLocalIdInRequest() )
      {
        localResource.setId(null);
      }
      // This runs after the clearing step, so when both options apply the body's id ends up as the
      // remote id.
      if ( scimClientConfig.isSendExternalIdAsIdInRequest() )
      {
        localResource.setId(remoteResourceId);
      }
      localResource.setExternalId(localId);
      ServerResponse<T> updateResponse = scimRequestBuilder.update(type, endpoint, remoteResourceId)
                                                           .setResource(localResource)
                                                           .sendRequest();

      final ResourceAssignment resourceAssignment = resourceTypeWithCustomMappings.getResourceAssignment();
      if ( updateResponse.isSuccess() )
      {
        log.debug("Successfully updated {} '{}'", resourceAssignment, identifierValue);
        Map<String, String> updateSuccessMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_SUCCESS);
        T updatedResource = updateResponse.getResource();
        updateSuccessMap.put(identifierValue, "Successfully updated");
        successfulUpdateData.add(Triple.of(identifierAttribute, Pair.of(localId, localResource), updatedResource));
      }
      else
      {
        log.debug("Updated of {} '{}' failed: {}",
                  resourceAssignment,
                  identifierValue,
                  updateResponse.getResponseBody());
        Map<String, String> updateFailMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_FAIL);
        addErrorMessageToMap(updateResponse, updateFailMap, identifierValue);
      }
      return Optional.empty();
    }

    public CreateOrUpdateStrategy(List<SynchroOperationType> operationTypes,
                                  Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap,
                                  List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulCreateData,
                                  List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulUpdateData,
                                  SchemaAttribute identifierAttribute)
    {
      this.operationTypes = operationTypes;
      this.responseTypeListMap = responseTypeListMap;
      this.successfulCreateData = successfulCreateData;
      this.successfulUpdateData = successfulUpdateData;
      this.identifierAttribute = identifierAttribute;
    }
  }

  /**
   * this method searches each resource at the remote system and creates or updates it with single requests
   * 
   * @param nextLocalResources a list of resources that should be created or updated at the remote system
   * @return a map containing the success- and failed-operations
   */
  protected Map<PushSynchroResponseType, Map<String, String>> synchronizeToRemoteSystem(List<SynchroOperationType> operationTypes,
                                                                                        List<T> nextLocalResources,
                                                                                        SchemaAttribute identifierAttribute)
  {
    // All maps must be thread-safe, because worker threads in the pool write to them concurrently.
    // Map.of gives a fixed set of five keys, so get never returns null for any response type.
    final Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap = Map.of(PushSynchroResponseType.CREATE_SUCCESS,
                                                                                         Collections.synchronizedMap(Collections.synchronizedMap(new HashMap<>())),
                                                                                         PushSynchroResponseType.CREATE_FAIL,
                                                                                         Collections.synchronizedMap(Collections.synchronizedMap(new HashMap<>())),
                                                                                         PushSynchroResponseType.UPDATE_SUCCESS,
                                                                                         Collections.synchronizedMap(Collections.synchronizedMap(new HashMap<>())),
                                                                                         PushSynchroResponseType.UPDATE_FAIL,
                                                                                         Collections.synchronizedMap(Collections.synchronizedMap(new HashMap<>())),
                                                                                         PushSynchroResponseType.IGNORED,
                                                                                         Collections.synchronizedMap(Collections.synchronizedMap(new HashMap<>())));
    try
    {
      // we need a thread-safe variant to store the newly remotely-created-resources thread safe
      final List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulCreateData = Collections.synchronizedList(new ArrayList<>());
      // we need a thread-safe variant to store the newly remotely-updated-resources thread safe
      final List<Triple<SchemaAttribute, Pair<String, T>, T>> successfulUpdateData = Collections.synchronizedList(new ArrayList<>());
      var createOrUpdateStrategy = getCreateOrUpdateStrategy(operationTypes,
                                                             responseTypeListMap,
                                                             successfulCreateData,
                                                             successfulUpdateData,
                                                             identifierAttribute);
      final List<Runnable> afterRequestOps = Collections.synchronizedList(new ArrayList<>());
      // process the resources in parallel within the ForkJoinPool
      getForkjoinPool().submit(() -> nextLocalResources.parallelStream().forEach(resource -> {
        // A resource without an identifier value cannot be searched remotely, so it goes to
        // IGNORED keyed by its local id. That key may be null if the resource has no id.
        final String identifierValue = getResourceValue(resource, identifierAttribute).orElse(null);
        if ( identifierValue != null )
        {
          // collect operations that need to be executed after all requests were sent
          Optional<Runnable> optionalRunnable = createOrUpdateStrategy.createOrUpdateResource(resource, identifierValue);
          // Any follow-up work is collected here and only run after every request has finished.
          // The current strategy methods always return empty.
          optionalRunnable.ifPresent(afterRequestOps::add);
        }
        else
        {
          Map<String, String> ignoredMap = responseTypeListMap.get(PushSynchroResponseType.IGNORED);
          ignoredMap.put(resource.getId().orElse(null),
                         String.format("Resource is missing identifier-attribute '%s'",
                                       identifierAttribute.getName()));
        }
      })).get();

      // The collected operations run on the calling thread once the pool has finished.
      afterRequestOps.forEach(Runnable::run);

      // handle the successfully created resources
      for ( var resultDatum : successfulCreateData )
      {
        handleSingleSuccessfulCreateOperation(resultDatum.getLeft(), resultDatum.getMiddle(), resultDatum.getRight());
      }

      // handle the successfully updated resources
      for ( var resultDatum : successfulUpdateData )
      {
        handleSingleSuccessfulUpdateOperation(resultDatum.getLeft(), resultDatum.getMiddle(), resultDatum.getRight());
      }

      return responseTypeListMap;
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * gets the {@link ForkJoinPool} with the correct number of available parallel threads
   */
  protected ForkJoinPool getForkjoinPool()
  {
    if ( maxParallelRequests == null || maxParallelRequests == 0 )
    {
      // use default common ForkJoinPool
      return ForkJoinPool.commonPool();
    }
    // A new pool is built on every call and is not shut down here.
    return new ForkJoinPool(Math.max(1, maxParallelRequests));
  }

  /**
   * synchronize the resources to the remote system
   *
   * @param existingButUnequalResources the resources that exist at the remote system but that are not equal with their
   *          local counterpart
   * @param notExistingResources the resources that does NOT exist at the remote system and thus need to be created
   * @param ignoredResource a map of resources that need no update or modification. The key is the resource and the
   *          value is the reason why this resource was ignored
   */
  protected Map<PushSynchroResponseType, Map<String, String>> synchronizeToRemoteSystem(List<SynchroOperationType> operationTypes,
                                                                                        List<T> existingButUnequalResources,
                                                                                        List<T> notExistingResources,
                                                                                        Map<T, String> ignoredResource,
                                                                                        SchemaAttribute identifierAttribute)
  {
    final Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap = Map.of(PushSynchroResponseType.CREATE_SUCCESS,
                                                                                         Collections.synchronizedMap(new HashMap<>()),
                                                                                         PushSynchroResponseType.CREATE_FAIL,
                                                                                         Collections.synchronizedMap(new HashMap<>()),
                                                                                         PushSynchroResponseType.UPDATE_SUCCESS,
                                                                                         Collections.synchronizedMap(new HashMap<>()),
                                                                                         PushSynchroResponseType.UPDATE_FAIL,
                                                                                         Collections.synchronizedMap(new HashMap<>()),
                                                                                         PushSynchroResponseType.IGNORED,
                                                                                         Collections.synchronizedMap(new HashMap<>()));

    final BulkBuilder bulkBuilder = createBulkBuilder();
    // add update operations if 'update' is the operation type
    final Map<String, Pair<String, T>> resourcesToUpdate;
    if ( operationTypes.contains(SynchroOperationType.UPDATE) )
    {
      resourcesToUpdate = addResourceUpdateOperations(existingButUnequalResources, bulkBuilder);
    }
    else
    {
      resourcesToUpdate = new HashMap<>();
      existingButUnequalResources.forEach(resource -> {
        // Falls back to the local id as key when the identifier value is missing. It fails if the
        // id is absent too.
        String identiferValue = getResourceValue(resource, identifierAttribute).orElseGet(() -> resource.getId().get());
        responseTypeListMap.get(PushSynchroResponseType.IGNORED)
                           .put(identiferValue, "Update-operations not active");
      });
    }
    // add create operations if 'create' is the operation type
    final Map<String, Pair<String, T>> resourcesToCreate;
    if ( operationTypes.contains(SynchroOperationType.CREATE) )
    {
      // Create bulkIds continue the counter after the updates. With 2 updates the creates are
      // numbered create-3, create-4, and so on.
      resourcesToCreate = addResourceCreateOperations(notExistingResources, bulkBuilder, resourcesToUpdate.size());
    }
    else
    {
      resourcesToCreate = new HashMap<>();
      notExistingResources.forEach(resource -> {
        String identiferValue = getResourceValue(resource, identifierAttribute).orElseGet(() -> resource.getId().get());
        responseTypeListMap.get(PushSynchroResponseType.IGNORED)
                           .put(identiferValue, "Create-operations not active");
      });
    }

    // The bulk may exceed the remote server's maximum operation count, so the client is allowed to
    // split it into several requests. This setting changes the shared client config for every
    // later request.
    scimRequestBuilder.getScimClientConfig().setEnableAutomaticBulkRequestSplitting(true);

    // add ignored resources to response-message-map
    if ( !ignoredResource.isEmpty() )
    {
      log.debug("'{}' resources of type '{}' were neither created nor updated because they are identical with the "
                + "remote system", ignoredResource.size(), resourceTypeWithCustomMappings.getResourceAssignment());
      // Collectors.toMap throws if two ignored resources map to the same key, for example two
      // resources with the same identifier value.
      Map<String, String> ignoredMessageMap = ignoredResource.entrySet()
                                                             .stream()
                                                             .collect(Collectors.toMap(o -> getResourceValue(o.getKey(),
                                                                                                             identifierAttribute).orElse(o.getKey()
                                                                                                                                          .getId()
                                                                                                                                          .orElse(null)),
                                                                                       Map.Entry::getValue));
      responseTypeListMap.get(PushSynchroResponseType.IGNORED).putAll(ignoredMessageMap);
      handleIgnoredOperations(ignoredResource.keySet());
    }

    if ( bulkBuilder.getBulkRequestOperationList().isEmpty() )
    {
      log.info("No applicable operations, no update-request is sent to remote system");
      return responseTypeListMap;
    }

    executeSynchronizationRequest(bulkBuilder, responseTypeListMap, resourcesToCreate, resourcesToUpdate);

    return responseTypeListMap;
  }

  /**
   * add all update-operations for modified resources at remote system
   *
   * @param existingButUnequalResources the user resource that differ from local counterpart
   * @param bulkBuilder the builder for bulk operations
   * @return a map with the bulkId as key and the local id and the resource-object as value
   */
  protected Map<String, Pair<String, T>> addResourceUpdateOperations(List<T> existingButUnequalResources,
                                                                     BulkBuilder bulkBuilder)
  {
    final Map<String, Pair<String, T>> resourcesToUpdate = new HashMap<>();
    int bulkIdCounter = 0;
    for ( T existingButUnequalResource : existingButUnequalResources )
    {
      // Resources in this list came from matching remote results and are expected to carry the
      // remote id as externalId, which is used as the target of the PUT.
      final String externalId = existingButUnequalResource.getExternalId()
                                                          .orElseThrow(() -> new IllegalStateException("unreachable statement"));
      bulkIdCounter += 1;
      // bulkIds count up from 1 for each call, for example update-1, update-2. The create
      // operations continue from the size of this map so the ids stay distinct.
      final String bulkId = "update-" + bulkIdCounter;
      // The original local id is stored before it is changed below, so the response handlers can
      // link the bulkId back to the local resource.
      resourcesToUpdate.put(bulkId, Pair.of(existingButUnequalResource.getId().get(), existingButUnequalResource));
      String localId = existingButUnequalResource.getId().orElse(null);
      if ( !scimClientConfig.isSendLocalIdInRequest() )
      {
        existingButUnequalResource.setId(null);
      }
      if ( scimClientConfig.isSendExternalIdAsIdInRequest() )
      {
        existingButUnequalResource.setId(externalId);
      }
      // The local id is always sent as externalId, whatever happens to the id field above.
      existingButUnequalResource.setExternalId(localId);

      bulkBuilder.bulkRequestOperation(endpoint, externalId)
                 .method(HttpMethod.PUT)
                 .bulkId(bulkId)
                 .data(existingButUnequalResource)
                 .next();
    }
    return resourcesToUpdate;
  }

  /**
   * add all create-operations for resources that do not exist at remote system
   *
   * @param notExistingResources the resources that do not exist and that need to be created at remote system
   * @param bulkBuilder the builder for bulk operations
   * @param currentIndex the counter value from which the bulkIds of the create-operations continue
   * @return a map with the bulkId as key and the local id and the resource-object as value
   */
  protected Map<String, Pair<String, T>> addResourceCreateOperations(List<T> notExistingResources,
                                                                     BulkBuilder bulkBuilder,
                                                                     int currentIndex)
  {
    int bulkIdCounter = currentIndex;
    final Map<String, Pair<String, T>> resourcesToCreate = new HashMap<>();
    for ( T notExistingResource : notExistingResources )
    {
      bulkIdCounter += 1;
      final String bulkId = "create-" + bulkIdCounter;
      resourcesToCreate.put(bulkId, Pair.of(notExistingResource.getId().get(), notExistingResource));
      String localId = notExistingResource.getId().orElse(null);
      if ( !scimClientConfig.isSendLocalIdInRequest() )
      {
        notExistingResource.setId(null);
      }
      notExistingResource.setExternalId(localId);
      bulkBuilder.bulkRequestOperation(endpoint)
                 .method(HttpMethod.POST)
                 .bulkId(bulkId)
                 .data(notExistingResource)
                 .next();
    }
    return resourcesToCreate;
  }

  /**
   * executes a bulk request to the remote system to synchronize the differences found on local system with remote
   * system
   *
   * @param bulkBuilder the bulk-request-object
   * @param responseTypeListMap the terminal response that will be returned to the administrator to show any problems
   * @param resourcesToCreate the resources that we tried to create
   * @param resourcesToUpdate the resources that we tried to update
   */
  private void executeSynchronizationRequest(BulkBuilder bulkBuilder,
                                             Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap,
                                             Map<String, Pair<String, T>> resourcesToCreate,
                                             Map<String, Pair<String, T>> resourcesToUpdate)
  {
    final StopWatch stopWatch = new StopWatch();
    if ( log.isDebugEnabled() )
    {
      stopWatch.start();
    }

    log.debug("Sending {} bulk-operations to remote system", bulkBuilder.getBulkRequestOperationList().size());
    // send the bulk request
    boolean useMultithreading = true;
    // The bulk operations may be sent as several parallel requests, which matches the automatic
    // splitting enabled earlier.
    ServerResponse<BulkResponse> serverResponse = bulkBuilder.sendRequest(useMultithreading);

    if ( log.isDebugEnabled() )
    {
      log.debug("Synchronizing of resources finished in {}ms", stopWatch.getTime(TimeUnit.MILLISECONDS));
      stopWatch.stop();
    }
    // handle the bulks-response
    handleBulkResponse(responseTypeListMap, resourcesToCreate, resourcesToUpdate, serverResponse);

  }

  /**
   * handles the servers bulk response and filters successful and failed operations
   *
   * @param responseTypeListMap the terminal response that will be returned to the administrator to show any problems
   * @param resourcesToCreate the resources that we tried to create
   * @param resourcesToUpdate the resources that we tried to update
   * @param serverResponse the servers response
   */
  private void handleBulkResponse(Map<PushSynchroResponseType, Map<String, String>> responseTypeListMap,
                                  Map<String, Pair<String, T>> resourcesToCreate,
                                  Map<String, Pair<String, T>> resourcesToUpdate,
                                  ServerResponse<BulkResponse> serverResponse)
  {
    if ( isResponseSuccessful(serverResponse) )
    {
      BulkResponse bulkResponse = serverResponse.getResource();
      // Operations are grouped by success. A group is null when no operation falls into it, so the
      // handlers must accept a null list.
      Map<Boolean, List<BulkResponseOperation>> createResponseMap = bulkResponse.getByBulkIds(resourcesToCreate.keySet())
                                                                                .collect(Collectors.groupingBy(op -> HttpStatus.isResponseSuccessful(op.getMethod(),
                                                                                                                                                     op.getStatus())));
      Map<String, String> createdResources = handleSuccessfulCreateOperations(createResponseMap.get(true),
                                                                              resourcesToCreate);
      if ( !resourcesToCreate.keySet().isEmpty() && !createdResources.isEmpty() )
      {
        log.debug("'{}' create-requests for resources of type '{}' were successful",
                  createdResources.size(),
                  resourceTypeWithCustomMappings.getResourceAssignment());
      }
      responseTypeListMap.get(PushSynchroResponseType.CREATE_SUCCESS).putAll(createdResources);

      Map<String, String> notCreatedResources = handleFailedCreateOperations(createResponseMap.get(false),
                                                                             resourcesToCreate);
      if ( !resourcesToCreate.keySet().isEmpty() && !notCreatedResources.isEmpty() )
      {
        log.debug("'{}' create-requests for resources of type '{}' have failed",
                  notCreatedResources.size(),
                  resourceTypeWithCustomMappings.getResourceAssignment());
      }
      responseTypeListMap.get(PushSynchroResponseType.CREATE_FAIL).putAll(notCreatedResources);

      Map<Boolean, List<BulkResponseOperation>> updateResponseMap = bulkResponse.getByBulkIds(resourcesToUpdate.keySet())
                                                                                .collect(Collectors.groupingBy(op -> HttpStatus.isResponseSuccessful(op.getMethod(),
                                                                                                                                                     op.getStatus())));
      Map<String, String> updatedResources = handleSuccessfulUpdateOperations(updateResponseMap.get(true),
                                                                              resourcesToUpdate);
      if ( !resourcesToUpdate.keySet().isEmpty() && !updatedResources.isEmpty() )
      {
        log.debug("'{}' update-requests for resources of type '{}' were successful",
                  updatedResources.size(),
                  resourceTypeWithCustomMappings.getResourceAssignment());
      }
      responseTypeListMap.get(PushSynchroResponseType.UPDATE_SUCCESS).putAll(updatedResources);

      Map<String, String> notUpdatedResources = handleFailedUpdateOperations(updateResponseMap.get(false),
                                                                             resourcesToUpdate);
      if ( !resourcesToUpdate.keySet().isEmpty() && !notUpdatedResources.isEmpty() )
      {
        log.debug("'{}' update-requests for resources of type '{}' have failed",
                  notUpdatedResources.size(),
                  resourceTypeWithCustomMappings.getResourceAssignment());
      }
      responseTypeListMap.get(PushSynchroResponseType.UPDATE_FAIL).putAll(notUpdatedResources);
    }
    else
    {
      log.error("Synchronization of some '{}'-resources has failed",
                resourceTypeWithCustomMappings.getResourceAssignment());
      Map<String, String> createFailMap = responseTypeListMap.get(PushSynchroResponseType.CREATE_FAIL);
      resourcesToCreate.values()
                       .forEach(pair -> addErrorMessageToMap(serverResponse, createFailMap, pair.getLeft()));
      Map<String, String> updateFailMap = responseTypeListMap.get(PushSynchroResponseType.UPDATE_FAIL);
      resourcesToUpdate.values()
                       .forEach(pair -> addErrorMessageToMap(serverResponse, updateFailMap, pair.getLeft()));
    }
  }

  /**
   * creates the bulk-builder
   *
   * @return the bulk-builder
   */
  protected BulkBuilder createBulkBuilder()
  {
    return scimRequestBuilder.bulk();
  }

  /**
   * checks for errors in server response and logs the error message
   *
   * @param response the servers response
   * @return true if the response was successful
   */
  private boolean isResponseSuccessful(ServerResponse response)
  {
    // Logs the error body or the formatted ErrorResponse and returns false, so callers only decide
    // how to proceed.
    if ( response.isSuccess() )
    {
      return true;
    }
    else
    {
      ErrorResponse errorResponse = response.getErrorResponse();
      final String errorMessage;
      if ( errorResponse == null )
      {
        errorMessage = response.getResponseBody();
      }
      else
      {
        errorMessage = errorResponse.toPrettyString();
      }
      log.error("Request to remote system has failed:\n{}", errorMessage);
      return false;
    }
  }

  /**
   * appends a filter expression to the listBuilder that will only allow resources with the values of the given
   * identifier-attribute to be returned from the remote system
   *
   * @param listBuilder the list-builder object
   * @param resources local resources that should be searched for
   * @return a Pair of the list-builder and a list of ignored resources
   */
  private Pair<ListBuilder, Map<T, String>> addFilterExpression(ListBuilder<T> listBuilder,
                                                                List<T> resources,
                                                                SchemaAttribute identifierAttribute)
  {
    if ( resources.isEmpty() )
    {
      log.warn("Called the synchronization process without any resources");
      return Pair.of(listBuilder, Collections.emptyMap());
    }
    String attributeName = identifierAttribute.isComplexAttribute() ? String.format("%s.value",
                                                                                    identifierAttribute.getName())
      : identifierAttribute.getName();
    Map<T, String> ignoredResources = new HashMap<>();
    final ListBuilder.FilterBuilder filterbuilder = listBuilder.filter();
    // Iterating from the last index down to 0 is needed because of the in-place removal below; a
    // forward loop would skip the element that shifts into a removed slot.
    for ( int i = resources.size() - 1 ; i >= 0 ; i-- )
    {
      T resource = resources.get(i);
      Optional<String> value = getResourceValue(resource, identifierAttribute);
      if ( value.isEmpty() )
      {
        log.warn("Cannot synchronize resource with id '{}' of type '{}' for missing "
                 + "identifierAttribute '{}'",
                 resource.getId().orElse(null),
                 identifierAttribute.getSchema().getName().orElse(null),
                 identifierAttribute.getName());
        ignoredResources.put(resource,
                             String.format("Missing identifierAttribute '%s'", identifierAttribute.getName()));
        // The list passed in is modified in place: resources without an identifier value are
        // removed here, so the caller's list afterwards holds only resources that can be matched
        // remotely. Walking backwards keeps the remaining indices valid while removing.
        resources.remove(i);
      }
      else
      {
        // Every resource with an identifier value adds one OR-term, so one remote search covers
        // the whole batch. With 3 resources the filter becomes three "eq" terms joined by "or".
        filterbuilder.or(attributeName, Comparator.EQ, value.get());
      }
    }
    return Pair.of(filterbuilder.build(), ignoredResources);
  }

  /**
   * converts the response-type to the field-name that can later be parsed by the ui
   *
   * @param responseType the type of this response
   * @return the field-name
   */
  private String toSynchroResourceFieldName(PushSynchroResponseType responseType)
  {
    return switch ( responseType )
    {
      case CREATE_SUCCESS -> "successCreateResponses";
      case CREATE_FAIL -> "failedCreateResponses";
      case UPDATE_SUCCESS -> "successfulUpdateResponses";
      case UPDATE_FAIL -> "failedUpdateResponses";
      case IGNORED -> "ignoredResources";
    };
  }

  /**
   * retrieves all read-only attributes except the id attribute from the resource-type object
   *
   * @return the read-only-attributes of the resource-type except the id-attribute
   */
  protected List<SchemaAttribute> getReadOnlyAttributesWithoutId()
  {
    ResourceType resourceType = resourceTypeWithCustomMappings.getResourceType();
    // Returns every read-only attribute except "id", so the id is kept while the other
    // server-managed attributes can be excluded.
    return resourceType.getReadOnlyAttributeRegister()
                       .stream()
                       .filter(attribute -> !"id".equals(attribute.getName()))
                       .toList();
  }

  public ResourceTypeWithCustomMappings getResourceTypeWithCustomMappings()
  {
    return this.resourceTypeWithCustomMappings;
  }
}
