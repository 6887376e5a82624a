package de.alrovia.scim.sdk.keycloak.administration.backend;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.keycloak.logger.RequestLogger;
import de.alrovia.scim.sdk.keycloak.scim.AbstractEndpoint;
import de.alrovia.scim.sdk.keycloak.scim.RetryStrategy;
import de.alrovia.scim.sdk.keycloak.scim.resourceendpoint.ResourceEndpointProvider;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;

/**
 * the REST endpoint of the SCIM backend administration: hands the requests of an authenticated SCIM admin to the
 * resource endpoint of {@link ScimBackendConfiguration}
 */
public class ScimBackendEndpoint extends AbstractEndpoint
{

  /**
   * left: the admin holds the role 'scim-admin' of the master realm, right: the ids of the realms the admin is
   * authorized for
   */
  private final Pair<Boolean, Set<String>> authenticationDetails;

  /**
   * The authentication details come from an authentication done before this endpoint is created.
   * They are stored unchanged and handed to the context of every request.
   */
  public ScimBackendEndpoint(KeycloakSession keycloakSession, Pair<Boolean, Set<String>> authenticationDetails)
  {
    super(keycloakSession);
    this.authenticationDetails = authenticationDetails;
  }

  /**
   * The pattern matches every sub path, including an empty one. The path is not read here; all
   * five verbs go through the same method with the whole request.
   */
  @POST
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handlePostRequest(String requestBody)
  {
    return handleScimRequest(requestBody);
  }

  @GET
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handleGetRequest()
  {
    // A GET carries no body, so null is handed on as the request body.
    return handleScimRequest(null);
  }

  @PUT
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handlePutRequest(String requestBody)
  {
    return handleScimRequest(requestBody);
  }

  @PATCH
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handlePatchRequest(String requestBody)
  {
    return handleScimRequest(requestBody);
  }

  @DELETE
  @Path("/{s:.*}")
  @Produces("application/scim+json")
  public Response handleDeleteRequest(String requestBody)
  {
    return handleScimRequest(requestBody);
  }

  @Override
  public Response handleScimRequest(String requestBody)
  {
    KeycloakSession keycloakSession = getKeycloakSession();
    // valueOf throws for a name not in HttpMethod. Only the five annotated verbs reach this
    // method.
    HttpMethod httpMethod = HttpMethod.valueOf(keycloakSession.getContext().getHttpRequest().getHttpMethod());
    // A new context is built for each request, so nothing request-specific outlives the call,
    // while the authentication details are shared.
    BackendRequestContext context = new BackendRequestContext(keycloakSession, httpMethod, authenticationDetails);
    // a changed configuration reaches the SCIM endpoints of the realms at once
    Runnable afterChange = () -> ResourceEndpointProvider.getResourceEndpointProvider()
                                                         .configChange(getKeycloakSession());
    // The runnable calls getKeycloakSession() when it runs instead of using the local variable,
    // and the shared endpoint is used for every realm.
    return handleScimRequest(requestBody,
                             ScimBackendConfiguration.getResourceEndpoint(),
                             context,
                             afterChange,
                             new RequestLogger(keycloakSession));
  }

  /**
   * the configuration is not changed concurrently, so a failed request is not retried
   */
  @Override
  protected RetryStrategy getRetryStrategy(AtomicReference<KeycloakSession> sessionReference,
                                           RequestLogger requestLogger)
  {
    return new RetryStrategy(0, List.of(), requestLogger);
  }
}
