// Stand-in for the SCIM SDK's client class of the same name: the proxy through which the SCIM client connects.
package de.alrovia.scim.sdk.client.http;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;


/**
 * the proxy settings of the SCIM client. Without a host no proxy is used
 */
@Getter
@Builder
public class ProxyHelper
{

  /**
   * the hostname of the proxy
   */
  private final String systemProxyHost;

  /**
   * the port of the proxy. 0 stands for the default port of the scheme
   */
  private final int systemProxyPort;

  /**
   * the username for the proxy authentication, if the proxy requires one
   */
  private final String systemProxyUsername;

  /**
   * the password for the proxy authentication
   */
  private final String systemProxyPassword;

  /**
   * @return true if a proxy host is configured
   */
  public boolean isProxySet()
  {
    return StringUtils.isNotBlank(systemProxyHost);
  }
}
