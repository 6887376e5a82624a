// Stand-in for the SCIM SDK's HTTP client: sends requests with Apache HttpClient 4 as the ScimClientConfig sets up.
package de.alrovia.scim.sdk.client.http;

import de.alrovia.scim.sdk.client.ScimClientConfig;
import de.alrovia.scim.sdk.client.keys.KeyStoreWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;


/**
 * sends HTTP requests to the remote system with the timeouts, authentication, TLS and proxy settings of a
 * {@link ScimClientConfig}. The client may be used by several threads at once
 */
@Slf4j
public class ScimHttpClient implements AutoCloseable
{

  /**
   * the maximum number of parallel connections to the remote system
   */
  private static final int MAX_CONNECTIONS = 50;

  /**
   * the configuration that defines the default headers and the authentication of each request
   */
  private final ScimClientConfig scimClientConfig;

  /**
   * the underlying apache http client
   */
  private final CloseableHttpClient httpClient;

  public ScimHttpClient(ScimClientConfig scimClientConfig)
  {
    this.scimClientConfig = scimClientConfig;
    this.httpClient = createHttpClient(scimClientConfig);
  }

  /**
   * builds the apache http client from the configuration
   */
  private static CloseableHttpClient createHttpClient(ScimClientConfig scimClientConfig)
  {
    RequestConfig requestConfig = RequestConfig.custom()
                                               .setConnectionRequestTimeout(scimClientConfig.getRequestTimeout() * 1000)
                                               .setConnectTimeout(scimClientConfig.getConnectTimeout() * 1000)
                                               .setSocketTimeout(scimClientConfig.getSocketTimeout() * 1000)
                                               .build();
    HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                                                       .setDefaultRequestConfig(requestConfig)
                                                       .setMaxConnTotal(MAX_CONNECTIONS)
                                                       .setMaxConnPerRoute(MAX_CONNECTIONS)
                                                       .setSSLSocketFactory(createSslSocketFactory(scimClientConfig));
    if (!scimClientConfig.isEnableCookieManagement())
    {
      clientBuilder.disableCookieManagement();
    }
    ProxyHelper proxy = scimClientConfig.getProxy();
    if (proxy != null && proxy.isProxySet())
    {
      int port = proxy.getSystemProxyPort() > 0 ? proxy.getSystemProxyPort() : -1;
      HttpHost proxyHost = new HttpHost(proxy.getSystemProxyHost(), port);
      clientBuilder.setProxy(proxyHost);
      if (proxy.getSystemProxyUsername() != null)
      {
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(proxyHost),
                                           new UsernamePasswordCredentials(proxy.getSystemProxyUsername(),
                                                                           proxy.getSystemProxyPassword()));
        clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
    }
    return clientBuilder.build();
  }

  /**
   * builds the TLS socket factory with the client key for mutual TLS, the truststore and the hostname verifier
   */
  private static SSLConnectionSocketFactory createSslSocketFactory(ScimClientConfig scimClientConfig)
  {
    try
    {
      SSLContextBuilder sslContextBuilder = SSLContexts.custom();
      KeyStoreWrapper clientAuth = scimClientConfig.getClientAuth();
      if (clientAuth != null)
      {
        char[] password = Optional.ofNullable(clientAuth.getKeystorePassword()).orElse("").toCharArray();
        sslContextBuilder.loadKeyMaterial(clientAuth.getKeyStore(), password);
      }
      KeyStoreWrapper truststore = scimClientConfig.getTruststore();
      if (truststore != null)
      {
        sslContextBuilder.loadTrustMaterial(truststore.getKeyStore(), null);
      }
      HostnameVerifier hostnameVerifier = Optional.ofNullable(scimClientConfig.getHostnameVerifier())
                                                  .orElseGet(SSLConnectionSocketFactory::getDefaultHostnameVerifier);
      return new SSLConnectionSocketFactory(sslContextBuilder.build(), hostnameVerifier);
    }
    catch (GeneralSecurityException ex)
    {
      throw new IllegalStateException("Failed to set up the TLS context: " + ex.getMessage(), ex);
    }
  }

  /**
   * sends the request with the configured default headers and basic authentication. Headers that the request
   * already carries are kept
   *
   * @param request the request to send
   * @return the completely read response
   */
  public HttpResponse sendRequest(HttpUriRequest request) throws IOException
  {
    Optional.ofNullable(scimClientConfig.getHttpHeaders()).orElse(Map.of()).forEach((name, value) -> {
      if (!request.containsHeader(name))
      {
        request.setHeader(name, value);
      }
    });
    BasicAuth basicAuth = scimClientConfig.getBasicAuth();
    if (basicAuth != null && !request.containsHeader(HttpHeaders.AUTHORIZATION))
    {
      request.setHeader(HttpHeaders.AUTHORIZATION, basicAuth.getAuthorizationHeaderValue());
    }
    log.debug("Sending {} request to '{}'", request.getMethod(), request.getURI());
    try (CloseableHttpResponse response = httpClient.execute(request))
    {
      String responseBody = response.getEntity() == null ? null
        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for ( Header header : response.getAllHeaders() )
      {
        responseHeaders.put(header.getName(), header.getValue());
      }
      return HttpResponse.builder()
                         .httpStatusCode(response.getStatusLine().getStatusCode())
                         .responseBody(responseBody)
                         .responseHeaders(responseHeaders)
                         .build();
    }
  }

  /**
   * closes the connections to the remote system
   */
  @Override
  public void close()
  {
    try
    {
      httpClient.close();
    }
    catch (IOException ex)
    {
      log.debug("Failed to close the http client: {}", ex.getMessage());
    }
  }
}
