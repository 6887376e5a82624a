package de.alrovia.scim.sdk.keycloak.logger;

import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.TreeMap;

import org.keycloak.http.HttpRequest;
import org.keycloak.models.KeycloakSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * logs the details of a SCIM http request: on debug level for every request and on error level for a request that
 * failed. The authorization header is only written if the setting "expose-auth-header" is switched on
 */
public class RequestLogger
{

  private static final Logger log = LoggerFactory.getLogger(RequestLogger.class);

  /**
   * the http method and the full url of the request
   */
  private final String requestLine;

  /**
   * the http headers of the request
   */
  private final Map<String, String> httpHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public RequestLogger(KeycloakSession keycloakSession)
  {
    HttpRequest request = keycloakSession.getContext().getHttpRequest();
    this.requestLine = String.format("%s %s", request.getHttpMethod(), request.getUri().getRequestUri());
    // Several values of one header are joined with commas, e.g. "a" and "b" give "a,b". Names that
    // differ only in case share one map entry.
    request.getHttpHeaders()
           .getRequestHeaders()
           .forEach((name, values) -> httpHeaders.put(name, String.join(",", values)));
    if (!ScimPluginConfiguration.isExposeAuthorizationDetails())
    {
      // Keeps the scheme and masks everything after the first whitespace, e.g. "Bearer abc.def"
      // gives "Bearer ***".
      httpHeaders.computeIfPresent(HttpHeaders.AUTHORIZATION, (name, value) -> value.replaceAll("\\s.*", " ***"));
    }
  }

  /**
   * logs the incoming request on debug level
   */
  public void logRequest(String requestBody)
  {
    log.debug("SCIM request: {}\nheaders: {}\nbody: {}", requestLine, httpHeaders, requestBody);
  }

  /**
   * logs the response on debug level
   */
  public void logResponse(Response response)
  {
    log.debug("SCIM response to '{}': {}\nbody: {}", requestLine, response.getStatus(), response.getEntity());
  }

  /**
   * logs that the request failed with an exception that is retried
   */
  public void logRetry(int attempt, int retryAttempts, Exception exception)
  {
    // The total counts the first attempt plus the retries, e.g. 3 retry attempts are shown as "of
    // 4".
    log.warn("SCIM request '{}' failed in attempt {} of {}, retrying: {}",
             requestLine,
             attempt,
             retryAttempts + 1,
             exception.toString());
  }

  /**
   * logs the failed request with its details on error level
   */
  public void logFailure(String requestBody, Exception exception)
  {
    // The exception has no placeholder of its own, so SLF4J treats it as the throwable and logs
    // its stack trace.
    log.error("SCIM request failed: {}\nheaders: {}\nbody: {}", requestLine, httpHeaders, requestBody, exception);
  }
}
