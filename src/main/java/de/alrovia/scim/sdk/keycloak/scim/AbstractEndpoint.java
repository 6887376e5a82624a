package de.alrovia.scim.sdk.keycloak.scim;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.keycloak.logger.RequestLogger;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;
import de.alrovia.scim.sdk.server.response.ScimResponse;

import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.keycloak.http.HttpRequest;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * the base of the JAX-RS resources that hand a http request to a SCIM {@link ResourceEndpoint}. If handling the
 * request fails with an exception that the {@link RetryStrategy} of the subclass retries, the request is handled
 * again in a fresh keycloak session and transaction
 */
public abstract class AbstractEndpoint implements KeycloakSessionHelper
{

  /**
   * the session the request is currently handled in; it is replaced by a fresh session while a request is retried
   */
  private KeycloakSession keycloakSession;

  /**
   * true while a failed request is handled again
   */
  private boolean retryRunning;

  public AbstractEndpoint(KeycloakSession keycloakSession)
  {
    this.keycloakSession = keycloakSession;
  }

  /**
   * handles the request with the given body. It is called again to retry a failed request; then
   * {@link #getKeycloakSession()} returns the fresh session of the retry
   *
   * @param requestBody the body of the request or null
   * @return the response
   */
  public abstract Response handleScimRequest(String requestBody);

  /**
   * @param sessionReference refers to the session of the current attempt
   * @param requestLogger the logger of the current request
   * @return the strategy that decides which failures are retried and how often
   */
  protected abstract RetryStrategy getRetryStrategy(AtomicReference<KeycloakSession> sessionReference,
                                                    RequestLogger requestLogger);

  /**
   * hands the current http request to the resource endpoint and retries it if it fails with an exception of the
   * retry strategy
   *
   * @param requestBody the body of the request or null
   * @param resourceEndpoint the endpoint that handles the request
   * @param context the context of the request that is handed to the resource handlers
   * @param afterChange runs after a request other than GET succeeded, in its transaction, e.g. to announce a
   *          changed configuration; may be null
   * @param requestLogger the logger of the request
   * @return the response of the resource endpoint
   */
  protected Response handleScimRequest(String requestBody,
                                       ResourceEndpoint resourceEndpoint,
                                       Context context,
                                       Runnable afterChange,
                                       RequestLogger requestLogger)
  {
    // a retry calls handleScimRequest(String) again, which comes back here; that nested call must
    // only process the request, not log it again or start another retry strategy inside the
    // running one
    if (retryRunning)
    {
      return processRequest(requestBody, resourceEndpoint, context, afterChange);
    }
    requestLogger.logRequest(requestBody);
    // the session of the http request is kept aside: the rollback and the fresh sessions of the
    // retries are taken from it even while keycloakSession points to a retry session
    KeycloakSession requestSession = keycloakSession;
    // lets the retry strategy of the subclass see the session of the current attempt; retry() sets
    // it to each fresh session
    AtomicReference<KeycloakSession> sessionReference = new AtomicReference<>(requestSession);
    RetryStrategy retryStrategy = getRetryStrategy(sessionReference, requestLogger);
    try
    {
      Response response = retryStrategy.execute(attempt -> {
        // the first attempt runs in the session and transaction of the http request itself
        if (attempt == 1)
        {
          return processRequest(requestBody, resourceEndpoint, context, afterChange);
        }
        // the failed attempt leaves nothing behind and holds no locks that the retry would wait for
        KeycloakTransactionManager transactionManager = requestSession.getTransactionManager();
        // only an active transaction is rolled back
        if (transactionManager.isActive())
        {
          transactionManager.rollback();
        }
        // each retry runs in a new session with its own transaction. The context of the request
        // session is handed on, because processRequest reads the http request from the session's
        // context
        return KeycloakModelUtils.runJobInTransactionWithResult(requestSession.getKeycloakSessionFactory(),
                                                                requestSession.getContext(),
                                                                session -> retry(session,
                                                                                 sessionReference,
                                                                                 requestBody),
                                                                "scim-request-retry");
      });
      // only the response of the last attempt is logged, once per request
      requestLogger.logResponse(response);
      return response;
    }
    catch (RuntimeException ex)
    {
      // the failure is logged once, when it is not retried or the retries are used up, and is
      // rethrown unchanged
      requestLogger.logFailure(requestBody, ex);
      throw ex;
    }
  }

  /**
   * handles the request again within the given fresh session
   */
  private Response retry(KeycloakSession session,
                         AtomicReference<KeycloakSession> sessionReference,
                         String requestBody)
  {
    KeycloakSession requestSession = keycloakSession;
    // subclasses read the session through getKeycloakSession(), so it is swapped for the retry;
    // the finally block restores it even if the retry fails, so a further attempt starts from the
    // request session again
    keycloakSession = session;
    sessionReference.set(session);
    // makes the nested handleScimRequest call process the request directly
    retryRunning = true;
    try
    {
      return handleScimRequest(requestBody);
    }
    finally
    {
      keycloakSession = requestSession;
      retryRunning = false;
    }
  }

  /**
   * hands the request to the resource endpoint. The changes are written to the database before the response is
   * returned, so that a conflict with a concurrent request shows up here where it can be retried. An error response
   * rolls the transaction back
   */
  private Response processRequest(String requestBody,
                                  ResourceEndpoint resourceEndpoint,
                                  Context context,
                                  Runnable afterChange)
  {
    // the session of the current attempt, either the request session or a retry session
    KeycloakSession session = getKeycloakSession();
    HttpRequest request = session.getContext().getHttpRequest();
    // a method name that HttpMethod does not know makes valueOf throw an IllegalArgumentException
    HttpMethod httpMethod = HttpMethod.valueOf(request.getHttpMethod());
    // header names are case-insensitive; several values of one header are joined with commas, e.g.
    // "Accept: a" and "Accept: b" become "a,b"
    Map<String, String> httpHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    request.getHttpHeaders()
           .getRequestHeaders()
           .forEach((name, values) -> httpHeaders.put(name, String.join(",", values)));
    ScimResponse scimResponse = resourceEndpoint.handleRequest(request.getUri().getRequestUri().toString(),
                                                               httpMethod,
                                                               requestBody,
                                                               httpHeaders,
                                                               context);
    // an error status undoes whatever the handler changed. Nothing is thrown, so an error response
    // is never retried
    if (scimResponse.getHttpStatus() >= 400)
    {
      session.getTransactionManager().setRollbackOnly();
      return scimResponse.buildResponse();
    }
    // runs only for a successful request other than GET, and before the flush so that its changes
    // are flushed as well
    if (afterChange != null && !HttpMethod.GET.equals(httpMethod))
    {
      afterChange.run();
    }
    // the flush makes a conflict with a concurrent request fail here, inside the retry strategy,
    // and not at the commit where it could no longer be retried
    getEntityManager(session).flush();
    return scimResponse.buildResponse();
  }

  /**
   * @return the keycloak session the request is currently handled in
   */
  public KeycloakSession getKeycloakSession()
  {
    return keycloakSession;
  }
}
