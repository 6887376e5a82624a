// Stand-in for the SCIM SDK's client bulk builder: collects bulk operations and sends them to the /Bulk endpoint.
package de.alrovia.scim.sdk.client.builder;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.http.HttpResponse;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.HttpStatus;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.request.BulkRequest;
import de.alrovia.scim.sdk.common.request.BulkRequestOperation;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.response.BulkResponse;
import de.alrovia.scim.sdk.common.response.BulkResponseOperation;
import de.alrovia.scim.sdk.common.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;


/**
 * collects the operations of a bulk request and sends them to the /Bulk endpoint
 */
public class BulkBuilder
{

  private final ScimRequestBuilder scimRequestBuilder;

  /**
   * the operations collected so far
   */
  @Getter
  private final List<BulkRequestOperation> bulkRequestOperationList = new ArrayList<>();

  /**
   * the number of errors after which the remote provider stops processing the request
   */
  private Integer failOnErrors;

  public BulkBuilder(ScimRequestBuilder scimRequestBuilder)
  {
    this.scimRequestBuilder = scimRequestBuilder;
  }

  public BulkBuilder failOnErrors(Integer failOnErrors)
  {
    this.failOnErrors = failOnErrors;
    return this;
  }

  /**
   * starts an operation on the endpoint, e.g. a POST that creates a resource
   */
  public BulkRequestOperationCreator bulkRequestOperation(String endpoint)
  {
    return new BulkRequestOperationCreator(endpoint);
  }

  /**
   * starts an operation on a single resource of the endpoint, e.g. a PUT or PATCH
   */
  public BulkRequestOperationCreator bulkRequestOperation(String endpoint, String resourceId)
  {
    return new BulkRequestOperationCreator(endpoint + "/" + resourceId);
  }

  /**
   * sends the operations in one request
   */
  public ServerResponse<BulkResponse> sendRequest()
  {
    return sendRequest(false);
  }

  /**
   * sends the operations. If automatic splitting is enabled and there are more operations than the remote provider's
   * bulk configuration allows, they are sent in several requests whose results are joined into one response
   *
   * @param runSplitRequestsParallel if the split requests are sent in parallel
   * @return the joined response, or the first failed response of the split requests
   */
  public ServerResponse<BulkResponse> sendRequest(boolean runSplitRequestsParallel)
  {
    int maxOperations = Optional.ofNullable(scimRequestBuilder.getServiceProvider())
                                .filter(serviceProvider -> scimRequestBuilder.getScimClientConfig()
                                                                             .isEnableAutomaticBulkRequestSplitting())
                                .map(ServiceProvider::getBulkConfig)
                                .map(bulkConfig -> bulkConfig.getMaxOperations())
                                .orElse(0);
    if (maxOperations <= 0 || bulkRequestOperationList.size() <= maxOperations)
    {
      return send(bulkRequestOperationList);
    }
    List<List<BulkRequestOperation>> partitions = new ArrayList<>();
    for ( int i = 0 ; i < bulkRequestOperationList.size() ; i += maxOperations )
    {
      partitions.add(bulkRequestOperationList.subList(i,
                                                      Math.min(i + maxOperations, bulkRequestOperationList.size())));
    }
    List<ServerResponse<BulkResponse>> responses = (runSplitRequestsParallel ? partitions.parallelStream()
      : partitions.stream()).map(this::send).toList();
    Optional<ServerResponse<BulkResponse>> failedResponse = responses.stream()
                                                                     .filter(response -> !response.isSuccess())
                                                                     .findFirst();
    if (failedResponse.isPresent())
    {
      return failedResponse.get();
    }
    List<BulkResponseOperation> operations = new ArrayList<>();
    responses.forEach(response -> operations.addAll(response.getResource().getBulkResponseOperations()));
    BulkResponse bulkResponse = new BulkResponse(operations);
    HttpResponse lastResponse = responses.get(responses.size() - 1).getHttpResponse();
    HttpResponse httpResponse = HttpResponse.builder()
                                            .httpStatusCode(lastResponse.getHttpStatusCode())
                                            .responseBody(bulkResponse.toString())
                                            .responseHeaders(lastResponse.getResponseHeaders())
                                            .build();
    return new ServerResponse<>(httpResponse, true, body -> bulkResponse);
  }

  private ServerResponse<BulkResponse> send(List<BulkRequestOperation> operations)
  {
    BulkRequest bulkRequest = BulkRequest.builder()
                                         .failOnErrors(failOnErrors)
                                         .bulkRequestOperation(operations)
                                         .build();
    return scimRequestBuilder.sendRequest(HttpMethod.POST,
                                          scimRequestBuilder.getBaseUrl() + "/Bulk",
                                          bulkRequest,
                                          status -> status == HttpStatus.OK,
                                          body -> new BulkResponse(JsonHelper.readJsonDocument(body)));
  }

  /**
   * builds a single operation of the bulk request
   */
  public class BulkRequestOperationCreator
  {

    private final BulkRequestOperation.BulkRequestOperationBuilder operationBuilder;

    private BulkRequestOperationCreator(String path)
    {
      this.operationBuilder = BulkRequestOperation.builder().path(path);
    }

    public BulkRequestOperationCreator bulkId(String bulkId)
    {
      operationBuilder.bulkId(bulkId);
      return this;
    }

    public BulkRequestOperationCreator method(HttpMethod method)
    {
      operationBuilder.method(method);
      return this;
    }

    public BulkRequestOperationCreator data(JsonNode data)
    {
      operationBuilder.data(data);
      return this;
    }

    /**
     * adds the operation to the bulk request
     *
     * @return the bulk builder for the next operation
     */
    public BulkBuilder next()
    {
      bulkRequestOperationList.add(operationBuilder.build());
      return BulkBuilder.this;
    }
  }
}
