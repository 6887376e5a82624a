// Stand-in for the SCIM SDK's client list builder: lists or searches resources with filter, sorting and paging.
package de.alrovia.scim.sdk.client.builder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.http.HttpResponse;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.constants.HttpStatus;
import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.response.ListResponse;
import de.alrovia.scim.sdk.common.utils.JsonHelper;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.utils.URIBuilder;


/**
 * builds a list request (GET on the endpoint) or a search request (POST on endpoint/.search)
 *
 * @param <T> the type of the listed resources
 */
public class ListBuilder<T extends ResourceNode>
{

  /**
   * the schema of the body of a search request
   */
  private static final String SEARCH_REQUEST_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:SearchRequest";

  private final ScimRequestBuilder scimRequestBuilder;

  private final Class<T> type;

  private final String endpoint;

  private Long startIndex;

  private Integer count;

  private String filter;

  private String sortBy;

  private String[] excludedAttributes;

  public ListBuilder(ScimRequestBuilder scimRequestBuilder, Class<T> type, String endpoint)
  {
    this.scimRequestBuilder = scimRequestBuilder;
    this.type = type;
    this.endpoint = endpoint;
  }

  /**
   * the 1-based index of the first resource to return
   */
  public ListBuilder<T> startIndex(long startIndex)
  {
    this.startIndex = startIndex;
    return this;
  }

  /**
   * the maximum number of resources to return in one response
   */
  public ListBuilder<T> count(int count)
  {
    this.count = count;
    return this;
  }

  /**
   * starts an empty filter expression
   */
  public FilterBuilder filter()
  {
    return new FilterBuilder();
  }

  /**
   * starts a filter expression with the given comparison
   */
  public FilterBuilder filter(String attributeName, Comparator comparator, String value)
  {
    FilterBuilder filterBuilder = new FilterBuilder();
    filterBuilder.append(null, attributeName, comparator, value);
    return filterBuilder;
  }

  /**
   * the attributes the remote provider shall not return. Null returns all attributes
   */
  public ListBuilder<T> excludedAttributes(String... excludedAttributes)
  {
    this.excludedAttributes = excludedAttributes;
    return this;
  }

  /**
   * the attribute to sort the resources by
   */
  public ListBuilder<T> sortBy(String sortBy)
  {
    this.sortBy = sortBy;
    return this;
  }

  /**
   * sends the request as GET with query parameters
   */
  public ListRequest get()
  {
    return new ListRequest(HttpMethod.GET);
  }

  /**
   * sends the request as POST to endpoint/.search
   */
  public ListRequest post()
  {
    return new ListRequest(HttpMethod.POST);
  }

  /**
   * builds a filter expression from comparisons
   */
  public class FilterBuilder
  {

    private final StringBuilder expression = new StringBuilder();

    /**
     * adds a comparison joined with "or" to the expression
     */
    public FilterBuilder or(String attributeName, Comparator comparator, String value)
    {
      append("or", attributeName, comparator, value);
      return this;
    }

    /**
     * writes the comparison, e.g. 'userName EQ "alice"'. The comparators and the logical operator are lower case if
     * the client configuration asks for it
     */
    private void append(String logicalOperator, String attributeName, Comparator comparator, String value)
    {
      boolean lowerCase = scimRequestBuilder.getScimClientConfig().isUseLowerCaseInFilterComparators();
      if (logicalOperator != null && expression.length() > 0)
      {
        expression.append(' ').append(lowerCase ? logicalOperator : logicalOperator.toUpperCase()).append(' ');
      }
      expression.append(attributeName)
                .append(' ')
                .append(lowerCase ? comparator.getValue() : comparator.getValue().toUpperCase());
      if (!Comparator.PR.equals(comparator))
      {
        expression.append(' ').append(TextNode.valueOf(value));
      }
    }

    /**
     * sets the expression as filter of the list request
     */
    public ListBuilder<T> build()
    {
      filter = expression.length() == 0 ? null : expression.toString();
      return ListBuilder.this;
    }
  }

  /**
   * sends the list request
   */
  public class ListRequest
  {

    private final HttpMethod httpMethod;

    private ListRequest(HttpMethod httpMethod)
    {
      this.httpMethod = httpMethod;
    }

    /**
     * sends one request with the set paging parameters
     */
    public ServerResponse<ListResponse<T>> sendRequest()
    {
      return sendRequest(startIndex, count);
    }

    /**
     * retrieves all matching resources, page by page. Each page asks for the set count or else for the maximum
     * results of the remote provider's filter configuration
     *
     * @return the response holding all resources or the first failed response
     */
    public ServerResponse<ListResponse<T>> getAll()
    {
      Integer pageSize = Optional.ofNullable(count)
                                 .orElseGet(() -> Optional.ofNullable(scimRequestBuilder.getServiceProvider())
                                                          .map(ServiceProvider::getFilterConfig)
                                                          .map(filterConfig -> filterConfig.getMaxResults())
                                                          .filter(maxResults -> maxResults > 0)
                                                          .orElse(null));
      long firstIndex = Optional.ofNullable(startIndex).orElse(1L);
      long nextIndex = firstIndex;
      List<T> resources = new ArrayList<>();
      ServerResponse<ListResponse<T>> response;
      List<T> pageResources;
      long totalResults;
      do
      {
        response = sendRequest(nextIndex, pageSize);
        if (!response.isSuccess())
        {
          return response;
        }
        ListResponse<T> page = response.getResource();
        pageResources = page.getListedResources();
        totalResults = page.getTotalResults();
        resources.addAll(pageResources);
        nextIndex += pageResources.size();
      }
      while (!pageResources.isEmpty() && nextIndex <= totalResults);

      ListResponse<T> allResources = new ListResponse<>(resources, totalResults, resources.size(), firstIndex);
      HttpResponse lastResponse = response.getHttpResponse();
      HttpResponse httpResponse = HttpResponse.builder()
                                              .httpStatusCode(lastResponse.getHttpStatusCode())
                                              .responseBody(allResources.toString())
                                              .responseHeaders(lastResponse.getResponseHeaders())
                                              .build();
      return new ServerResponse<>(httpResponse, true, body -> allResources);
    }

    private ServerResponse<ListResponse<T>> sendRequest(Long pageStartIndex, Integer pageCount)
    {
      ObjectNode parameters = new ObjectNode(JsonNodeFactory.instance);
      Optional.ofNullable(filter).ifPresent(value -> parameters.put("filter", value));
      Optional.ofNullable(pageStartIndex).ifPresent(value -> parameters.put(AttributeNames.RFC7643.START_INDEX, value));
      Optional.ofNullable(pageCount).ifPresent(value -> parameters.put("count", value));
      Optional.ofNullable(sortBy).ifPresent(value -> parameters.put("sortBy", value));
      Optional.ofNullable(excludedAttributes).ifPresent(value -> {
        parameters.putArray("excludedAttributes").addAll(Arrays.stream(value).map(TextNode::valueOf).toList());
      });

      String url = scimRequestBuilder.getBaseUrl() + endpoint;
      ObjectNode searchRequest = null;
      if (HttpMethod.GET.equals(httpMethod))
      {
        url = toQueryUrl(url, parameters);
      }
      else
      {
        url += "/.search";
        searchRequest = new ObjectNode(JsonNodeFactory.instance);
        searchRequest.putArray(AttributeNames.RFC7643.SCHEMAS).add(SEARCH_REQUEST_SCHEMA);
        searchRequest.setAll(parameters);
      }
      return scimRequestBuilder.sendRequest(httpMethod,
                                            url,
                                            searchRequest,
                                            status -> status == HttpStatus.OK,
                                            body -> new ListResponse<>(JsonHelper.readJsonDocument(body), type));
    }

    /**
     * appends the parameters as query to the url. Multivalued parameters are joined with commas
     */
    private String toQueryUrl(String url, ObjectNode parameters)
    {
      try
      {
        URIBuilder uriBuilder = new URIBuilder(url);
        parameters.fields().forEachRemaining(parameter -> {
          JsonNode value = parameter.getValue();
          List<String> values = new ArrayList<>();
          value.forEach(element -> values.add(element.asText()));
          uriBuilder.addParameter(parameter.getKey(), value.isArray() ? String.join(",", values) : value.asText());
        });
        return uriBuilder.build().toString();
      }
      catch (URISyntaxException ex)
      {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }
  }
}
