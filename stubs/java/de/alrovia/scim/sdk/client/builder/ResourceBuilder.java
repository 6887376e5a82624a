// Stand-in for the SCIM SDK's client builders of single resources: sends a create, update, patch or delete request.
package de.alrovia.scim.sdk.client.builder;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.HttpStatus;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.request.PatchRequestOperation;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.utils.JsonHelper;

import java.util.List;


/**
 * sends a request that creates, replaces, patches or deletes a single resource
 *
 * @param <T> the type of the resource in the response
 */
public class ResourceBuilder<T extends ResourceNode>
{

  private final ScimRequestBuilder scimRequestBuilder;

  private final Class<T> type;

  private final HttpMethod httpMethod;

  /**
   * the path of the request relative to the base url
   */
  private final String path;

  /**
   * the request body
   */
  private JsonNode resource;

  /**
   * the request body of a patch request
   */
  private PatchOpRequest patchOpRequest;

  public ResourceBuilder(ScimRequestBuilder scimRequestBuilder, Class<T> type, HttpMethod httpMethod, String path)
  {
    this.scimRequestBuilder = scimRequestBuilder;
    this.type = type;
    this.httpMethod = httpMethod;
    this.path = path;
  }

  /**
   * sets the resource to create or the resource that replaces the existing one
   */
  public ResourceBuilder<T> setResource(JsonNode resource)
  {
    this.resource = resource;
    return this;
  }

  /**
   * sets the patch operations
   */
  public ResourceBuilder<T> setPatchResource(PatchOpRequest patchOpRequest)
  {
    this.patchOpRequest = patchOpRequest;
    this.resource = patchOpRequest;
    return this;
  }

  /**
   * sends the request. A patch request with more operations than the configured maximum is sent as several requests
   * that stop at the first failure
   *
   * @return the response of the last request that was sent
   */
  public ServerResponse<T> sendRequest()
  {
    int maxOperations = scimRequestBuilder.getScimClientConfig().getMaxPatchOperationsPerRequest();
    if (patchOpRequest == null || maxOperations <= 0 || patchOpRequest.getOperations().size() <= maxOperations)
    {
      return send(resource);
    }
    List<PatchRequestOperation> operations = patchOpRequest.getOperations();
    ServerResponse<T> response = null;
    for ( int i = 0 ; i < operations.size() ; i += maxOperations )
    {
      List<PatchRequestOperation> partition = operations.subList(i, Math.min(i + maxOperations, operations.size()));
      response = send(new PatchOpRequest(partition));
      if (!response.isSuccess())
      {
        return response;
      }
    }
    return response;
  }

  private ServerResponse<T> send(JsonNode body)
  {
    return scimRequestBuilder.sendRequest(httpMethod,
                                          scimRequestBuilder.getBaseUrl() + path,
                                          body,
                                          status -> HttpStatus.isResponseSuccessful(httpMethod, status),
                                          responseBody -> JsonHelper.readJsonDocument(responseBody, type));
  }
}
