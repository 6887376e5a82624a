package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.custom.constants.ManualPushSynchroStrategy;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.SynchroOperationType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

/**
 * A SCIM resource that carries the settings of a manual push synchronization to a remote SCIM
 * service provider and, in the same object, the per-resource results that come back; every value
 * lives in the underlying JSON node, so the getters see whatever was last set or parsed.
 */
public class RemoteSynchroResource extends ResourceNode
{

  /**
   * The no-arg constructor is needed for deserialization and sets the schema, so a parsed or empty
   * instance already declares the RemoteSynchroResource schema.
   */
  public RemoteSynchroResource()
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  @Builder
  public RemoteSynchroResource(String id,
                               Meta meta,
                               ManualPushSynchroStrategy synchroStrategy,
                               ResourceCounts resourceCounts,
                               Integer startIndex,
                               Integer count,
                               String identifierAttribute,
                               ResourceAssignment resourceType,
                               Integer maxParallelRequests,
                               List<SynchroOperationType> operationTypes,
                               List<ResponseMessages> successCreateResponses,
                               List<ResponseMessages> failedCreateResponses,
                               List<ResponseMessages> successfulResponses,
                               List<ResponseMessages> failedUpdateResponses,
                               List<ResponseMessages> ignoredResources)
  {
    // The schema is set first so the resource is identified even when every other builder argument
    // is null.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setMeta(meta);
    setSynchroStrategy(synchroStrategy);
    setResourceCounts(resourceCounts);
    setStartIndex(startIndex);
    setCount(count);
    setIdentifierAttribute(identifierAttribute);
    setResourceType(resourceType);
    setMaxParallelRequests(maxParallelRequests);
    setOperationTypes(operationTypes);
    setSuccessCreateResponses(successCreateResponses);
    setFailedCreateResponses(failedCreateResponses);
    // The builder parameter is named successfulResponses but it fills the successful update list,
    // not the create list.
    setSuccessUpdateResponses(successfulResponses);
    setFailedUpdateResponses(failedUpdateResponses);
    setIgnoredResources(ignoredResources);
  }

  /**
   * the synchronization strategy that should be used for synchronization
   */
  public ManualPushSynchroStrategy getSynchroStrategy()
  {
    // When the attribute is absent the default is SEARCH_AND_BULK_STRATEGY; a stored name that
    // matches no enum constant makes valueOf throw IllegalArgumentException.
    return getStringAttribute(FieldNames.SYNCHROSTRATEGY).map(ManualPushSynchroStrategy::valueOf)
                                                         .orElse(ManualPushSynchroStrategy.SEARCH_AND_BULK_STRATEGY);
  }

  /**
   * the synchronization strategy that should be used for synchronization
   */
  public void setSynchroStrategy(ManualPushSynchroStrategy synchroStrategy)
  {
    // The enum is stored by its name so it round-trips through JSON; null removes the attribute
    // and the getter falls back to its default.
    setAttribute(FieldNames.SYNCHROSTRATEGY, Optional.ofNullable(synchroStrategy).map(Enum::name).orElse(null));
  }

  /**
   * an object that will help to count the local resources or the remote resources only
   */
  public Optional<ResourceCounts> getResourceCounts()
  {
    return getObjectAttribute(FieldNames.RESOURCECOUNTS, ResourceCounts.class);
  }

  /**
   * an object that will help to count the local resources or the remote resources only
   */
  public void setResourceCounts(ResourceCounts resourceCounts)
  {
    setAttribute(FieldNames.RESOURCECOUNTS, resourceCounts);
  }

  /**
   * the first resource of the set of the local resources that should get handled (a 1-based index)
   */
  public Integer getStartIndex()
  {
    // Defaults to 1 because the index is 1-based, so an absent value means start with the first
    // local resource.
    return getIntegerAttribute(FieldNames.STARTINDEX).orElse(1);
  }

  /**
   * the first resource of the set of the local resources that should get handled (a 1-based index)
   */
  public void setStartIndex(Integer startIndex)
  {
    setAttribute(FieldNames.STARTINDEX, startIndex);
  }

  /**
   * the number of local resources that are supposed to be exported/pushed to the remote SCIM service provider
   */
  public Optional<Integer> getCount()
  {
    // Stays empty when unset, so callers must decide themselves how many resources to handle.
    return getIntegerAttribute(FieldNames.COUNT);
  }

  /**
   * the number of local resources that are supposed to be exported/pushed to the remote SCIM service provider
   */
  public void setCount(Integer count)
  {
    setAttribute(FieldNames.COUNT, count);
  }

  /**
   * the attribute that should be used to identify a resource in the remote service provider
   */
  public Optional<String> getIdentifierAttribute()
  {
    return getStringAttribute(FieldNames.IDENTIFIERATTRIBUTE);
  }

  /**
   * the attribute that should be used to identify a resource in the remote service provider
   */
  public void setIdentifierAttribute(String identifierAttribute)
  {
    setAttribute(FieldNames.IDENTIFIERATTRIBUTE, identifierAttribute);
  }

  /**
   * the resource type that should get exported
   */
  public ResourceAssignment getResourceType()
  {
    // This attribute is mandatory: calling the getter when it is unset throws
    // NoSuchElementException from Optional.get, and an unknown name throws
    // IllegalArgumentException.
    return getStringAttribute(FieldNames.RESOURCETYPE).map(ResourceAssignment::valueOf).get();
  }

  /**
   * the resource type that should get exported
   */
  public void setResourceType(ResourceAssignment resourceType)
  {
    setAttribute(FieldNames.RESOURCETYPE, Optional.ofNullable(resourceType).map(Enum::name).orElse(null));
  }

  /**
   * the maximum number of parallel requests
   */
  public Integer getMaxParallelRequests()
  {
    // Returns null rather than a default when unset, so callers must check it before unboxing.
    return getIntegerAttribute(FieldNames.MAXPARALLELREQUESTS).orElse(null);
  }

  /**
   * the maximum number of parallel requests
   */
  public void setMaxParallelRequests(Integer maxParallelRequests)
  {
    setAttribute(FieldNames.MAXPARALLELREQUESTS, maxParallelRequests);
  }

  /**
   * the operations that are included in the synchronization process
   */
  public List<SynchroOperationType> getOperationTypes()
  {
    // Each stored string must equal a SynchroOperationType constant name or valueOf throws; the
    // returned list is unmodifiable.
    return getSimpleArrayAttribute(FieldNames.OPERATIONTYPES).stream().map(SynchroOperationType::valueOf).toList();
  }

  /**
   * the operations that are included in the synchronization process
   */
  public void setOperationTypes(List<SynchroOperationType> operationTypes)
  {
    // A null list clears the attribute instead of being streamed, which would throw a
    // NullPointerException.
    if ( operationTypes == null )
    {
      setAttributeList(FieldNames.OPERATIONTYPES, null);
    }
    else
    {
      // The enums are stored by name, which is the form the getter expects for valueOf.
      setAttributeList(FieldNames.OPERATIONTYPES, operationTypes.stream().map(Enum::name).toList());
    }
  }

  /**
   * the resources that have been successfully exported by the remote SCIM service provider
   */
  public List<ResponseMessages> getSuccessCreateResponses()
  {
    return getArrayAttribute(FieldNames.SUCCESSCREATERESPONSES, ResponseMessages.class);
  }

  /**
   * the resources that have been successfully exported by the remote SCIM service provider
   */
  public void setSuccessCreateResponses(List<ResponseMessages> successCreateResponses)
  {
    setAttribute(FieldNames.SUCCESSCREATERESPONSES, successCreateResponses);
  }

  /**
   * the resources that have caused an error during their export to the remote SCIM service provider
   */
  public List<ResponseMessages> getFailedCreateResponses()
  {
    return getArrayAttribute(FieldNames.FAILEDCREATERESPONSES, ResponseMessages.class);
  }

  /**
   * the resources that have caused an error during their export to the remote SCIM service provider
   */
  public void setFailedCreateResponses(List<ResponseMessages> failedCreateResponses)
  {
    setAttribute(FieldNames.FAILEDCREATERESPONSES, failedCreateResponses);
  }

  /**
   * the resources that have been successfully updated in the remote SCIM service provider
   */
  public List<ResponseMessages> getSuccessUpdateResponses()
  {
    return getArrayAttribute(FieldNames.SUCCESSFULUPDATERESPONSES, ResponseMessages.class);
  }

  /**
   * the resources that have been successfully updated in the remote SCIM service provider
   */
  public void setSuccessUpdateResponses(List<ResponseMessages> successfulResponses)
  {
    setAttribute(FieldNames.SUCCESSFULUPDATERESPONSES, successfulResponses);
  }

  /**
   * the resources that HAVE NOT BEEN SUCCESSFULLY updated in the remote SCIM service provider
   */
  public List<ResponseMessages> getFailedUpdateResponses()
  {
    return getArrayAttribute(FieldNames.FAILEDUPDATERESPONSES, ResponseMessages.class);
  }

  /**
   * the resources that HAVE NOT BEEN SUCCESSFULLY updated in the remote SCIM service provider
   */
  public void setFailedUpdateResponses(List<ResponseMessages> failedUpdateResponses)
  {
    setAttribute(FieldNames.FAILEDUPDATERESPONSES, failedUpdateResponses);
  }

  /**
   * the resources that have been ignored because they did not yet contain the main identifier attribute
   */
  public List<ResponseMessages> getIgnoredResources()
  {
    return getArrayAttribute(FieldNames.IGNOREDRESOURCES, ResponseMessages.class);
  }

  /**
   * the resources that have been ignored because they did not yet contain the main identifier attribute
   */
  public void setIgnoredResources(List<ResponseMessages> failedUpdateResponses)
  {
    // The parameter is named failedUpdateResponses but it fills the ignored resources list.
    setAttribute(FieldNames.IGNOREDRESOURCES, failedUpdateResponses);
  }

  /**
   * an object that contains the number of local and remote resources
   */
  public static class ResourceCounts extends ScimObjectNode
  {

    /**
     * an object that will help to count the local resources or the remote resources only
     */
    public ResourceCounts()
    {
    }

    /**
     * an object that will help to count the local resources or the remote resources only
     */
    @Builder
    public ResourceCounts(Boolean getCountsOnly, Long localResourceCount, Long remoteResourceCount)
    {
      // Each setter accepts null, so a builder call may leave out any of the three values.
      setGetCountsOnly(getCountsOnly);
      setLocalResourceCount(localResourceCount);
      setRemoteResourceCount(remoteResourceCount);
    }

    /**
     * @return this flag will tell the SCIM service provider, that it should only return the number of resources within
     *         the given filter and should not process any synchronization related request. This will be used to display
     *         the number of local user resources to synchronize on the ui
     */
    public boolean isGetCountsOnly()
    {
      // An absent flag counts as false, so a normal synchronization runs unless the flag is set
      // explicitly.
      return getBooleanAttribute(FieldNames.GETCOUNTSONLY).orElse(false);
    }

    /**
     * @param getCountsOnly this flag will tell the SCIM service provider, that it should only return the number of
     *          resources within the given filter and should not process any synchronization related request. This will
     *          be used to display the number of local user resources to synchronize on the ui
     */
    public void setGetCountsOnly(Boolean getCountsOnly)
    {
      setAttribute(FieldNames.GETCOUNTSONLY, getCountsOnly);
    }

    /**
     * @return the number of resources in this keycloak service provider
     */
    public Optional<Long> getLocalResourceCount()
    {
      return getLongAttribute(FieldNames.LOCALRESOURCECOUNT);
    }

    /**
     * @param localResourceCount the number of resources in this keycloak service provider
     */
    public void setLocalResourceCount(Long localResourceCount)
    {
      setAttribute(FieldNames.LOCALRESOURCECOUNT, localResourceCount);
    }

    /**
     * @return the number of resources in the remote SCIM service Provider
     */
    public Optional<Long> getRemoteResourceCount()
    {
      return getLongAttribute(FieldNames.REMOTERESOURCECOUNT);
    }

    /**
     * @param remoteResourceCount the number of resources in the remote SCIM service Provider
     */
    public void setRemoteResourceCount(Long remoteResourceCount)
    {
      setAttribute(FieldNames.REMOTERESOURCECOUNT, remoteResourceCount);
    }
  }

  /**
   * a simple object that contains a resource name and a detail message
   */
  public static class ResponseMessages extends ScimObjectNode
  {

    /**
     * a simple object that contains a resource name and a detail message
     */
    public ResponseMessages()
    {
    }

    /**
     * a simple object that contains a resource name and a detail message
     */
    @Builder
    public ResponseMessages(String name, String detail)
    {
      setName(name);
      setDetail(detail);
    }

    /**
     * @return the id of the resource
     */
    public String getName()
    {
      // Name is required: the getter throws NoSuchElementException when it was never set.
      return getStringAttribute(FieldNames.NAME).get();
    }

    /**
     * @param name the id of the resource
     */
    public void setName(String name)
    {
      setAttribute(FieldNames.NAME, name);
    }

    /**
     * @return the message or detail of this resource state
     */
    public Optional<String> getDetail()
    {
      return getStringAttribute(FieldNames.DETAIL);
    }

    /**
     * @param detail the message or detail of this resource state
     */
    public void setDetail(String detail)
    {
      setAttribute(FieldNames.DETAIL, detail);
    }
  }

  /**
   * JSON attribute names and the schema URN; renaming any of them changes the wire format.
   */
  public static class FieldNames
  {

    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:RemoteSynchroResource";

    /**
     * the synchronization strategy that should be used for synchronization
     */
    public static final String SYNCHROSTRATEGY = "synchroStrategy";

    /**
     * an object that will help to count the local resources or the remote resources only
     */
    public static final String RESOURCECOUNTS = "resourceCounts";

    /**
     * this flag will tell the SCIM service provider, that it should only return the number of resources within the
     * given filter and should not process any synchronization related request. This will be used to display the number
     * of local user resources to synchronize on the ui
     */
    public static final String GETCOUNTSONLY = "getCountsOnly";

    /**
     * the number of resources in this keycloak service provider
     */
    public static final String LOCALRESOURCECOUNT = "localResourceCount";

    /**
     * the number of resources in the remote SCIM service Provider
     */
    public static final String REMOTERESOURCECOUNT = "remoteResourceCount";

    /**
     * the first resource of the set of the local resources that should get handled (a 1-based index)
     */
    public static final String STARTINDEX = "startIndex";

    /**
     * the number of local resources that are supposed to be exported/pushed to the remote SCIM service provider
     */
    public static final String COUNT = "count";

    /**
     * the attribute that should be used to identify a resource in the remote service provider
     */
    public static final String IDENTIFIERATTRIBUTE = "identifierAttribute";

    /**
     * the resource type that should get exported
     */
    public static final String RESOURCETYPE = "resourceType";

    /**
     * the maximum number of parallel requests
     */
    public static final String MAXPARALLELREQUESTS = "maxParallelRequests";

    /**
     * the operations that are included in the synchronization process
     */
    public static final String OPERATIONTYPES = "operationTypes";

    /**
     * the resources that have been successfully exported by the remote SCIM service provider
     */
    public static final String SUCCESSCREATERESPONSES = "successCreateResponses";

    /**
     * the id of the resource
     */
    public static final String NAME = "name";

    /**
     * the message or detail of this resource state
     */
    public static final String DETAIL = "detail";

    /**
     * the resources that have caused an error during their export to the remote SCIM service provider
     */
    public static final String FAILEDCREATERESPONSES = "failedCreateResponses";

    /**
     * the resources that have been successfully updated in the remote SCIM service provider
     */
    public static final String SUCCESSFULUPDATERESPONSES = "successfulUpdateResponses";

    /**
     * the resources that HAVE NOT BEEN SUCCESSFULLY updated in the remote SCIM service provider
     */
    public static final String FAILEDUPDATERESPONSES = "failedUpdateResponses";

    /**
     * the resources that have been ignored because they did not yet contain the main identifier attribute
     */
    public static final String IGNOREDRESOURCES = "ignoredResources";
  }
}
