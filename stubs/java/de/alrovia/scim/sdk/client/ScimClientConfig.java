// Stand-in for the SCIM SDK's client configuration: timeouts, authentication, TLS, proxy and request options.
package de.alrovia.scim.sdk.client;

import de.alrovia.scim.sdk.client.http.BasicAuth;
import de.alrovia.scim.sdk.client.http.ProxyHelper;
import de.alrovia.scim.sdk.client.keys.KeyStoreWrapper;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;


/**
 * the configuration of the SCIM client
 */
@Getter
@Builder
public class ScimClientConfig
{

  /**
   * the seconds to wait for a free connection of the connection pool
   */
  private final int requestTimeout;

  /**
   * the seconds to wait for a connection to be established
   */
  private final int connectTimeout;

  /**
   * the seconds to wait for data on an established connection
   */
  private final int socketTimeout;

  /**
   * the maximum number of operations in a single patch request. Larger patch requests are split. 0 means no limit
   */
  private final int maxPatchOperationsPerRequest;

  /**
   * if cookies set by the remote system are sent back in subsequent requests
   */
  private final boolean enableCookieManagement;

  /**
   * if bulk requests with more operations than the remote system accepts are split into several requests
   */
  @Setter
  private boolean enableAutomaticBulkRequestSplitting;

  /**
   * the truststore to verify the certificate of the remote system. Without it the JVM's default truststore is used
   */
  private final KeyStoreWrapper truststore;

  /**
   * the hostname verifier for TLS connections. Without it the default verifier is used
   */
  private final HostnameVerifier hostnameVerifier;

  /**
   * the proxy to connect through
   */
  private final ProxyHelper proxy;

  /**
   * the keystore with the private key for mutual TLS client authentication
   */
  private final KeyStoreWrapper clientAuth;

  /**
   * the credentials for HTTP basic authentication
   */
  private final BasicAuth basicAuth;

  /**
   * if the comparators and logical operators of filter expressions are sent in lower case
   */
  private final boolean useLowerCaseInFilterComparators;

  /**
   * headers that are added to each request
   */
  private final Map<String, String> httpHeaders;

  /**
   * headers that each response must carry with the given values to be considered successful
   */
  private final Map<String, String> expectedHttpResponseHeaders;
}
