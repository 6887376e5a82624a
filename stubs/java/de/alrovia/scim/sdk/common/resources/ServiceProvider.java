/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.resources;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.resources.complex.BulkConfig;
import de.alrovia.scim.sdk.common.resources.complex.ChangePasswordConfig;
import de.alrovia.scim.sdk.common.resources.complex.ETagConfig;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.resources.complex.SortConfig;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;


/**
 * the configuration of a SCIM service provider (RFC 7643 section 5). The flags that steer the default values of the
 * server are no part of the document and are held as plain fields.
 */
@Getter
public class ServiceProvider extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig";

  /**
   * fill in the default values of the schema on requests
   */
  private boolean useDefaultValuesOnRequest;

  /**
   * fill in the default values of the schema on responses
   */
  private boolean useDefaultValuesOnResponse;

  public ServiceProvider()
  {
    setSchemas(Set.of(SCHEMA));
  }

  /**
   * copies the given service provider configuration document
   */
  public ServiceProvider(JsonNode jsonNode)
  {
    super(jsonNode);
  }

  /**
   * @param caseInsensitiveValidation not held: the server always compares attribute names without regard to case
   * @param ignoreRequiredAttributesOnResponse not held: the server does not check its responses
   * @param ignoreRequiredExtensionsOnResponse not held: the server does not check its responses
   */
  @Builder
  public ServiceProvider(List<AuthenticationScheme> authenticationSchemes,
                         PatchConfig patchConfig,
                         BulkConfig bulkConfig,
                         FilterConfig filterConfig,
                         ChangePasswordConfig changePasswordConfig,
                         SortConfig sortConfig,
                         ETagConfig eTagConfig,
                         boolean caseInsensitiveValidation,
                         boolean useDefaultValuesOnRequest,
                         boolean useDefaultValuesOnResponse,
                         boolean ignoreRequiredAttributesOnResponse,
                         boolean ignoreRequiredExtensionsOnResponse)
  {
    this();
    setAttribute("authenticationSchemes", authenticationSchemes);
    setAttribute("patch", patchConfig == null ? PatchConfig.builder().build() : patchConfig);
    setAttribute("bulk", bulkConfig == null ? BulkConfig.builder().build() : bulkConfig);
    setAttribute("filter", filterConfig == null ? FilterConfig.builder().build() : filterConfig);
    setAttribute("changePassword",
                 changePasswordConfig == null ? ChangePasswordConfig.builder().build() : changePasswordConfig);
    setAttribute("sort", sortConfig == null ? SortConfig.builder().build() : sortConfig);
    setAttribute("etag", eTagConfig == null ? ETagConfig.builder().build() : eTagConfig);
    setMeta(Meta.builder().resourceType("ServiceProviderConfig").build());
    this.useDefaultValuesOnRequest = useDefaultValuesOnRequest;
    this.useDefaultValuesOnResponse = useDefaultValuesOnResponse;
  }

  public PatchConfig getPatchConfig()
  {
    return getObjectAttribute("patch", PatchConfig.class).orElseGet(PatchConfig::new);
  }

  public BulkConfig getBulkConfig()
  {
    return getObjectAttribute("bulk", BulkConfig.class).orElseGet(BulkConfig::new);
  }

  public FilterConfig getFilterConfig()
  {
    return getObjectAttribute("filter", FilterConfig.class).orElseGet(FilterConfig::new);
  }

  public ChangePasswordConfig getChangePasswordConfig()
  {
    return getObjectAttribute("changePassword", ChangePasswordConfig.class).orElseGet(ChangePasswordConfig::new);
  }

  public SortConfig getSortConfig()
  {
    return getObjectAttribute("sort", SortConfig.class).orElseGet(SortConfig::new);
  }

  public ETagConfig getETagConfig()
  {
    return getObjectAttribute("etag", ETagConfig.class).orElseGet(ETagConfig::new);
  }
}
