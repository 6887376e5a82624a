/*
 * Fetches a remote SCIM provider's meta-configuration (service provider config, schemas and
 * resource types) through a request builder from ScimRequestBuilderCreator. It also builds a fixed
 * default meta-configuration from classpath documents without any network access. Every fetch
 * failure, whether thrown while sending or reported by an unsuccessful response, surfaces as
 * PreconditionFailedException whose message names the provider's base URL, so a caller can show it
 * directly.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.builder.config.MetaConfigRequestDetails;
import de.alrovia.scim.sdk.client.resources.MetaConfiguration;
import de.alrovia.scim.sdk.client.resources.ResourceType;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.exceptions.PreconditionFailedException;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.BulkConfig;
import de.alrovia.scim.sdk.common.resources.complex.ChangePasswordConfig;
import de.alrovia.scim.sdk.common.resources.complex.ETagConfig;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.resources.complex.SortConfig;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loads the configuration from the remote provider
 */
public final class RemoteProviderConfigLoader
{

  private static final Logger log = LoggerFactory.getLogger(RemoteProviderConfigLoader.class);

  /**
   * loads and parses the meta-configuration of the remote SCIM provider
   *
   * @param scimRemoteProvider the database-entity of the SCIM remote provider
   * @return the parsed meta-configuration
   * @throws PreconditionFailedException if the meta-configuration could not be loaded
   */
  public MetaConfiguration loadConfigurationFromRemoteProvider(ScimRemoteProviderEntity scimRemoteProvider)
  {
    // The builder is created for each call and closed by try-with-resources once the response has
    // been read, also when an exception leaves the block.
    try (ScimRequestBuilder scimRequestBuilder = ScimRequestBuilderCreator.createScimRequestBuilder(scimRemoteProvider))
    {
      // No options are set, so the request runs with the defaults of the request details builder.
      MetaConfigRequestDetails requestDetails = MetaConfigRequestDetails.builder().build();
      ServerResponse<MetaConfiguration> response;
      try
      {
        // Sending gets its own try so that exceptions thrown during the call are kept apart from a
        // response that arrived but failed, which is checked after this block.
        response = scimRequestBuilder.loadMetaConfiguration(requestDetails).sendRequest();
      }
      catch (Exception ex)
      {
        // The deepest cause usually holds the readable reason, such as a refused connection
        // wrapped several times. If there is no root cause or its message is null, the Optional
        // falls back to the top-level exception's message.
        String cause = Optional.ofNullable(ExceptionUtils.getRootCause(ex))
                               .map(Throwable::getMessage)
                               .orElse(ex.getMessage());
        String errorMessage = String.format("Failed to load meta-configuration from remote SCIM provider: %s\n"
                                            + "\terrorMessage: %s",
                                            scimRemoteProvider.getBaseUrl(),
                                            cause);
        // The original exception stays attached as cause, so the full stack remains available to
        // whoever logs it.
        throw new PreconditionFailedException(errorMessage, ex);
      }
      // A response that arrived without success, for example a 401 for wrong credentials, becomes
      // the same exception type. Status and raw body are added for diagnosis, and there is no
      // cause to attach.
      if (!response.isSuccess())
      {
        String errorMessage = String.format("Failed to load meta-configuration from remote SCIM provider: %s\n"
                                            + "\tresponseStatus: %s\n"
                                            + "\tresponse-body: \"%s\"",
                                            scimRemoteProvider.getBaseUrl(),
                                            response.getHttpStatus(),
                                            response.getResponseBody());
        throw new PreconditionFailedException(errorMessage);
      }

      log.info("Meta Configuration from remote provider '{}' was successfully loaded", scimRemoteProvider.getName());
      // The guard keeps all schemas and resource types from being pretty-printed unless trace
      // logging is on.
      if (log.isTraceEnabled())
      {
        MetaConfiguration metaConfiguration = response.getResource();
        log.trace("loaded /ServiceProviderConfig:\n{}", metaConfiguration.getServiceProvider().toPrettyString());
        log.trace("loaded /Schemas:\n{}",
                  metaConfiguration.getSchemas().stream().map(JsonNode::toPrettyString).collect(Collectors.joining(",\n")));
        log.trace("loaded /ResourceTypes:\n{}",
                  metaConfiguration.getResourceTypes()
                                   .stream()
                                   .map(JsonNode::toPrettyString)
                                   .collect(Collectors.joining(",\n")));
      }
      // The return happens inside the try, so the builder is closed only after the resource has
      // been taken from the response.
      return response.getResource();
    }
  }

  /**
   * loads the default meta-configuration with etag, change-password and bulk disabled
   *
   * @return the new meta-configuration
   */
  public MetaConfiguration loadDefaultConfiguration()
  {
    // These are fixed capabilities that involve no remote server. Filtering is on with at most 50
    // results, and sorting and patch are on. ETag, password change and bulk are off, and the bulk
    // limits are zero to match the disabled flag.
    ServiceProvider serviceProvider = ServiceProvider.builder()
                                                     .filterConfig(FilterConfig.builder()
                                                                              .supported(true)
                                                                              .maxResults(50)
                                                                              .build())
                                                     .sortConfig(SortConfig.builder().supported(true).build())
                                                     .patchConfig(PatchConfig.builder().supported(true).build())
                                                     .eTagConfig(ETagConfig.builder().supported(false).build())
                                                     .changePasswordConfig(ChangePasswordConfig.builder()
                                                                                               .supported(false)
                                                                                               .build())
                                                     .bulkConfig(BulkConfig.builder()
                                                                           .supported(false)
                                                                           .maxOperations(0)
                                                                           .maxPayloadSize(0L)
                                                                           .build())
                                                     .build();
    // The standard User and Group resource types are read from classpath documents; List.of makes
    // the resulting list unmodifiable.
    List<ResourceType> resourceTypes = List.of(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/resourcetypes/user.json",
                                                                           ResourceType.class),
                                               JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/resourcetypes/group.json",
                                                                           ResourceType.class));
    // The matching schemas, including the enterprise user extension, come from the same classpath
    // area and are also kept in an unmodifiable list.
    List<Schema> schemas = List.of(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/schemas/users.json",
                                                               Schema.class),
                                   JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/schemas/enterprise-user.json",
                                                               Schema.class),
                                   JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/schemas/groups.json",
                                                               Schema.class));
    return MetaConfiguration.builder()
                            .serviceProvider(serviceProvider)
                            .resourceTypes(resourceTypes)
                            .schemas(schemas)
                            .build();
  }
}
