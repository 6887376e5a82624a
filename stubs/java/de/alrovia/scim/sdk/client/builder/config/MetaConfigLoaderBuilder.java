// Stand-in for the SCIM SDK's client meta-configuration loader: reads the three meta endpoints of a SCIM provider.
package de.alrovia.scim.sdk.client.builder.config;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.resources.MetaConfiguration;
import de.alrovia.scim.sdk.client.resources.ResourceType;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.constants.HttpStatus;
import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.response.ListResponse;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.utils.JsonHelper;


/**
 * loads /ServiceProviderConfig, /ResourceTypes and /Schemas of the remote provider
 */
public class MetaConfigLoaderBuilder
{

  private final ScimRequestBuilder scimRequestBuilder;

  public MetaConfigLoaderBuilder(ScimRequestBuilder scimRequestBuilder)
  {
    this.scimRequestBuilder = scimRequestBuilder;
  }

  /**
   * sends the three requests
   *
   * @return the meta-configuration or the first failed response
   */
  public ServerResponse<MetaConfiguration> sendRequest()
  {
    ServerResponse<ServiceProvider> serviceProviderResponse = scimRequestBuilder.sendRequest(HttpMethod.GET,
                                                                                             scimRequestBuilder.getBaseUrl()
                                                                                                             + "/ServiceProviderConfig",
                                                                                             null,
                                                                                             status -> status == HttpStatus.OK,
                                                                                             body -> new ServiceProvider(JsonHelper.readJsonDocument(body)));
    if (!serviceProviderResponse.isSuccess())
    {
      return new ServerResponse<>(serviceProviderResponse.getHttpResponse(), false, null);
    }
    ServerResponse<ListResponse<ResourceType>> resourceTypesResponse = scimRequestBuilder.list(ResourceType.class,
                                                                                               "/ResourceTypes")
                                                                                         .get()
                                                                                         .getAll();
    if (!resourceTypesResponse.isSuccess())
    {
      return new ServerResponse<>(resourceTypesResponse.getHttpResponse(), false, null);
    }
    ServerResponse<ListResponse<Schema>> schemasResponse = scimRequestBuilder.list(Schema.class, "/Schemas")
                                                                             .get()
                                                                             .getAll();
    if (!schemasResponse.isSuccess())
    {
      return new ServerResponse<>(schemasResponse.getHttpResponse(), false, null);
    }
    MetaConfiguration metaConfiguration = MetaConfiguration.builder()
                                                           .serviceProvider(serviceProviderResponse.getResource())
                                                           .resourceTypes(resourceTypesResponse.getResource()
                                                                                               .getListedResources())
                                                           .schemas(schemasResponse.getResource().getListedResources())
                                                           .build();
    return new ServerResponse<>(schemasResponse.getHttpResponse(), true, body -> metaConfiguration);
  }
}
