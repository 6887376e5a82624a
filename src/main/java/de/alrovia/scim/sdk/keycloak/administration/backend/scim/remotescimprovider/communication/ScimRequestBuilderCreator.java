/*
 * Builds a ScimRequestBuilder for a stored remote provider entity from the entity's proxy,
 * timeouts, trust store and authentication entries. Each authentication type is searched for
 * separately in the entity's list. Mutual TLS and basic auth go into the client config. A
 * long-lived bearer token, a fetched client-credentials token and an API key are written to the
 * default headers in that order. A client-credentials entry triggers an HTTP token request while
 * the builder is being created. The entity's capability flags are assembled into a ServiceProvider
 * and set on the builder before it is returned.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.client.ScimClientConfig;
import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.http.BasicAuth;
import de.alrovia.scim.sdk.client.http.HttpResponse;
import de.alrovia.scim.sdk.client.http.ProxyHelper;
import de.alrovia.scim.sdk.client.http.ScimHttpClient;
import de.alrovia.scim.sdk.client.keys.KeyStoreSupporter;
import de.alrovia.scim.sdk.client.keys.KeyStoreWrapper;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.exceptions.PreconditionFailedException;
import de.alrovia.scim.sdk.common.resources.ServiceProvider;
import de.alrovia.scim.sdk.common.resources.complex.BulkConfig;
import de.alrovia.scim.sdk.common.resources.complex.ChangePasswordConfig;
import de.alrovia.scim.sdk.common.resources.complex.ETagConfig;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.complex.PatchConfig;
import de.alrovia.scim.sdk.common.resources.complex.SortConfig;
import de.alrovia.scim.sdk.common.resources.multicomplex.AuthenticationScheme;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.constants.AuthenticationType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * The class holds only static helpers, and the private constructor blocks instantiation.
 */
public final class ScimRequestBuilderCreator
{

  private ScimRequestBuilderCreator()
  {
  }

  /**
   * @return the configured ScimRequestBuilder for contacting the external remote SCIM provider
   */
  public static ScimRequestBuilder createScimRequestBuilder(ScimRemoteProviderEntity scimRemoteProvider)
  {
    // A missing proxy port becomes 0 through the Optional instead of failing on unboxing. Host,
    // user and password are passed as stored, possibly null.
    ProxyHelper proxyHelper = ProxyHelper.builder()
                                         .systemProxyHost(scimRemoteProvider.getProxyHost())
                                         .systemProxyPort(Optional.ofNullable(scimRemoteProvider.getProxyPort())
                                                                  .orElse(0))
                                         .systemProxyUsername(scimRemoteProvider.getProxyUser())
                                         .systemProxyPassword(scimRemoteProvider.getProxyPassword())
                                         .build();


    // This is null when no mutual TLS entry exists, which leaves client certificate authentication
    // unset.
    KeyStoreWrapper tlsClientAuth = getMutualTlsClientAuth(scimRemoteProvider);

    // Likewise this is null when the list has no basic authentication entry.
    BasicAuth basicAuth = getBasicAuth(scimRemoteProvider);

    // The same trust store is used both for the token endpoint request below and for the SCIM
    // calls.
    KeyStoreWrapper truststore = scimRemoteProvider.getTruststore();
    // Header values collect in a mutable map, and a later put under the same name replaces an
    // earlier one. With both a long-lived bearer entry and a client-credentials entry, the fetched
    // access token wins because it is added second.
    Map<String, String> defaultHttpHeaders = new HashMap<>();
    addLongLiveBearerToken(scimRemoteProvider, defaultHttpHeaders);

    // The token request runs right here. Creating a builder for an entity with a
    // client-credentials entry therefore needs the token endpoint to answer, and it throws
    // PreconditionFailedException otherwise.
    getBearerTokenWithClientCredentialsGrant(scimRemoteProvider, proxyHelper, truststore)
      .ifPresent(bearerToken -> {
        // textValue yields null for a non-text node, so an absent or non-text token_type falls
        // back to "Bearer". For example, {"access_token":"abc"} gives the header value "Bearer
        // abc".
        String tokenType = Optional.ofNullable(bearerToken.get("token_type")).map(JsonNode::textValue).orElse("Bearer");
        // Without a textual access_token the Optional is empty, and orElseThrow throws
        // NoSuchElementException, which aborts creation of the builder.
        String accessToken = Optional.ofNullable(bearerToken.get("access_token"))
                                     .map(JsonNode::textValue)
                                     .orElseThrow();
        defaultHttpHeaders.put("Authorization", String.format("%s %s", tokenType, accessToken));
      });
    // The API key is added last, so an API key whose header name is "Authorization" replaces any
    // bearer value set before it.
    addApiToken(scimRemoteProvider, defaultHttpHeaders);

    boolean useLowerCaseComparators = scimRemoteProvider.isUseLowerCaseForFilterComparators();
    int maxPatchOperations = scimRemoteProvider.getMaxPatchOperationsPerRequest();

    // Cookie handling and automatic splitting of bulk requests are always enabled, and the empty
    // expected-headers map demands no particular response headers. When hostname verification is
    // off, a verifier that accepts every host is set; otherwise null is passed.
    final ScimClientConfig scimClientConfig = ScimClientConfig.builder()
                                                              .requestTimeout(scimRemoteProvider.getRequestTimeout())
                                                              .connectTimeout(scimRemoteProvider.getConnectTimeout())
                                                              .socketTimeout(scimRemoteProvider.getSocketTimeout())
                                                              .maxPatchOperationsPerRequest(maxPatchOperations)
                                                              .enableCookieManagement(true)
                                                              .enableAutomaticBulkRequestSplitting(true)
                                                              .truststore(truststore)
                                                              .hostnameVerifier(scimRemoteProvider.isHostnameVerifierOn() ? null
                                                                : (s, sslSession) -> true)
                                                              .proxy(proxyHelper)
                                                              .clientAuth(tlsClientAuth)
                                                              .basicAuth(basicAuth)
                                                              .useLowerCaseInFilterComparators(useLowerCaseComparators)
                                                              .httpHeaders(defaultHttpHeaders)
                                                              .expectedHttpResponseHeaders(Collections.emptyMap())
                                                              .build();
    // The entity's base URL becomes the target of all requests made with this builder.
    ScimRequestBuilder requestBuilder = new ScimRequestBuilder(scimRemoteProvider.getBaseUrl(), scimClientConfig);

    // The capabilities come from the values stored in the entity rather than from the remote
    // server, and they are handed to the builder further down.
    FilterConfig filterConfig = FilterConfig.builder()
                                            .supported(scimRemoteProvider.isFilterSupported())
                                            .maxResults(scimRemoteProvider.getFilterMaxResults())
                                            .build();
    SortConfig sortConfig = SortConfig.builder().supported(scimRemoteProvider.isSortSupported()).build();
    PatchConfig patchConfig = PatchConfig.builder().supported(scimRemoteProvider.isPatchSupported()).build();
    ETagConfig eTagConfig = ETagConfig.builder().supported(scimRemoteProvider.isEtagSupported()).build();
    ChangePasswordConfig passwordConfig = ChangePasswordConfig.builder()
                                                              .supported(scimRemoteProvider.isChangePasswordSupported())
                                                              .build();

    // The bulk limits are taken as stored, even when bulk support is switched off.
    BulkConfig bulkConfig = BulkConfig.builder()
                                      .supported(scimRemoteProvider.isBulkSupported())
                                      .maxOperations(scimRemoteProvider.getBulkMaxOperations())
                                      .maxPayloadSize(scimRemoteProvider.getBulkMaxPayloadSize())
                                      .build();

    // A single scheme named "none" is declared. The actual credentials travel through the client
    // config and the headers built above.
    AuthenticationScheme authSchema = new AuthenticationScheme();
    authSchema.setName("none");


    ServiceProvider serviceProvider = ServiceProvider.builder()
                                                     .authenticationSchemes(Arrays.asList(authSchema))
                                                     .filterConfig(filterConfig)
                                                     .sortConfig(sortConfig)
                                                     .patchConfig(patchConfig)
                                                     .eTagConfig(eTagConfig)
                                                     .changePasswordConfig(passwordConfig)
                                                     .bulkConfig(bulkConfig)
                                                     .build();

    requestBuilder.setServiceProvider(serviceProvider);

    return requestBuilder;
  }

  /**
   * if the long live token authentication is used the bearer token has to be added to the header for every request
   */
  private static void addLongLiveBearerToken(ScimRemoteProviderEntity scimRemoteProvider,
                                             Map<String, String> defaultHttpHeaders)
  {
    // Only one bearer entry is used even if several exist, because findAny stops at the first
    // match. Its stored token is sent as "Bearer <token>" on every request.
    scimRemoteProvider.getRemoteAuthenticationList()
                      .stream()
                      .filter(auth -> AuthenticationType.BEARER.equals(auth.getAuthenticationType()))
                      .findAny()
                      .ifPresent(auth -> defaultHttpHeaders.put("Authorization",
                                                                String.format("Bearer %s", auth.getAuthenticationToken())));
  }

  /**
   * adds the api key under its configured header name if api key authentication is used
   */
  private static void addApiToken(ScimRemoteProviderEntity scimRemoteProvider, Map<String, String> defaultHttpHeaders)
  {
    // The header name comes from the entry itself. For example, header name "X-Api-Key" with token
    // "k1" adds the header X-Api-Key: k1 to every request.
    scimRemoteProvider.getRemoteAuthenticationList()
                      .stream()
                      .filter(auth -> AuthenticationType.API_KEY.equals(auth.getAuthenticationType()))
                      .findAny()
                      .ifPresent(auth -> {
                        defaultHttpHeaders.put(auth.getApiKeyHeaderName(), auth.getAuthenticationToken());
                      });
  }

  /**
   * returns the keystore for mutual TLS if mutual TLS is available
   */
  private static KeyStoreWrapper getMutualTlsClientAuth(ScimRemoteProviderEntity scimRemoteProvider)
  {
    // This wraps the keystore bytes, type and password of one mutual TLS entry, or returns null
    // when the list has none.
    return scimRemoteProvider.getRemoteAuthenticationList()
                             .stream()
                             .filter(auth -> AuthenticationType.MUTUAL_TLS_CLIENT_AUTH.equals(auth.getAuthenticationType()))
                             .findAny()
                             .map(auth -> {
                               byte[] keystoreBytes = auth.getKeystoreBytes();
                               String password = auth.getKeystorePassword();
                               KeyStoreSupporter.KeyStoreType keyStoreType = auth.getKeystoreType();
                               KeyStoreWrapper keyStoreWrapper = new KeyStoreWrapper(keystoreBytes,
                                                                                     keyStoreType,
                                                                                     password);
                               return keyStoreWrapper;
                             })
                             .orElse(null);
  }

  /**
   * returns the username and password as basic auth if basic authentication is enabled
   */
  private static BasicAuth getBasicAuth(ScimRemoteProviderEntity scimRemoteProvider)
  {
    // Basic authentication reuses the entry's client id and secret fields as username and
    // password. They are passed unencoded, unlike in the token request below.
    return scimRemoteProvider.getRemoteAuthenticationList().stream().filter(auth -> {
      AuthenticationType authenticationType = auth.getAuthenticationType();
      return AuthenticationType.BASIC.equals(authenticationType);
    })
                             .findAny()
                             .map(auth -> BasicAuth.builder()
                                                   .username(auth.getClientId())
                                                   .password(auth.getClientSecret())
                                                   .build())
                             .orElse(null);
  }

  /**
   * creates the own scim client to retrieve the access token from the configured token-endpoint.
   */
  private static Optional<JsonNode> getBearerTokenWithClientCredentialsGrant(ScimRemoteProviderEntity scimRemoteProvider,
                                                                             ProxyHelper proxyHelper,
                                                                             KeyStoreWrapper truststore)
  {

    // The result is empty when no client-credentials entry exists, and otherwise it is the token
    // response body parsed as JSON. Every failure inside, including a non-200 status, is rethrown
    // as PreconditionFailedException naming the token endpoint.
    return scimRemoteProvider.getRemoteAuthenticationList().stream().filter(auth -> {
      AuthenticationType authenticationType = auth.getAuthenticationType();
      return AuthenticationType.CLIENT_CREDENTIALS_GRANT.equals(authenticationType);
    })
                             .findAny()
                             .map(auth -> {
                               String tokenEndpoint = auth.getTokenEndpoint();
                               // Client id and secret are form-URL-encoded with UTF-8 before being
                               // sent as basic credentials. For example, "my id" becomes "my+id"
                               // and "a:b" becomes "a%3Ab".
                               BasicAuth basicAuth = BasicAuth.builder()
                                                              .username(URLEncoder.encode(auth.getClientId(),
                                                                                          StandardCharsets.UTF_8))
                                                              .password(URLEncoder.encode(auth.getClientSecret(),
                                                                                          StandardCharsets.UTF_8))
                                                              .build();
                               // The token request uses its own config, limited to timeouts,
                               // proxy, credentials, trust store and hostname rule, so none of the
                               // default SCIM headers are sent to the token endpoint.
                               ScimClientConfig scimClientConfig = ScimClientConfig.builder()
                                                                                   .socketTimeout(scimRemoteProvider.getSocketTimeout())
                                                                                   .requestTimeout(scimRemoteProvider.getRequestTimeout())
                                                                                   .connectTimeout(scimRemoteProvider.getConnectTimeout())
                                                                                   .proxy(proxyHelper)
                                                                                   .basicAuth(basicAuth)
                                                                                   .truststore(truststore)
                                                                                   .hostnameVerifier(scimRemoteProvider.isHostnameVerifierOn() ? null
                                                                                     : (host, sslSession) -> true)
                                                                                   .build();
                               try (
                                 ScimHttpClient scimHttpClient = new ScimHttpClient(scimClientConfig))
                               {
                                 HttpPost tokenRequest = new HttpPost(tokenEndpoint);
                                 tokenRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                                 // Only the grant type is sent in the body; the client identifies
                                 // itself through the basic authentication in the config above.
                                 tokenRequest.setEntity(new StringEntity("grant_type=client_credentials"));
                                 HttpResponse httpResponse = scimHttpClient.sendRequest(tokenRequest);
                                 // Any status other than exactly 200 counts as failure, so even a
                                 // 201 is rejected. The BadRequestException thrown here is caught
                                 // just below and wrapped again, so its text ends up inside the
                                 // outer message.
                                 if (200 != httpResponse.getHttpStatusCode())
                                 {
                                   throw new BadRequestException("""
                                                                 Failed to retrieve AccessToken from Authentication Provider at '%s'.
                                                                 httpStatus: '%s'
                                                                 responseBody: '%s'
                                                                 """.stripIndent()
                                                                    .formatted(tokenEndpoint,
                                                                               httpResponse.getHttpStatusCode(),
                                                                               httpResponse.getResponseBody()));
                                 }
                                 // The parsed body is returned for reading token_type and
                                 // access_token, and an exception thrown while parsing is wrapped
                                 // by the catch below as well.
                                 return JsonHelper.readJsonDocument(httpResponse.getResponseBody());
                               }
                               catch (Exception ex)
                               {
                                 // The message names the token endpoint and repeats the cause's
                                 // message, and the original exception stays attached as cause.
                                 throw new PreconditionFailedException("""
                                                                       Failed to retrieve AccessToken from Authentication Provider at '%s'.
                                                                       %s
                                                                       """.stripIndent().formatted(tokenEndpoint, ex.getMessage()),
                                                                       ex);
                               }
                             });
  }


}
