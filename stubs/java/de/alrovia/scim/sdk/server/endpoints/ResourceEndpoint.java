/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers: routes SCIM requests
 * (RFC 7644) to the registered resource handlers and answers with SCIM documents.
 */
package de.alrovia.scim.sdk.server.endpoints;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.constants.HttpStatus;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.ForbiddenException;
import de.alrovia.scim.sdk.common.exceptions.NotImplementedException;
import de.alrovia.scim.sdk.common.exceptions.PreconditionFailedException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.exceptions.ScimException;
import de.alrovia.scim.sdk.common.exceptions.UnauthenticatedException;
import de.alrovia.scim.sdk.common.request.BulkRequest;
import de.alrovia.scim.sdk.common.request.BulkRequestOperation;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.BulkConfig;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.response.BulkResponse;
import de.alrovia.scim.sdk.common.response.BulkResponseOperation;
import de.alrovia.scim.sdk.common.response.ErrorResponse;
import de.alrovia.scim.sdk.common.response.ListResponse;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.common.utils.TimeUtils;
import de.alrovia.scim.sdk.server.auth.Authorization;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.filter.FilterParser;
import de.alrovia.scim.sdk.server.filter.FilterResourceResolver;
import de.alrovia.scim.sdk.server.patch.PatchOperationHandler;
import de.alrovia.scim.sdk.server.patch.PatchRequestHandler;
import de.alrovia.scim.sdk.server.response.PartialListResponse;
import de.alrovia.scim.sdk.server.response.ScimResponse;
import de.alrovia.scim.sdk.server.schemas.ResourceType;
import de.alrovia.scim.sdk.server.schemas.ResourceTypeFactory;
import de.alrovia.scim.sdk.server.schemas.ResourceTypeFeatures;
import de.alrovia.scim.sdk.server.schemas.ResourceTypeFeatures.EndpointType;
import de.alrovia.scim.sdk.server.utils.RequestUtils;
import de.alrovia.scim.sdk.server.utils.UriInfos;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;


/**
 * the SCIM endpoint of a service provider. It serves the registered resource types at their endpoints, the
 * discovery endpoints "/ServiceProviderConfig", "/ResourceTypes" and "/Schemas" and the endpoint "/Bulk", and
 * answers every error as a SCIM error response. Exceptions that are no {@link ScimException} are not caught, so
 * the host can roll back or retry.
 */
@Slf4j
public class ResourceEndpoint
{

  public static final String SERVICE_PROVIDER_CONFIG = "/ServiceProviderConfig";

  public static final String RESOURCE_TYPES = "/ResourceTypes";

  public static final String SCHEMAS = "/Schemas";

  public static final String BULK = "/Bulk";

  private static final String SEARCH = ".search";

  private static final String BULK_ID_PREFIX = "bulkId:";

  private final ServiceProvider serviceProvider;

  private final ResourceTypeFactory resourceTypeFactory = new ResourceTypeFactory();

  public ResourceEndpoint(ServiceProvider serviceProvider, EndpointDefinition... endpointDefinitions)
  {
    this.serviceProvider = serviceProvider;
    for ( EndpointDefinition endpointDefinition : endpointDefinitions )
    {
      registerEndpoint(endpointDefinition);
    }
  }

  /**
   * registers a resource type and hands its handler the resource type, the schemas and the service provider
   *
   * @return the registered resource type
   */
  public ResourceType registerEndpoint(EndpointDefinition endpointDefinition)
  {
    ResourceHandler<?> resourceHandler = endpointDefinition.getResourceHandler();
    JsonNode[] extensions = endpointDefinition.getResourceSchemaExtensions().toArray(new JsonNode[0]);
    ResourceType resourceType = resourceTypeFactory.registerResourceType(resourceHandler,
                                                                         endpointDefinition.getResourceType(),
                                                                         endpointDefinition.getResourceSchema(),
                                                                         extensions);
    if (resourceHandler != null)
    {
      resourceHandler.setResourceType(resourceType);
      resourceHandler.setSchema(resourceType.getMainSchema());
      List<Schema> schemaExtensions = new ArrayList<>(resourceType.getAllSchemas());
      schemaExtensions.remove(resourceType.getMainSchema());
      resourceHandler.setSchemaExtensions(schemaExtensions);
      resourceHandler.setServiceProvider(serviceProvider);
      resourceHandler.setResourceTypeResolver(this::getResourceTypeByRef);
      resourceHandler.postConstruct(resourceType);
    }
    return resourceType;
  }

  /**
   * @param reference the name of a resource type or the url of a resource
   * @return the resource type the reference points to
   */
  public Optional<ResourceType> getResourceTypeByRef(String reference)
  {
    if (reference == null)
    {
      return Optional.empty();
    }
    Optional<ResourceType> byName = resourceTypeFactory.getResourceTypeByName(reference);
    if (byName.isPresent())
    {
      return byName;
    }
    String path = reference.replaceAll("\\?.*", "");
    return resourceTypeFactory.getAllResourceTypes()
                              .stream()
                              .filter(resourceType -> path.contains(resourceType.getEndpoint() + "/"))
                              .max(Comparator.comparing(resourceType -> resourceType.getEndpoint()
                                                                                              .length()));
  }

  /**
   * handles a SCIM request
   *
   * @param requestUrl the full url of the request with its query
   * @param httpMethod the method of the request
   * @param requestBody the body or null
   * @param httpHeaders the http headers of the request
   * @param context the context that is handed to the resource handlers
   * @return the answer
   */
  public ScimResponse handleRequest(String requestUrl,
                                    HttpMethod httpMethod,
                                    String requestBody,
                                    Map<String, String> httpHeaders,
                                    Context context)
  {
    try
    {
      Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      Optional.ofNullable(httpHeaders).ifPresent(headers::putAll);
      UriInfos uriInfos = parseUri(requestUrl, httpMethod, headers);
      context.setUriInfos(uriInfos);
      context.setRequestBodySupplier(() -> requestBody);
      context.setResourceReferenceUrl(id -> uriInfos.getBaseUri() + uriInfos.getResourceEndpoint() + "/" + id);
      context.setCrossResourceReferenceUrl((id, resourceTypeName) -> {
        return resourceTypeFactory.getResourceTypeByName(resourceTypeName)
                                  .map(resourceType -> uriInfos.getBaseUri() + resourceType.getEndpoint() + "/" + id)
                                  .orElse(null);
      });
      switch (uriInfos.getResourceEndpoint())
      {
        case SERVICE_PROVIDER_CONFIG:
          requireMethod(httpMethod, HttpMethod.GET);
          return getServiceProviderConfig(uriInfos);
        case RESOURCE_TYPES:
          requireMethod(httpMethod, HttpMethod.GET);
          return getResourceTypes(uriInfos);
        case SCHEMAS:
          requireMethod(httpMethod, HttpMethod.GET);
          return getSchemas(uriInfos);
        case BULK:
          requireMethod(httpMethod, HttpMethod.POST);
          return handleBulkRequest(requestBody, headers, context);
        default:
          return handleResourceRequest(uriInfos, requestBody, context);
      }
    }
    catch (ScimException ex)
    {
      log.debug("SCIM request '{} {}' failed: {}", httpMethod, requestUrl, ex.getMessage());
      return new ScimResponse(ex.getStatus(), new ErrorResponse(ex));
    }
  }

  private static void requireMethod(HttpMethod httpMethod, HttpMethod expected)
  {
    if (!expected.equals(httpMethod))
    {
      throw new ScimException(String.format("Method '%s' is not allowed on this endpoint", httpMethod), null,
                              HttpStatus.METHOD_NOT_ALLOWED, null);
    }
  }

  /**
   * splits the url into the base url, the endpoint, the resource id and the query. The endpoint is one of the last
   * two segments of the path.
   */
  private UriInfos parseUri(String requestUrl, HttpMethod httpMethod, Map<String, String> httpHeaders)
  {
    URI uri = URI.create(requestUrl);
    String path = Optional.ofNullable(uri.getRawPath()).orElse("").replaceAll("/+$", "");
    List<String> segments = List.of(path.split("/"));
    Set<String> endpoints = new HashSet<>(List.of(SERVICE_PROVIDER_CONFIG, RESOURCE_TYPES, SCHEMAS, BULK));
    resourceTypeFactory.getAllResourceTypes().forEach(resourceType -> endpoints.add(resourceType.getEndpoint()));
    int endpointIndex = -1;
    for ( int i = segments.size() - 1 ; i >= Math.max(0, segments.size() - 2) && endpointIndex < 0 ; i-- )
    {
      if (endpoints.contains("/" + segments.get(i)))
      {
        endpointIndex = i;
      }
    }
    if (endpointIndex < 0)
    {
      throw new ResourceNotFoundException(String.format("No SCIM endpoint at '%s'", path));
    }
    String endpoint = "/" + segments.get(endpointIndex);
    String resourceId = endpointIndex + 1 < segments.size() ? decode(segments.get(endpointIndex + 1)) : null;
    boolean search = SEARCH.equals(resourceId);
    String basePath = String.join("/", segments.subList(0, endpointIndex));
    String base = uri.getScheme() == null ? basePath : uri.getScheme() + "://" + uri.getRawAuthority() + basePath;
    Map<String, String> queryParameters = new LinkedHashMap<>();
    Optional.ofNullable(uri.getRawQuery()).ifPresent(query -> {
      for ( String parameter : query.split("&") )
      {
        int separator = parameter.indexOf('=');
        String name = separator < 0 ? parameter : parameter.substring(0, separator);
        String value = separator < 0 ? "" : parameter.substring(separator + 1);
        queryParameters.put(decode(name).toLowerCase(), decode(value));
      }
    });
    return UriInfos.builder()
                   .baseUri(base)
                   .resourceEndpoint(endpoint)
                   .resourceId(search ? null : resourceId)
                   .searchRequest(search)
                   .httpMethod(httpMethod)
                   .queryParameters(queryParameters)
                   .httpHeaders(httpHeaders)
                   .build();
  }

  private static String decode(String value)
  {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  /**
   * answers the configuration of the service provider (RFC 7644 section 4) with the attributes of RFC 7643 section 5
   */
  private ScimResponse getServiceProviderConfig(UriInfos uriInfos)
  {
    ObjectNode serviceProviderNode = serviceProvider.deepCopy();
    Map<String, List<String>> rfcAttributes = Map.of("patch", List.of("supported"),
                                                     "bulk", List.of("supported", "maxOperations", "maxPayloadSize"),
                                                     "filter", List.of("supported", "maxResults"),
                                                     "changePassword", List.of("supported"),
                                                     "sort", List.of("supported"),
                                                     "etag", List.of("supported"));
    rfcAttributes.forEach((name, subAttributes) -> {
      JsonNode config = serviceProviderNode.get(name);
      if (config instanceof ObjectNode configNode)
      {
        configNode.retain(subAttributes);
      }
    });
    ObjectNode meta = serviceProviderNode.withObject("/" + AttributeNames.RFC7643.META);
    meta.put(AttributeNames.RFC7643.RESOURCE_TYPE, "ServiceProviderConfig");
    meta.put(AttributeNames.RFC7643.LOCATION, uriInfos.getBaseUri() + SERVICE_PROVIDER_CONFIG);
    return new ScimResponse(HttpStatus.OK, serviceProviderNode);
  }

  /**
   * @return the resource types that are not disabled
   */
  private List<ResourceType> getEnabledResourceTypes()
  {
    return resourceTypeFactory.getAllResourceTypes()
                              .stream()
                              .filter(resourceType -> !resourceType.getFeatures().isResourceTypeDisabled())
                              .toList();
  }

  /**
   * answers the resource types (RFC 7644 section 4) with the attributes of RFC 7643 section 6
   */
  private ScimResponse getResourceTypes(UriInfos uriInfos)
  {
    List<ObjectNode> resourceTypes = new ArrayList<>();
    for ( ResourceType resourceType : getEnabledResourceTypes() )
    {
      ObjectNode node = new ObjectNode(JsonNodeFactory.instance);
      for ( String attribute : List.of(AttributeNames.RFC7643.SCHEMAS,
                                       AttributeNames.RFC7643.ID,
                                       AttributeNames.RFC7643.NAME,
                                       AttributeNames.RFC7643.DESCRIPTION,
                                       AttributeNames.RFC7643.ENDPOINT,
                                       AttributeNames.RFC7643.SCHEMA,
                                       AttributeNames.RFC7643.SCHEMA_EXTENSIONS) )
      {
        Optional.ofNullable(resourceType.get(attribute)).ifPresent(value -> node.set(attribute, value.deepCopy()));
      }
      node.put(AttributeNames.RFC7643.ID, resourceType.getName());
      ObjectNode meta = node.putObject(AttributeNames.RFC7643.META);
      meta.put(AttributeNames.RFC7643.RESOURCE_TYPE, "ResourceType");
      meta.put(AttributeNames.RFC7643.LOCATION, uriInfos.getBaseUri() + RESOURCE_TYPES + "/" + resourceType.getName());
      resourceTypes.add(node);
    }
    return listOrSingle(resourceTypes, uriInfos.getResourceId(), "ResourceType");
  }

  /**
   * answers the schemas of the resource types (RFC 7644 section 4) with the attributes of RFC 7643 section 7
   */
  private ScimResponse getSchemas(UriInfos uriInfos)
  {
    Map<String, ObjectNode> schemas = new LinkedHashMap<>();
    for ( ResourceType resourceType : getEnabledResourceTypes() )
    {
      List<Schema> resourceSchemas = new ArrayList<>();
      resourceSchemas.add(resourceType.getMainSchema());
      resourceSchemas.addAll(resourceType.getAllSchemaExtensions());
      for ( Schema schema : resourceSchemas )
      {
        ObjectNode node = new ObjectNode(JsonNodeFactory.instance);
        node.putArray(AttributeNames.RFC7643.SCHEMAS).add("urn:ietf:params:scim:schemas:core:2.0:Schema");
        node.put(AttributeNames.RFC7643.ID, schema.getNonNullId());
        schema.getName().ifPresent(name -> node.put(AttributeNames.RFC7643.NAME, name));
        schema.getDescription().ifPresent(description -> node.put(AttributeNames.RFC7643.DESCRIPTION, description));
        ArrayNode attributes = node.putArray(AttributeNames.RFC7643.ATTRIBUTES);
        schema.path(AttributeNames.RFC7643.ATTRIBUTES).forEach(attribute -> attributes.add(toRfcAttribute(attribute)));
        ObjectNode meta = node.putObject(AttributeNames.RFC7643.META);
        meta.put(AttributeNames.RFC7643.RESOURCE_TYPE, "Schema");
        meta.put(AttributeNames.RFC7643.LOCATION, uriInfos.getBaseUri() + SCHEMAS + "/" + schema.getNonNullId());
        schemas.putIfAbsent(schema.getNonNullId(), node);
      }
    }
    return listOrSingle(new ArrayList<>(schemas.values()), uriInfos.getResourceId(), "Schema");
  }

  /**
   * @return a copy of an attribute definition with only the characteristics of RFC 7643 section 7
   */
  private static ObjectNode toRfcAttribute(JsonNode attribute)
  {
    ObjectNode node = new ObjectNode(JsonNodeFactory.instance);
    for ( String name : List.of("name",
                                "type",
                                "multiValued",
                                "description",
                                "required",
                                "canonicalValues",
                                "caseExact",
                                "mutability",
                                "returned",
                                "uniqueness",
                                "referenceTypes") )
    {
      Optional.ofNullable(attribute.get(name)).ifPresent(value -> node.set(name, value.deepCopy()));
    }
    if (attribute.has(AttributeNames.RFC7643.SUB_ATTRIBUTES))
    {
      ArrayNode subAttributes = node.putArray(AttributeNames.RFC7643.SUB_ATTRIBUTES);
      attribute.get(AttributeNames.RFC7643.SUB_ATTRIBUTES).forEach(sub -> subAttributes.add(toRfcAttribute(sub)));
    }
    return node;
  }

  /**
   * answers a list of all given documents or the one whose id is given
   */
  private ScimResponse listOrSingle(List<ObjectNode> documents, String id, String documentType)
  {
    if (id == null)
    {
      ListResponse<ObjectNode> listResponse = new ListResponse<>(documents,
                                                                 documents.size(),
                                                                 documents.size(),
                                                                 1L);
      return new ScimResponse(HttpStatus.OK, listResponse);
    }
    return documents.stream()
                    .filter(document -> id.equals(document.path(AttributeNames.RFC7643.ID).asText()))
                    .findAny()
                    .map(document -> new ScimResponse(HttpStatus.OK, document))
                    .orElseThrow(() -> new ResourceNotFoundException(String.format("%s with id '%s' does not exist",
                                                                                   documentType,
                                                                                   id)));
  }

  /**
   * handles a request on the endpoint of a resource type
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private ScimResponse handleResourceRequest(UriInfos uriInfos, String requestBody, Context context)
  {
    String endpoint = uriInfos.getResourceEndpoint();
    ResourceType resourceType = resourceTypeFactory.getResourceType(endpoint)
                                                   .filter(type -> !type.getFeatures().isResourceTypeDisabled())
                                                   .orElseThrow(() -> new ResourceNotFoundException(endpoint
                                                                                                    + " not found"));
    ResourceHandler resourceHandler = resourceType.getResourceHandlerImpl();
    String id = uriInfos.getResourceId();
    HttpMethod httpMethod = uriInfos.getHttpMethod();
    EndpointType endpointType = switch (httpMethod)
    {
      case POST -> uriInfos.isSearchRequest() ? EndpointType.LIST : EndpointType.CREATE;
      case GET -> id == null ? EndpointType.LIST : EndpointType.GET;
      case PUT, PATCH -> EndpointType.UPDATE;
      case DELETE -> EndpointType.DELETE;
    };
    if (id == null && (HttpMethod.PUT.equals(httpMethod) || HttpMethod.PATCH.equals(httpMethod)
                       || HttpMethod.DELETE.equals(httpMethod))
        || id != null && HttpMethod.POST.equals(httpMethod))
    {
      throw new ScimException(String.format("Method '%s' is not allowed on '%s'", httpMethod,
                                            uriInfos.getResourceEndpoint()),
                              null, HttpStatus.METHOD_NOT_ALLOWED, null);
    }
    checkAccess(resourceType, endpointType, uriInfos, context);
    switch (endpointType)
    {
      case CREATE:
        return createResource(resourceType, resourceHandler, requestBody, context);
      case GET:
        return getResource(resourceType, resourceHandler, id, uriInfos, context);
      case LIST:
        return listResources(resourceType, resourceHandler, uriInfos, requestBody, context);
      case DELETE:
        checkIfMatch(resourceType, resourceHandler, id, uriInfos, context);
        resourceHandler.deleteResource(id, context);
        return new ScimResponse(HttpStatus.NO_CONTENT, null);
      default:
        checkIfMatch(resourceType, resourceHandler, id, uriInfos, context);
        if (HttpMethod.PUT.equals(httpMethod))
        {
          return updateResource(resourceType, resourceHandler, id, requestBody, uriInfos, context);
        }
        return patchResource(resourceType, resourceHandler, id, requestBody, uriInfos, context);
    }
  }

  /**
   * checks the authentication, the switched off operations and the roles of the resource type
   */
  private void checkAccess(ResourceType resourceType, EndpointType endpointType, UriInfos uriInfos, Context context)
  {
    ResourceTypeFeatures features = resourceType.getFeatures();
    Authorization authorization = context.getAuthorization();
    if (features.isAuthenticated()
        && (authorization == null || !authorization.authenticate(uriInfos.getHttpHeaders(),
                                                                 uriInfos.getQueryParameters())))
    {
      throw new UnauthenticatedException("Authentication failed");
    }
    if (features.isOperationDisabled(endpointType))
    {
      throw new NotImplementedException(String.format("The operation '%s' is disabled on '%s'",
                                                      endpointType.getName(),
                                                      resourceType.getEndpoint()));
    }
    Set<String> requiredRoles = new HashSet<>(features.getRoles());
    requiredRoles.addAll(features.getRoles(endpointType));
    if (requiredRoles.isEmpty())
    {
      return;
    }
    Set<String> clientRoles = Optional.ofNullable(authorization)
                                      .map(Authorization::getClientRoles)
                                      .orElse(Collections.emptySet());
    boolean isAuthorized = features.isUseOrOnRoles() ? requiredRoles.stream().anyMatch(clientRoles::contains)
      : clientRoles.containsAll(requiredRoles);
    if (!isAuthorized)
    {
      throw new ForbiddenException(String.format("Missing roles for '%s' on '%s'",
                                                 endpointType.getName(),
                                                 resourceType.getEndpoint()));
    }
  }

  /**
   * throws the errors of the validation context as one error response
   */
  static void throwOnErrors(ValidationContext validationContext)
  {
    if (validationContext.hasErrors())
    {
      throw new ScimException(validationContext.getErrorMessage(), null, validationContext.getHttpResponseStatus(),
                              HttpStatus.BAD_REQUEST == validationContext.getHttpResponseStatus() ? "invalidValue"
                                : null);
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private ScimResponse createResource(ResourceType resourceType,
                                      ResourceHandler resourceHandler,
                                      String requestBody,
                                      Context context)
  {
    ResourceNode resource = readRequestResource(resourceType, resourceHandler, requestBody, true);
    RequestValidator requestValidator = resourceHandler.getRequestValidator();
    if (requestValidator != null)
    {
      ValidationContext validationContext = new ValidationContext();
      requestValidator.validateCreate(resource, validationContext, context);
      throwOnErrors(validationContext);
    }
    ResourceNode createdResource = resourceHandler.createResource(resource, context);
    ScimResponse response = toResourceResponse(HttpStatus.CREATED,
                                               resourceType,
                                               createdResource,
                                               List.of(),
                                               List.of(),
                                               context);
    createdResource.getMeta()
                   .flatMap(Meta::getLocation)
                   .ifPresent(location -> response.getHttpHeaders().put("Location", location));
    return response;
  }

  @SuppressWarnings("unchecked")
  private ScimResponse getResource(ResourceType resourceType,
                                   ResourceHandler<?> resourceHandler,
                                   String id,
                                   UriInfos uriInfos,
                                   Context context)
  {
    List<SchemaAttribute> attributes = RequestUtils.getAttributes(resourceType, getParameter(uriInfos, "attributes"));
    List<SchemaAttribute> excludedAttributes = RequestUtils.getAttributes(resourceType,
                                                                          getParameter(uriInfos,
                                                                                       "excludedAttributes"));
    ResourceNode resource = resourceHandler.getResource(id, attributes, excludedAttributes, context);
    if (resource == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with id '%s' does not exist", id));
    }
    String ifNoneMatch = uriInfos.getHttpHeaders().get("If-None-Match");
    if (ifNoneMatch != null && isETagEnabled(resourceType) && ifNoneMatch.equals(createVersion(resource)))
    {
      return new ScimResponse(HttpStatus.NOT_MODIFIED, null);
    }
    return toResourceResponse(HttpStatus.OK, resourceType, resource, attributes, excludedAttributes, context);
  }

  private static String getParameter(UriInfos uriInfos, String name)
  {
    return uriInfos.getQueryParameters().get(name.toLowerCase());
  }

  /**
   * lists resources with the parameters of the query or, for "/.search", of the body (RFC 7644 section 3.4)
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private ScimResponse listResources(ResourceType resourceType,
                                     ResourceHandler resourceHandler,
                                     UriInfos uriInfos,
                                     String requestBody,
                                     Context context)
  {
    Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    parameters.putAll(uriInfos.getQueryParameters());
    if (uriInfos.isSearchRequest())
    {
      JsonNode searchRequest = Optional.ofNullable(JsonHelper.readJsonDocument(requestBody))
                                       .orElseGet(() -> new ObjectNode(JsonNodeFactory.instance));
      searchRequest.properties().forEach(field -> {
        JsonNode value = field.getValue();
        String text = value.isArray() ? String.join(",", toStringList(value)) : value.asText();
        parameters.put(field.getKey(), text);
      });
    }
    String filterText = parameters.get("filter");
    if (filterText != null && !filterText.isBlank() && !serviceProvider.getFilterConfig().isSupported())
    {
      throw new NotImplementedException("Filtering is not supported by this service provider");
    }
    FilterNode filter = filterText == null || filterText.isBlank() ? null
      : FilterParser.parseFilter(resourceType, filterText);
    SchemaAttribute sortBy = null;
    String sortByText = parameters.get("sortBy");
    if (sortByText != null && !sortByText.isBlank() && serviceProvider.getSortConfig().isSupported())
    {
      sortBy = resourceType.getSchemaAttribute(sortByText)
                           .orElseThrow(() -> new BadRequestException(String.format("Unknown sortBy attribute '%s'",
                                                                                    sortByText),
                                                                      "invalidValue"));
    }
    SortOrder sortOrder = sortBy == null ? null
      : SortOrder.getByValue(parameters.get("sortOrder")).orElse(SortOrder.ASCENDING);
    long startIndex = RequestUtils.getEffectiveStartIndex(parseNumber(parameters.get("startIndex")));
    Long requestedCount = parseNumber(parameters.get("count"));
    int count = RequestUtils.getEffectiveCount(requestedCount == null ? null : (int)Math.min(Integer.MAX_VALUE,
                                                                                             requestedCount),
                                               serviceProvider.getFilterConfig().getMaxResults());
    List<SchemaAttribute> attributes = RequestUtils.getAttributes(resourceType, parameters.get("attributes"));
    List<SchemaAttribute> excludedAttributes = RequestUtils.getAttributes(resourceType,
                                                                          parameters.get("excludedAttributes"));
    ResourceTypeFeatures features = resourceType.getFeatures();
    boolean autoFiltering = features.isAutoFiltering() && filter != null;
    boolean autoSorting = features.isAutoSorting() && sortBy != null;
    List<ResourceNode> resources;
    long totalResults;
    if (autoFiltering || autoSorting)
    {
      PartialListResponse<ResourceNode> all = resourceHandler.listResources(1,
                                                                           Integer.MAX_VALUE,
                                                                           autoFiltering ? null : filter,
                                                                           autoSorting ? null : sortBy,
                                                                           autoSorting ? null : sortOrder,
                                                                           attributes,
                                                                           excludedAttributes,
                                                                           context);
      List<ResourceNode> matching = new ArrayList<>(all.getResources());
      if (autoFiltering)
      {
        matching.removeIf(resource -> !FilterResourceResolver.isResourceMatching(resourceType, resource, filter));
      }
      if (autoSorting)
      {
        SchemaAttribute sortAttribute = sortBy;
        Comparator<ResourceNode> comparator = (first, second) -> {
          JsonNode firstValue = FilterResourceResolver.getSortValue(resourceType, first, sortAttribute);
          JsonNode secondValue = FilterResourceResolver.getSortValue(resourceType, second, sortAttribute);
          return FilterResourceResolver.compareSortValues(sortAttribute, firstValue, secondValue);
        };
        matching.sort(SortOrder.DESCENDING.equals(sortOrder) ? comparator.reversed() : comparator);
      }
      totalResults = matching.size();
      int fromIndex = (int)Math.min(matching.size(), startIndex - 1);
      int toIndex = (int)Math.min(matching.size(), (long)fromIndex + count);
      resources = matching.subList(fromIndex, toIndex);
    }
    else
    {
      PartialListResponse<ResourceNode> page = resourceHandler.listResources(startIndex,
                                                                            count,
                                                                            filter,
                                                                            sortBy,
                                                                            sortOrder,
                                                                            attributes,
                                                                            excludedAttributes,
                                                                            context);
      resources = page.getResources().stream().limit(count).toList();
      totalResults = page.getTotalResults();
    }
    List<ObjectNode> listedResources = new ArrayList<>();
    for ( ResourceNode resource : resources )
    {
      listedResources.add(prepareResource(resourceType, resource, attributes, excludedAttributes, context));
    }
    ListResponse<ObjectNode> listResponse = new ListResponse<>(listedResources,
                                                               totalResults,
                                                               listedResources.size(),
                                                               startIndex);
    return new ScimResponse(HttpStatus.OK, listResponse);
  }

  private static List<String> toStringList(JsonNode arrayNode)
  {
    List<String> values = new ArrayList<>();
    arrayNode.forEach(value -> values.add(value.asText()));
    return values;
  }

  private static Long parseNumber(String value)
  {
    if (value == null || value.isBlank())
    {
      return null;
    }
    try
    {
      return Long.parseLong(value.trim());
    }
    catch (NumberFormatException ex)
    {
      throw new BadRequestException(String.format("'%s' is no number", value), "invalidValue");
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private ScimResponse updateResource(ResourceType resourceType,
                                      ResourceHandler resourceHandler,
                                      String id,
                                      String requestBody,
                                      UriInfos uriInfos,
                                      Context context)
  {
    ResourceNode resource = readRequestResource(resourceType, resourceHandler, requestBody, false);
    resource.setId(id);
    RequestValidator requestValidator = resourceHandler.getRequestValidator();
    if (requestValidator != null)
    {
      ValidationContext validationContext = new ValidationContext();
      Supplier<ResourceNode> oldResourceSupplier = () -> resourceHandler.getResource(id, List.of(), List.of(), context);
      requestValidator.validateUpdate(oldResourceSupplier, resource, validationContext, context);
      throwOnErrors(validationContext);
    }
    List<SchemaAttribute> attributes = RequestUtils.getAttributes(resourceType, getParameter(uriInfos, "attributes"));
    List<SchemaAttribute> excludedAttributes = RequestUtils.getAttributes(resourceType,
                                                                          getParameter(uriInfos,
                                                                                       "excludedAttributes"));
    ResourceNode updatedResource = resourceHandler.updateResource(resource, context);
    return toResourceResponse(HttpStatus.OK, resourceType, updatedResource, attributes, excludedAttributes, context);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private ScimResponse patchResource(ResourceType resourceType,
                                     ResourceHandler resourceHandler,
                                     String id,
                                     String requestBody,
                                     UriInfos uriInfos,
                                     Context context)
  {
    PatchOpRequest patchOpRequest = Optional.ofNullable(JsonHelper.readJsonDocument(requestBody, PatchOpRequest.class))
                                            .orElseThrow(() -> new BadRequestException("The patch request has no body",
                                                                                       "invalidSyntax"));
    List<SchemaAttribute> attributes = RequestUtils.getAttributes(resourceType, getParameter(uriInfos, "attributes"));
    List<SchemaAttribute> excludedAttributes = RequestUtils.getAttributes(resourceType,
                                                                          getParameter(uriInfos,
                                                                                       "excludedAttributes"));
    PatchOperationHandler patchOperationHandler = resourceHandler.getPatchOpResourceHandler(id, context);
    PatchRequestHandler patchRequestHandler = new PatchRequestHandler(id,
                                                                      serviceProvider,
                                                                      resourceType,
                                                                      patchOperationHandler);
    ResourceNode patchedResource = patchRequestHandler.handlePatchRequest(patchOpRequest,
                                                                          attributes,
                                                                          excludedAttributes,
                                                                          context);
    if (patchedResource == null)
    {
      return new ScimResponse(HttpStatus.NO_CONTENT, null);
    }
    return toResourceResponse(HttpStatus.OK, resourceType, patchedResource, attributes, excludedAttributes, context);
  }

  private boolean isETagEnabled(ResourceType resourceType)
  {
    return serviceProvider.getETagConfig().isSupported() && resourceType.getFeatures().isETagEnabled();
  }

  /**
   * checks the "If-Match" header against the version of the stored resource
   *
   * @throws PreconditionFailedException if the versions differ
   */
  private void checkIfMatch(ResourceType resourceType,
                            ResourceHandler<?> resourceHandler,
                            String id,
                            UriInfos uriInfos,
                            Context context)
  {
    String ifMatch = uriInfos.getHttpHeaders().get("If-Match");
    if (ifMatch == null || !isETagEnabled(resourceType) || "*".equals(ifMatch.trim()))
    {
      return;
    }
    ResourceNode resource = resourceHandler.getResource(id, List.of(), List.of(), context);
    if (resource == null)
    {
      throw new ResourceNotFoundException(String.format("Resource with id '%s' does not exist", id));
    }
    String version = createVersion(resource);
    boolean matches = List.of(ifMatch.split(",")).stream().map(String::trim).anyMatch(version::equals);
    if (!matches)
    {
      throw new PreconditionFailedException(String.format("The resource has the version %s but %s was expected",
                                                          version,
                                                          ifMatch));
    }
  }

  /**
   * @return a weak ETag built from the content of the resource without its meta attribute
   */
  private static String createVersion(ResourceNode resource)
  {
    ObjectNode content = resource.deepCopy();
    content.remove(AttributeNames.RFC7643.META);
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(content.toString().getBytes(StandardCharsets.UTF_8));
      return "W/\"" + HexFormat.of().formatHex(hash, 0, 16) + "\"";
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  private ScimResponse toResourceResponse(int status,
                                          ResourceType resourceType,
                                          ResourceNode resource,
                                          List<SchemaAttribute> attributes,
                                          List<SchemaAttribute> excludedAttributes,
                                          Context context)
  {
    ObjectNode responseResource = prepareResource(resourceType, resource, attributes, excludedAttributes, context);
    ScimResponse response = new ScimResponse(status, responseResource);
    if (isETagEnabled(resourceType))
    {
      response.getHttpHeaders().put("ETag", resource.getMeta().flatMap(Meta::getVersion).orElse(null));
    }
    return response;
  }

  /**
   * sets the meta attribute and the schemas of a resource of a response and leaves out the attributes the client
   * does not get
   */
  private ObjectNode prepareResource(ResourceType resourceType,
                                     ResourceNode resource,
                                     List<SchemaAttribute> attributes,
                                     List<SchemaAttribute> excludedAttributes,
                                     Context context)
  {
    Meta meta = resource.getMeta().orElseGet(() -> {
      Meta newMeta = new Meta();
      resource.setMeta(newMeta);
      return newMeta;
    });
    if (meta.getResourceType().isEmpty())
    {
      meta.setResourceType(resourceType.getName());
    }
    resource.getId().ifPresent(id -> {
      String location = context.getResourceReferenceUrl(id);
      if (location != null)
      {
        meta.setLocation(location);
      }
    });
    if (isETagEnabled(resourceType))
    {
      meta.setVersion(createVersion(resource));
    }
    Set<String> schemas = resource.getSchemas();
    schemas.add(resourceType.getSchema());
    resourceType.getAllSchemaExtensions()
                .stream()
                .filter(extension -> resource.has(extension.getNonNullId()))
                .forEach(extension -> schemas.add(extension.getNonNullId()));
    resource.setSchemas(schemas);

    if (serviceProvider.isUseDefaultValuesOnResponse())
    {
      setDefaultValues(resource, resourceType.getMainSchema());
      resourceType.getAllSchemaExtensions()
                  .stream()
                  .filter(extension -> resource.get(extension.getNonNullId()) instanceof ObjectNode)
                  .forEach(extension -> setDefaultValues((ObjectNode)resource.get(extension.getNonNullId()),
                                                         extension));
    }
    ObjectNode responseResource = resource.deepCopy();
    filterAttributes(resourceType, responseResource, resourceType.getMainSchema(), attributes, excludedAttributes);
    for ( Schema extension : resourceType.getAllSchemaExtensions() )
    {
      JsonNode extensionNode = responseResource.get(extension.getNonNullId());
      if (extensionNode instanceof ObjectNode extensionObject)
      {
        filterAttributes(resourceType, extensionObject, extension, attributes, excludedAttributes);
        if (extensionObject.isEmpty())
        {
          responseResource.remove(extension.getNonNullId());
        }
      }
    }
    return responseResource;
  }

  /**
   * sets the default values of the schema's simple attributes that the node lacks
   */
  private static void setDefaultValues(ObjectNode node, Schema schema)
  {
    for ( SchemaAttribute attribute : schema.getAttributes() )
    {
      boolean isMissing = !node.hasNonNull(attribute.getName());
      if (attribute.getDefaultValue() != null && !attribute.isComplexAttribute() && isMissing)
      {
        JsonNode value = toTypedValue(attribute, attribute.getDefaultValue());
        node.set(attribute.getName(), attribute.isMultiValued() ? new ArrayNode(JsonNodeFactory.instance).add(value)
          : value);
      }
    }
  }

  /**
   * leaves out the attributes of a schema that are never returned, that are returned only on request or that the
   * client has excluded, and all others if the client asked for certain attributes
   */
  private void filterAttributes(ResourceType resourceType,
                                ObjectNode node,
                                Schema schema,
                                List<SchemaAttribute> attributes,
                                List<SchemaAttribute> excludedAttributes)
  {
    for ( SchemaAttribute attribute : schema.getAttributes() )
    {
      if (!isReturned(attribute, attributes, excludedAttributes))
      {
        node.remove(attribute.getName());
        continue;
      }
      JsonNode value = node.get(attribute.getName());
      if (value == null || attribute.getSubAttributes().isEmpty())
      {
        continue;
      }
      List<JsonNode> complexValues = new ArrayList<>();
      if (value.isArray())
      {
        value.forEach(complexValues::add);
      }
      else
      {
        complexValues.add(value);
      }
      for ( JsonNode complexValue : complexValues )
      {
        if (complexValue instanceof ObjectNode complexObject)
        {
          for ( SchemaAttribute subAttribute : attribute.getSubAttributes() )
          {
            if (!isReturned(subAttribute, attributes, excludedAttributes))
            {
              complexObject.remove(subAttribute.getName());
            }
          }
        }
      }
    }
  }

  /**
   * @return true if the attribute is part of the response
   */
  private static boolean isReturned(SchemaAttribute attribute,
                                    List<SchemaAttribute> attributes,
                                    List<SchemaAttribute> excludedAttributes)
  {
    Returned returned = attribute.getReturned();
    if (Returned.NEVER.equals(returned) || Mutability.WRITE_ONLY.equals(attribute.getMutability()))
    {
      return false;
    }
    if (Returned.ALWAYS.equals(returned))
    {
      return true;
    }
    boolean isRequested = attributes.stream()
                                    .anyMatch(requested -> requested == attribute || requested.getParent() == attribute
                                                           || attribute.getParent() == requested);
    if (Returned.REQUEST.equals(returned))
    {
      return isRequested;
    }
    if (!attributes.isEmpty())
    {
      return isRequested;
    }
    return excludedAttributes.stream()
                             .noneMatch(excluded -> excluded == attribute || excluded == attribute.getParent());
  }

  /**
   * reads the resource of a create or replace request and checks it against the schemas of the resource type: the
   * read-only attributes are left out, the names of the attributes are set to their defined case, the types of the
   * values are checked, the required attributes must be there and missing values get the default values of the
   * schema if the service provider asks for it
   *
   * @throws BadRequestException if the resource breaks the schema
   */
  private ResourceNode readRequestResource(ResourceType resourceType,
                                           ResourceHandler<?> resourceHandler,
                                           String requestBody,
                                           boolean isCreate)
  {
    JsonNode body = JsonHelper.readJsonDocument(requestBody);
    if (body == null || !body.isObject())
    {
      throw new BadRequestException("The request body must be a json object", "invalidSyntax");
    }
    ResourceNode resource = JsonHelper.copyResourceToObject(body, resourceHandler.getType());
    resource.remove(AttributeNames.RFC7643.META);
    checkSchemaAttributes(resource, resourceType.getMainSchema(), isCreate);
    Set<String> schemas = resource.getSchemas();
    schemas.add(resourceType.getSchema());
    for ( Schema extension : resourceType.getAllSchemaExtensions() )
    {
      String extensionId = extension.getNonNullId();
      String givenName = resource.properties()
                                 .stream()
                                 .map(Map.Entry::getKey)
                                 .filter(extensionId::equalsIgnoreCase)
                                 .findAny()
                                 .orElse(null);
      if (givenName == null || !resource.get(givenName).isObject())
      {
        if (isCreate && resourceType.isRequiredExtension(extensionId))
        {
          throw new BadRequestException(String.format("The required extension '%s' is missing", extensionId),
                                        "invalidValue");
        }
        continue;
      }
      JsonNode extensionNode = resource.remove(givenName);
      resource.set(extensionId, extensionNode);
      schemas.add(extensionId);
      checkSchemaAttributes((ObjectNode)extensionNode, extension, isCreate);
    }
    resource.setSchemas(schemas);
    return resource;
  }

  /**
   * checks the attributes of a schema within the given object
   */
  private void checkSchemaAttributes(ObjectNode node, Schema schema, boolean isCreate)
  {
    for ( SchemaAttribute attribute : schema.getAttributes() )
    {
      JsonNode value = takeAttribute(node, attribute);
      if (Mutability.READ_ONLY.equals(attribute.getMutability()))
      {
        continue;
      }
      if (value == null && serviceProvider.isUseDefaultValuesOnRequest() && attribute.getDefaultValue() != null)
      {
        value = toTypedValue(attribute, attribute.getDefaultValue());
      }
      if (value == null)
      {
        if (attribute.isRequired())
        {
          throw new BadRequestException(String.format("The required attribute '%s' is missing",
                                                      attribute.getFullResourceName()),
                                        "invalidValue");
        }
        continue;
      }
      node.set(attribute.getName(), checkValue(attribute, value, isCreate));
    }
  }

  /**
   * removes the attribute from the node, whatever the case of its name
   *
   * @return the value of the attribute or null if it is missing or null
   */
  private static JsonNode takeAttribute(ObjectNode node, SchemaAttribute attribute)
  {
    String givenName = node.properties()
                           .stream()
                           .map(Map.Entry::getKey)
                           .filter(attribute.getName()::equalsIgnoreCase)
                           .findAny()
                           .orElse(null);
    if (givenName == null)
    {
      return null;
    }
    JsonNode value = node.remove(givenName);
    return value == null || value.isNull() ? null : value;
  }

  /**
   * checks the type of a value; a single value of a multivalued attribute is put into an array
   */
  private JsonNode checkValue(SchemaAttribute attribute, JsonNode value, boolean isCreate)
  {
    if (attribute.isMultiValued())
    {
      ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
      if (value.isArray())
      {
        value.forEach(element -> arrayNode.add(checkSingleValue(attribute, element, isCreate)));
      }
      else
      {
        arrayNode.add(checkSingleValue(attribute, value, isCreate));
      }
      return arrayNode;
    }
    if (value.isArray())
    {
      throw new BadRequestException(String.format("The attribute '%s' is not multivalued",
                                                  attribute.getFullResourceName()),
                                    "invalidValue");
    }
    return checkSingleValue(attribute, value, isCreate);
  }

  private JsonNode checkSingleValue(SchemaAttribute attribute, JsonNode value, boolean isCreate)
  {
    Type type = attribute.getType();
    boolean isValid = switch (type)
    {
      case STRING, REFERENCE, BINARY -> value.isTextual();
      case BOOLEAN -> value.isBoolean() || value.isTextual() && List.of("true", "false")
                                                                    .contains(value.asText().toLowerCase());
      case INTEGER -> value.isIntegralNumber() || value.isTextual() && value.asText().matches("-?\\d+");
      case DECIMAL -> value.isNumber() || value.isTextual() && value.asText().matches("-?\\d+(\\.\\d+)?");
      case DATE_TIME -> value.isTextual() && isDateTime(value.asText());
      case COMPLEX -> value.isObject();
      case ANY -> true;
    };
    if (!isValid)
    {
      throw new BadRequestException(String.format("The value %s of attribute '%s' is no %s",
                                                  value,
                                                  attribute.getFullResourceName(),
                                                  type.getValue()),
                                    "invalidValue");
    }
    if (value.isTextual() && type != Type.COMPLEX && type != Type.ANY)
    {
      return toTypedValue(attribute, value.asText());
    }
    if (type == Type.COMPLEX)
    {
      ObjectNode complexValue = (ObjectNode)value;
      for ( SchemaAttribute subAttribute : attribute.getSubAttributes() )
      {
        JsonNode subValue = takeAttribute(complexValue, subAttribute);
        if (subValue != null && !Mutability.READ_ONLY.equals(subAttribute.getMutability()))
        {
          complexValue.set(subAttribute.getName(), checkValue(subAttribute, subValue, isCreate));
        }
      }
    }
    return value;
  }

  private static boolean isDateTime(String value)
  {
    try
    {
      TimeUtils.parseDateTime(value);
      return true;
    }
    catch (RuntimeException ex)
    {
      return false;
    }
  }

  /**
   * @return the json value of a text for the type of the attribute
   */
  private static JsonNode toTypedValue(SchemaAttribute attribute, String value)
  {
    return switch (attribute.getType())
    {
      case BOOLEAN -> JsonNodeFactory.instance.booleanNode(Boolean.parseBoolean(value));
      case INTEGER -> JsonNodeFactory.instance.numberNode(Long.parseLong(value));
      case DECIMAL -> JsonNodeFactory.instance.numberNode(new BigDecimal(value));
      default -> JsonNodeFactory.instance.textNode(value);
    };
  }

  /**
   * handles a bulk request (RFC 7644 section 3.7). The operations run one after another in the order that their
   * "bulkId" references allow; each runs as a request of its own on this endpoint.
   */
  private ScimResponse handleBulkRequest(String requestBody, Map<String, String> httpHeaders, Context context)
  {
    BulkConfig bulkConfig = serviceProvider.getBulkConfig();
    if (!bulkConfig.isSupported())
    {
      throw new NotImplementedException("Bulk is not supported by this service provider");
    }
    if (requestBody != null && requestBody.getBytes(StandardCharsets.UTF_8).length > bulkConfig.getMaxPayloadSize())
    {
      throw new ScimException(String.format("The bulk request is larger than %s bytes", bulkConfig.getMaxPayloadSize()),
                              null, HttpStatus.REQUEST_TOO_LONG, "tooLarge");
    }
    BulkRequest bulkRequest;
    bulkRequest = Optional.ofNullable(JsonHelper.readJsonDocument(requestBody,
                                                                  BulkRequest.class))
                          .orElseThrow(() -> new BadRequestException("The bulk request has no body", "invalidSyntax"));
    List<BulkRequestOperation> operations = bulkRequest.getBulkRequestOperations();
    if (operations.size() > bulkConfig.getMaxOperations())
    {
      throw new ScimException(String.format("The bulk request holds more than %s operations",
                                            bulkConfig.getMaxOperations()),
                              null, HttpStatus.REQUEST_TOO_LONG, "tooMany");
    }
    int failOnErrors = bulkRequest.getFailOnErrors().orElse(Integer.MAX_VALUE);
    UriInfos bulkUriInfos = context.getUriInfos();
    Map<String, String> resolvedBulkIds = new LinkedHashMap<>();
    Set<String> failedBulkIds = new HashSet<>();
    Map<Integer, BulkResponseOperation> results = new TreeMap<>();
    List<Integer> pending = new ArrayList<>();
    for ( int i = 0 ; i < operations.size() ; i++ )
    {
      pending.add(i);
    }
    int errors = 0;
    boolean progress = true;
    while (!pending.isEmpty() && progress && errors < failOnErrors)
    {
      progress = false;
      for ( Integer index : new ArrayList<>(pending) )
      {
        if (errors >= failOnErrors)
        {
          break;
        }
        BulkRequestOperation operation = operations.get(index);
        String operationText = operation.getPath().orElse("") + " "
                               + operation.getData().map(JsonNode::toString).orElse("");
        Set<String> referencedBulkIds = getReferencedBulkIds(operationText);
        boolean isWaiting = !resolvedBulkIds.keySet().containsAll(referencedBulkIds)
                            && referencedBulkIds.stream().noneMatch(failedBulkIds::contains)
                            && isAnyPendingBulkId(operations, pending, referencedBulkIds);
        if (isWaiting)
        {
          continue;
        }
        pending.remove(index);
        progress = true;
        BulkResponseOperation result;
        result = handleBulkOperation(operation, resolvedBulkIds, referencedBulkIds, bulkUriInfos, httpHeaders, context);
        results.put(index, result);
        boolean isSuccess = result.getStatus() != null && result.getStatus() < 300;
        operation.getBulkId().ifPresent(bulkId -> {
          if (isSuccess)
          {
            result.getResourceId().ifPresent(resourceId -> resolvedBulkIds.put(bulkId, resourceId));
          }
          else
          {
            failedBulkIds.add(bulkId);
          }
        });
        if (!isSuccess)
        {
          errors++;
        }
      }
    }
    for ( Integer index : pending )
    {
      if (errors >= failOnErrors)
      {
        break;
      }
      BulkRequestOperation operation = operations.get(index);
      results.put(index, toBulkError(operation, new ScimException("The operation references an unknown bulkId",
                                                                  null, HttpStatus.CONFLICT, "invalidValue")));
    }
    context.setUriInfos(bulkUriInfos);
    return new ScimResponse(HttpStatus.OK,
                            new BulkResponse(new ArrayList<>(results.values())));
  }

  private static Set<String> getReferencedBulkIds(String text)
  {
    Set<String> bulkIds = new HashSet<>();
    Matcher matcher = Pattern.compile(BULK_ID_PREFIX + "([^\"/\\s]+)").matcher(text);
    while (matcher.find())
    {
      bulkIds.add(matcher.group(1));
    }
    return bulkIds;
  }

  /**
   * @return true if one of the given bulk ids belongs to an operation that still waits
   */
  private static boolean isAnyPendingBulkId(List<BulkRequestOperation> operations,
                                            List<Integer> pending,
                                            Set<String> bulkIds)
  {
    return pending.stream()
                  .map(operations::get)
                  .map(operation -> operation.getBulkId().orElse(null))
                  .anyMatch(bulkIds::contains);
  }

  /**
   * runs a single operation of a bulk request as a request of its own
   */
  private BulkResponseOperation handleBulkOperation(BulkRequestOperation operation,
                                                    Map<String, String> resolvedBulkIds,
                                                    Set<String> referencedBulkIds,
                                                    UriInfos bulkUriInfos,
                                                    Map<String, String> httpHeaders,
                                                    Context context)
  {
    HttpMethod method = operation.getMethod();
    if (method == null || operation.getPath().isEmpty())
    {
      return toBulkError(operation, new BadRequestException("A bulk operation needs a method and a path",
                                                            "invalidSyntax"));
    }
    if (HttpMethod.GET.equals(method) && !serviceProvider.getBulkConfig().isSupportBulkGet())
    {
      return toBulkError(operation, new NotImplementedException("GET is not supported in bulk requests"));
    }
    if (!resolvedBulkIds.keySet().containsAll(referencedBulkIds))
    {
      return toBulkError(operation, new ScimException("The operation references a bulkId that failed", null,
                                                      HttpStatus.CONFLICT, "invalidValue"));
    }
    String path = replaceBulkIds(operation.getPath().get(), resolvedBulkIds);
    String body = operation.getData().map(data -> replaceBulkIds(data.toString(), resolvedBulkIds)).orElse(null);
    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    headers.putAll(httpHeaders);
    headers.remove("If-Match");
    operation.getVersion().ifPresent(version -> headers.put("If-Match", version));
    ScimResponse response = handleRequest(bulkUriInfos.getBaseUri() + path, method, body, headers, context);
    boolean isError = response.getHttpStatus() >= 300;
    String location = null;
    if (response.getBody() != null && !isError)
    {
      location = response.getBody()
                         .path(AttributeNames.RFC7643.META)
                         .path(AttributeNames.RFC7643.LOCATION)
                         .asText(null);
    }
    boolean returnResource = serviceProvider.getBulkConfig().isReturnResourcesEnabled()
                             && operation.isReturnResource()
                                         .orElse(serviceProvider.getBulkConfig().isReturnResourcesByDefault());
    return BulkResponseOperation.builder()
                                                                    .method(method)
                                                                    .bulkId(operation.getBulkId().orElse(null))
                                                                    .version(response.getHttpHeaders().get("ETag"))
                                                                    .location(location)
                                                                    .status(response.getHttpStatus())
                                                                    .response(isError || returnResource
                                                                      ? response.getBody() : null)
                                                                    .build();
  }

  private static String replaceBulkIds(String text, Map<String, String> resolvedBulkIds)
  {
    String result = text;
    for ( Map.Entry<String, String> bulkId : resolvedBulkIds.entrySet() )
    {
      result = result.replace(BULK_ID_PREFIX + bulkId.getKey(), bulkId.getValue());
    }
    return result;
  }

  private static BulkResponseOperation toBulkError(BulkRequestOperation operation,
                                                                                      ScimException error)
  {
    return BulkResponseOperation.builder()
                                                                    .method(operation.getMethod())
                                                                    .bulkId(operation.getBulkId().orElse(null))
                                                                    .status(error.getStatus())
                                                                    .response(new ErrorResponse(error))
                                                                    .build();
  }
}
