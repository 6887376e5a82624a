package de.alrovia.scim.sdk.keycloak.scim;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.keycloak.audit.ScimAdminEventBuilder;
import de.alrovia.scim.sdk.keycloak.auth.ScimAuthorization;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.utils.UriInfos;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.keycloak.http.HttpRequest;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.OrganizationModel;
import org.keycloak.models.RoleModel;
import org.keycloak.organization.OrganizationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * custom context object that is enriched with keycloak specific helper objects
 */
public class ScimResourceKeycloakContext extends Context
{

  private static final Logger log = LoggerFactory.getLogger(ScimResourceKeycloakContext.class);

  /**
   * the current keycloak session
   */
  private final KeycloakSession keycloakSession;

  /**
   * the current http method
   */
  private final HttpMethod httpMethod;

  /**
   * we use this object to collect data about what was done during a scim http request
   */
  private ScimAdminEventBuilder adminEventAuditer;

  /**
   * reads the "returnPatchResult" query parameter of the current request
   */
  private Supplier<Boolean> returnPatchResult;

  /**
   * this flag determines if resources should be counted for listings.
   */
  private boolean countResources;

  private List<OrganizationModel> organizations;

  private Boolean isOrganizationActivated;

  public ScimResourceKeycloakContext(KeycloakSession keycloakSession, HttpMethod httpMethod, ScimAuthorization authorization)
  {
    super(authorization);
    this.keycloakSession = keycloakSession;
    this.httpMethod = httpMethod;
    // The audit builder starts without an admin, so events recorded before the authorization
    // reports an admin are built with a null admin auth.
    this.adminEventAuditer = createAnonymousEventBuilder();
    // Once the authorization hands over the admin auth, the auditer is replaced by one bound to
    // that admin; this overrides any value set earlier through setAdminEventAuditer.
    authorization.setAdminAuthConsumer(adminAuth -> this.adminEventAuditer = new ScimAdminEventBuilder(keycloakSession,
                                                                                                       adminAuth));
    // The query is read only when isReturnPatchResult is called, so the uri infos need to be set
    // by then, not at construction. The key is looked up in lower case; an absent parameter or any
    // value other than "true" (ignoring case) gives false.
    this.returnPatchResult = () -> Optional.ofNullable(getUriInfos().getQueryParameters()
                                                                    .get("returnPatchResult".toLowerCase()))
                                           .map(Boolean::valueOf)
                                           .orElse(false);
    // Listings count resources unless a caller turns this off for the request.
    this.countResources = true;
  }

  /**
   * creates an anonymous auditer
   */
  private ScimAdminEventBuilder createAnonymousEventBuilder()
  {
    return new ScimAdminEventBuilder(keycloakSession, null);
  }

  /**
   * this method will be used to retrieve the client role that is assigned to resources created by the SCIM Server API.
   * The role is created on the authenticated client if it does not exist yet. The client can only modify resources
   * that have this role assigned iff the SCIM feature "Limit Client Access" is enabled for that client.
   */
  public Optional<RoleModel> getAuthenticatedClientAccessRole()
  {
    return ((ScimAuthorization)super.getAuthorization()).getAuthenticatedClient().map(clientModel -> {
      RoleModel scimClientAccessRole = clientModel.getRole("scim-client-access");
      // The role is created on first use. Two concurrent requests for the same client can both
      // reach this branch, and the endpoint retries on ModelDuplicateException for that case.
      if (scimClientAccessRole == null)
      {
        scimClientAccessRole = clientModel.addRole("scim-client-access");
        scimClientAccessRole.setDescription("This role is assigned to resources that were created by the SCIM Server API. If the corresponding SCIM-feature\n'Limit Client Access' is enabled then the client will only be able to modify resources having this client-role.\n");
      }
      return scimClientAccessRole;
    });
  }

  /**
   * checks if organizations are activated for the SCIM service provider
   *
   * @return true if organizations are activated, else false
   */
  public boolean isOrganizationActivated()
  {
    // A null field means not yet computed; after the first call the stored value is returned
    // without reading the service provider entity again. A missing entity counts as not activated.
    return Optional.ofNullable(isOrganizationActivated).orElseGet(() -> {
      ScimAuthorization scimAuthorization = (ScimAuthorization)getAuthorization();
      isOrganizationActivated = Optional.ofNullable(scimAuthorization.getScimServiceProviderEntity())
                                        .map(ScimServiceProviderEntity::isUseOrganizations)
                                        .orElse(false);
      return this.isOrganizationActivated;
    });
  }

  /**
   * Retrieves the organizations of the current request by resolving the organization aliases. The result is cached.
   * 
   * @return List of organizations, empty if none found or if organizations are not activated
   */
  public List<OrganizationModel> getOrganizations()
  {
    // Return cached result if available
    if (organizations != null)
    {
      return organizations;
    }

    // An empty list is cached here and below as well, so the realm and alias lookups are not
    // repeated within the request.
    if (!isOrganizationActivated())
    {
      log.debug("Organizations not enabled for realm: {}", keycloakSession.getContext().getRealm().getName());
      organizations = Collections.emptyList();
      return organizations;
    }

    List<String> organizationIds = getOrganizationIds();

    if (organizationIds.isEmpty())
    {
      organizations = Collections.emptyList();
      return organizations;
    }

    OrganizationProvider organizationProvider = keycloakSession.getProvider(OrganizationProvider.class);
    // Aliases with no matching organization are dropped, so the result can be empty even when
    // aliases were given; that empty result is cached too. The order of the aliases is kept.
    this.organizations = organizationIds.stream()
                                        .map(organizationProvider::getByAlias)
                                        .filter(Objects::nonNull)
                                        .toList();

    return organizations;
  }

  /**
   * Retrieves organization aliases from various sources.
   * 
   * First try to get organizations from the client attribute kc.organizationAliases if the client is authenticated.
   * Second try to get organizations from the KC-Organization-Aliases header.
   * Third try to get organizations from the kc.organizationAliases query parameter.
   * 
   * @return List of organization aliases, empty if none found
   */
  private List<String> getOrganizationIds()
  {
    // The sources are exclusive: the first source that yields a non-empty list wins, and the
    // others are not consulted.
    ScimAuthorization scimAuthorization = (ScimAuthorization)getAuthorization();

    // First try: Check client attribute
    List<String> organizationAliases = scimAuthorization.getAuthenticatedClient()
                                                        .map(client -> Optional.ofNullable(client.getAttribute("kc.organizationAliases"))
                                                                               .map(s -> Arrays.asList(s.split("###")))
                                                                               .orElse(Collections.emptyList()))
                                                        .orElse(Collections.emptyList());

    if (!organizationAliases.isEmpty())
    {
      return organizationAliases;
    }

    HttpRequest request = getKeycloakSession().getContext().getHttpRequest();

    // Second try: Check request headers
    List<String> headerAliases = Optional.ofNullable(request.getHttpHeaders())
                                         .map(h -> h.getRequestHeader("KC-Organization-Aliases"))
                                         .orElse(Collections.emptyList());
    // getRequestHeader may return null for an absent header, hence the extra null check. Header
    // values are taken as they are and not split on "###".
    if (headerAliases != null && !headerAliases.isEmpty())
    {
      return headerAliases;
    }

    // Third try: Check query parameters
    List<String> queryAliases = request.getUri().getQueryParameters().get("kc.organizationAliases");
    if (queryAliases != null && !queryAliases.isEmpty())
    {
      return queryAliases;
    }

    return Collections.emptyList();
  }

  public boolean isReturnPatchResult()
  {
    return returnPatchResult.get();
  }

  /**
   * passes the given uri infos to the parent {@link Context} implementation
   */
  @Override
  public void setUriInfos(UriInfos uriInfos)
  {
    super.setUriInfos(uriInfos);
  }

  /**
   * passes the given function to the parent {@link Context} implementation
   */
  @Override
  public void setResourceReferenceUrl(Function<String, String> resourceReferenceUrl)
  {
    super.setResourceReferenceUrl(resourceReferenceUrl);
  }

  /**
   * passes the given function to the parent {@link Context} implementation
   */
  @Override
  public void setCrossResourceReferenceUrl(BiFunction<String, String, String> crossResourceReferenceUrl)
  {
    super.setCrossResourceReferenceUrl(crossResourceReferenceUrl);
  }

  /**
   * passes the given supplier to the parent {@link Context} implementation
   */
  @Override
  public void setRequestBodySupplier(Supplier<String> requestBodySupplier)
  {
    super.setRequestBodySupplier(requestBodySupplier);
  }

  public KeycloakSession getKeycloakSession()
  {
    return keycloakSession;
  }

  public HttpMethod getHttpMethod()
  {
    return httpMethod;
  }

  public ScimAdminEventBuilder getAdminEventAuditer()
  {
    return adminEventAuditer;
  }

  /**
   * This setter and the admin auth consumer set in the constructor both write this field;
   * whichever runs last wins.
   */
  public void setAdminEventAuditer(ScimAdminEventBuilder adminEventAuditer)
  {
    this.adminEventAuditer = adminEventAuditer;
  }

  public boolean isCountResources()
  {
    return countResources;
  }

  public void setCountResources(boolean countResources)
  {
    this.countResources = countResources;
  }
}
