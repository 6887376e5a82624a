package de.alrovia.scim.sdk.keycloak.scim;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.keycloak.auth.Authentication;
import de.alrovia.scim.sdk.keycloak.auth.ScimAuthorization;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.logger.RequestLogger;
import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;
import de.alrovia.scim.sdk.keycloak.scim.resourceendpoint.ResourceEndpointProvider;
import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;

import jakarta.persistence.OptimisticLockException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.StaleObjectStateException;
import org.hibernate.StaleStateException;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implements a REST endpoint for the SCIM http requests of a resource server
 */
public class ScimResourceServerEndpoint extends AbstractEndpoint
{

  private static final Logger log = LoggerFactory.getLogger(ScimResourceServerEndpoint.class);

  private Authentication authentication;

  public ScimResourceServerEndpoint(KeycloakSession keycloakSession, Authentication authentication)
  {
    super(keycloakSession);
    this.authentication = authentication;
  }

  /**
   * handles all incoming POST-requests that are made to this endpoint
   *
   * @return the server response
   */
  @POST
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handleScimPostRequest(String requestBody)
  {
    // The pattern accepts any sub-path and every verb shares handleScimRequest, so this class does
    // not branch on the path itself.
    return handleScimRequest(requestBody);
  }

  /**
   * handles all incoming GET-requests that are made to this endpoint
   *
   * @return the servers response
   */
  @GET
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handleScimGetRequest()
  {
    // GET carries no body, so null is passed on as the request body.
    return handleScimRequest(null);
  }

  /**
   * handles all incoming PUT-requests that are made to this endpoint
   *
   * @return the servers response
   */
  @PUT
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handleScimPutRequest(String requestBody)
  {
    return handleScimRequest(requestBody);
  }

  /**
   * handles all incoming PATCH-requests that are made to this endpoint
   *
   * @return the servers response
   */
  @PATCH
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handleScimPatchRequest(String requestBody)
  {
    return handleScimRequest(requestBody);
  }

  /**
   * handles all incoming DELETE-requests that are made to this endpoint
   *
   * @return the servers response
   */
  @DELETE
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handleScimDeleteRequest(String requestBody)
  {
    return handleScimRequest(requestBody);
  }

  /**
   * handles the scim request
   *
   * @return the response
   */
  public Response handleScimRequest(String requestBody)
  {
    // A new authorization is built for every request, so nothing authenticated is shared between
    // requests.
    ScimAuthorization scimAuthorization = new ScimAuthorization(getKeycloakSession(), authentication);
    // check that the SCIM service provider feature is activated
    Optional<ScimServiceProviderEntity> serviceProviderEntity = Optional.ofNullable(scimAuthorization.getScimServiceProviderEntity());

    // A missing provider and a disabled provider both give 404 rather than an authorization error.
    // A realm without active SCIM therefore looks like an unknown endpoint.
    if (serviceProviderEntity.isEmpty())
    {
      log.debug("No SCIM service provider found for realm '{}'",
                getKeycloakSession().getContext().getRealm().getName());
      throw new NotFoundException();
    }

    if (!serviceProviderEntity.get().isEnabled())
    {
      log.debug("SCIM service provider for realm '{}' is disabled",
                getKeycloakSession().getContext().getRealm().getName());
      throw new NotFoundException();
    }

    // create the resource endpoint
    ResourceEndpoint resourceEndpoint = ResourceEndpointProvider.getResourceEndpointProvider()
                                                                .getResourceEndpoint(getKeycloakSession());
    // extract the http request method
    HttpRequest request = getKeycloakSession().getContext().getHttpRequest();
    // The method name must match an HttpMethod constant exactly, otherwise valueOf throws
    // IllegalArgumentException.
    HttpMethod httpMethod = HttpMethod.valueOf(request.getHttpMethod());

    // the keycloak specific context
    ScimResourceKeycloakContext scimResourceKeycloakContext = new ScimResourceKeycloakContext(getKeycloakSession(),
                                                                                              httpMethod,
                                                                                              scimAuthorization);

    return handleScimRequest(requestBody,
                             resourceEndpoint,
                             scimResourceKeycloakContext,
                             null,
                             new RequestLogger(getKeycloakSession()));
  }

  @Override
  protected RetryStrategy getRetryStrategy(AtomicReference<KeycloakSession> sessionReference,
                                           RequestLogger requestLogger)
  {
    // Concurrent-update failures from JPA and Hibernate lead to another attempt, up to the
    // configured number of retries.
    return new RetryStrategy(ScimPluginConfiguration.getUpdateRetryAttempts(),
                             List.of(OptimisticLockException.class,
                                     StaleObjectStateException.class,
                                     StaleStateException.class,
                                     // a row that a concurrent request created first, e.g. a client's access role
                                     ModelDuplicateException.class),
                             requestLogger);
  }
}
