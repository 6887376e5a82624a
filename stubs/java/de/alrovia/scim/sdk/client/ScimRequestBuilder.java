// Stand-in for the SCIM SDK's client entry point: builds and sends SCIM requests to one remote SCIM provider.
package de.alrovia.scim.sdk.client;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.client.builder.BulkBuilder;
import de.alrovia.scim.sdk.client.builder.ListBuilder;
import de.alrovia.scim.sdk.client.builder.ResourceBuilder;
import de.alrovia.scim.sdk.client.builder.config.MetaConfigLoaderBuilder;
import de.alrovia.scim.sdk.client.builder.config.MetaConfigRequestDetails;
import de.alrovia.scim.sdk.client.http.HttpResponse;
import de.alrovia.scim.sdk.client.http.ScimHttpClient;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntPredicate;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;


/**
 * builds and sends the SCIM requests to a remote SCIM provider
 */
@Getter
public class ScimRequestBuilder implements AutoCloseable
{

  /**
   * the SCIM media type of request and response bodies
   */
  public static final String SCIM_MEDIA_TYPE = "application/scim+json";

  /**
   * the base url of the remote SCIM provider without a trailing slash
   */
  private final String baseUrl;

  /**
   * the client configuration
   */
  private final ScimClientConfig scimClientConfig;

  /**
   * sends the requests
   */
  private final ScimHttpClient scimHttpClient;

  /**
   * the capabilities of the remote provider: its page size for list requests and the operation limit of bulk
   * requests
   */
  @Setter
  private ServiceProvider serviceProvider;

  public ScimRequestBuilder(String baseUrl, ScimClientConfig scimClientConfig)
  {
    this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
    this.scimClientConfig = scimClientConfig;
    this.scimHttpClient = new ScimHttpClient(scimClientConfig);
  }

  /**
   * creates a resource with a POST request on the endpoint
   */
  public <T extends ResourceNode> ResourceBuilder<T> create(Class<T> type, String endpoint)
  {
    return new ResourceBuilder<>(this, type, HttpMethod.POST, endpoint);
  }

  /**
   * replaces the resource with a PUT request
   */
  public <T extends ResourceNode> ResourceBuilder<T> update(Class<T> type, String endpoint, String resourceId)
  {
    return new ResourceBuilder<>(this, type, HttpMethod.PUT, endpoint + "/" + resourceId);
  }

  /**
   * modifies the resource with a PATCH request
   */
  public <T extends ResourceNode> ResourceBuilder<T> patch(Class<T> type, String endpoint, String resourceId)
  {
    return new ResourceBuilder<>(this, type, HttpMethod.PATCH, endpoint + "/" + resourceId);
  }

  /**
   * deletes the resource
   */
  public <T extends ResourceNode> ResourceBuilder<T> delete(Class<T> type, String endpoint, String resourceId)
  {
    return new ResourceBuilder<>(this, type, HttpMethod.DELETE, endpoint + "/" + resourceId);
  }

  /**
   * lists or searches the resources of the endpoint
   */
  public <T extends ResourceNode> ListBuilder<T> list(Class<T> type, String endpoint)
  {
    return new ListBuilder<>(this, type, endpoint);
  }

  /**
   * sends several operations in one request to the /Bulk endpoint
   */
  public BulkBuilder bulk()
  {
    return new BulkBuilder(this);
  }

  /**
   * loads /ServiceProviderConfig, /ResourceTypes and /Schemas of the remote provider
   */
  public MetaConfigLoaderBuilder loadMetaConfiguration(MetaConfigRequestDetails metaConfigRequestDetails)
  {
    // The request details are ignored in this stub, unlike the SDK, which passes them to the
    // loader.
    return new MetaConfigLoaderBuilder(this);
  }

  /**
   * sends a request to the remote provider
   *
   * @param httpMethod the method of the request
   * @param uri the absolute uri of the request
   * @param body the request body or null
   * @param isExpectedStatus tells which status codes answer a successful request
   * @param resourceParser parses the body of a successful response
   * @return the response of the remote provider
   * @throws UncheckedIOException if the remote provider could not be reached
   */
  public <R> ServerResponse<R> sendRequest(HttpMethod httpMethod,
                                           String uri,
                                           JsonNode body,
                                           IntPredicate isExpectedStatus,
                                           Function<String, R> resourceParser)
  {
    RequestBuilder requestBuilder = RequestBuilder.create(httpMethod.name())
                                                  .setUri(uri)
                                                  .setHeader(HttpHeaders.ACCEPT, SCIM_MEDIA_TYPE + ", application/json");
    if (body != null)
    {
      requestBuilder.setEntity(new StringEntity(body.toString(),
                                                ContentType.create(SCIM_MEDIA_TYPE, StandardCharsets.UTF_8)));
    }
    HttpUriRequest request = requestBuilder.build();
    final HttpResponse httpResponse;
    try
    {
      httpResponse = scimHttpClient.sendRequest(request);
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(String.format("%s request to '%s' failed: %s", httpMethod, uri, ex.getMessage()),
                                     ex);
    }
    Map<String, String> expectedHeaders = Optional.ofNullable(scimClientConfig.getExpectedHttpResponseHeaders())
                                                  .orElse(Map.of());
    boolean hasExpectedHeaders = expectedHeaders.entrySet()
                                                .stream()
                                                .allMatch(header -> header.getValue()
                                                                          .equals(httpResponse.getResponseHeaders()
                                                                                              .get(header.getKey())));
    boolean success = isExpectedStatus.test(httpResponse.getHttpStatusCode()) && hasExpectedHeaders;
    return new ServerResponse<>(httpResponse, success, resourceParser);
  }

  /**
   * closes the connections to the remote provider
   */
  @Override
  public void close()
  {
    scimHttpClient.close();
  }
}
