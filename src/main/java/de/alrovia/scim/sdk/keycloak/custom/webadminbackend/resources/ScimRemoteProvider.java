/*
 * Models the settings of one remote SCIM provider as a ResourceNode whose values live as named
 * attributes, not as Java fields. Each accessor reads or writes the attribute keyed by a constant
 * in FieldNames, except Authentication's id, which uses a literal key, so the constants and
 * accessors must stay in step. The truststore, forward proxy, authentication entries and assigned
 * realm are ScimObjectNode subclasses stored under their own keys. Both provider constructors set
 * the schema list first, and each Lombok builder constructor routes every argument through its
 * setter. When an attribute is absent, getters return an Optional, null, or a fixed default, as
 * noted per accessor.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.custom.constants.AuthenticationType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Declares no Java fields of its own; all state goes through the inherited attribute helpers.
 * Anything not set through a setter, or not supplied in the attribute data, is absent, and the
 * getters then fall back to their documented defaults.
 */
public class ScimRemoteProvider extends ResourceNode
{

  /**
   * creates an empty scim resource with its schema set
   */
  public ScimRemoteProvider()
  {
    // The schema list is set even here, so an instance created with no arguments and filled only
    // through setters still carries the FieldNames.SCHEMA value.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  /**
   * builds a new scim resource
   */
  @Builder
  public ScimRemoteProvider(String id,
                            Meta meta,
                            String name,
                            Boolean enabled,
                            String baseUrl,
                            Integer requestTimeout,
                            Integer connectionTimeout,
                            Integer socketTimeout,
                            Boolean hostnameVerifierOn,
                            Truststore truststore,
                            ForwardProxy forwardProxy,
                            List<Authentication> authenticationList,
                            AssignedRealm assignedRealm,
                            boolean userStorageProviderInUse,
                            String tableListStrategy,
                            Boolean useLowerCaseInFilterComparators,
                            boolean sendLocalIdInRequest,
                            boolean sendExternalIdAsIdInRequest,
                            Integer maxPatchOperations,
                            Boolean testConfiguration,
                            Boolean useDefaultScimConfiguration,
                            Boolean reloadConfiguration,
                            Boolean filterSupported,
                            Integer filterMaxResults,
                            Boolean sortSupported,
                            Boolean patchSupported,
                            Boolean changePasswordSupported,
                            Boolean bulkSupported,
                            Integer bulkMaxOperations,
                            Long bulkMaxPayloadSize,
                            Boolean etagSupported,
                            RemoteProviderFilter scimRemoteProviderFilter)
  {
    // Lombok's @Builder makes a builder that calls this constructor. A builder field left unset
    // arrives as null for object types and as false for the primitive booleans. Each value is then
    // handed unchanged to its setter, after the schema list is in place.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setMeta(meta);
    setName(name);
    setEnabled(enabled);
    setBaseUrl(baseUrl);
    setRequestTimeout(requestTimeout);
    setConnectionTimeout(connectionTimeout);
    setSocketTimeout(socketTimeout);
    setHostnameVerifierOn(hostnameVerifierOn);
    setForwardProxy(forwardProxy);
    setTruststore(truststore);
    setAuthenticationList(authenticationList);
    setAssignedRealm(assignedRealm);
    // userStorageProviderInUse, sendLocalIdInRequest and sendExternalIdAsIdInRequest are primitive
    // booleans here, so through the builder they are written as a concrete true or false every
    // time.
    setUserStorageProviderInUse(userStorageProviderInUse);
    setTableListStrategy(tableListStrategy);
    setUseLowerCaseInFilterComparators(useLowerCaseInFilterComparators);
    // A builder call that never sets sendLocalIdInRequest passes false here.
    // isSendLocalIdInRequest then returns false, not the true it reports when the attribute is
    // missing altogether.
    setSendLocalIdInRequest(sendLocalIdInRequest);
    setSendExternalIdAsIdInRequest(sendExternalIdAsIdInRequest);
    setMaxPatchOperations(maxPatchOperations);
    setTestConfiguration(testConfiguration);
    setUseDefaultScimConfiguration(useDefaultScimConfiguration);
    setReloadConfiguration(reloadConfiguration);
    setFilterSupported(filterSupported);
    setFilterMaxResults(filterMaxResults);
    setSortSupported(sortSupported);
    setPatchSupported(patchSupported);
    setChangePasswordSupported(changePasswordSupported);
    setBulkSupported(bulkSupported);
    setBulkMaxOperations(bulkMaxOperations);
    setBulkMaxPayloadSize(bulkMaxPayloadSize);
    setEtagSupported(etagSupported);
    // The builder parameter is named scimRemoteProviderFilter, but the value is stored under the
    // URN-style REMOTEPROVIDERFILTER key, not a short attribute name.
    setRemoteProviderFilter(scimRemoteProviderFilter);
  }

  public String getName()
  {
    // An absent name yields null rather than an empty Optional, so callers must check for null.
    return getStringAttribute(FieldNames.NAME).orElse(null);
  }

  public void setName(String name)
  {
    setAttribute(FieldNames.NAME, name);
  }

  public boolean isEnabled()
  {
    // A missing enabled attribute counts as false, so the provider reads as disabled unless true
    // was explicitly stored.
    return getBooleanAttribute(FieldNames.ENABLED).orElse(false);
  }

  /**
   * Takes a boxed Boolean while isEnabled returns a primitive; the getter supplies false whenever
   * no boolean can be read.
   */
  public void setEnabled(Boolean enabled)
  {
    setAttribute(FieldNames.ENABLED, enabled);
  }

  public String getBaseUrl()
  {
    return getStringAttribute(FieldNames.BASEURL).orElse(null);
  }

  public void setBaseUrl(String baseUrl)
  {
    setAttribute(FieldNames.BASEURL, baseUrl);
  }

  public Optional<Integer> getRequestTimeout()
  {
    // Timeouts come back as Optional with no default here, so any fallback value and unit are the
    // caller's choice; connectionTimeout and socketTimeout below work the same way.
    return getIntegerAttribute(FieldNames.REQUESTTIMEOUT);
  }

  public void setRequestTimeout(Integer requestTimeout)
  {
    setAttribute(FieldNames.REQUESTTIMEOUT, requestTimeout);
  }

  public Optional<Integer> getConnectionTimeout()
  {
    return getIntegerAttribute(FieldNames.CONNECTIONTIMEOUT);
  }

  public void setConnectionTimeout(Integer connectionTimeout)
  {
    setAttribute(FieldNames.CONNECTIONTIMEOUT, connectionTimeout);
  }

  public Optional<Integer> getSocketTimeout()
  {
    return getIntegerAttribute(FieldNames.SOCKETTIMEOUT);
  }

  public void setSocketTimeout(Integer socketTimeout)
  {
    setAttribute(FieldNames.SOCKETTIMEOUT, socketTimeout);
  }

  public boolean isHostnameVerifierOn()
  {
    // Like most boolean flags in this class, an absent value reads as false; sendLocalIdInRequest
    // is the exception.
    return getBooleanAttribute(FieldNames.HOSTNAMEVERIFIERON).orElse(false);
  }

  public void setHostnameVerifierOn(Boolean hostnameVerifierOn)
  {
    setAttribute(FieldNames.HOSTNAMEVERIFIERON, hostnameVerifierOn);
  }

  /**
   * Reads the nested forwardProxy attribute back as a ForwardProxy node. An empty Optional means
   * no proxy object is stored.
   */
  public Optional<ForwardProxy> getForwardProxy()
  {
    return getObjectAttribute(FieldNames.FORWARDPROXY, ForwardProxy.class);
  }

  public void setForwardProxy(ForwardProxy forwardProxy)
  {
    setAttribute(FieldNames.FORWARDPROXY, forwardProxy);
  }

  public Optional<Truststore> getTruststore()
  {
    return getObjectAttribute(FieldNames.TRUSTSTORE, Truststore.class);
  }

  public void setTruststore(Truststore truststore)
  {
    setAttribute(FieldNames.TRUSTSTORE, truststore);
  }

  public List<Authentication> getAuthenticationList()
  {
    // Returns a List rather than an Optional. Its elements are read from the authenticationList
    // array as Authentication nodes.
    return getArrayAttribute(FieldNames.AUTHENTICATIONLIST, Authentication.class);
  }

  public void setAuthenticationList(List<Authentication> authentication)
  {
    setAttribute(FieldNames.AUTHENTICATIONLIST, authentication);
  }

  public Optional<AssignedRealm> getAssignedRealm()
  {
    return getObjectAttribute(FieldNames.ASSIGNEDREALM, AssignedRealm.class);
  }

  public void setAssignedRealm(AssignedRealm assignedRealm)
  {
    setAttribute(FieldNames.ASSIGNEDREALM, assignedRealm);
  }

  public boolean isUserStorageProviderInUse()
  {
    // An absent value reads as false, the same as a stored false.
    return getBooleanAttribute(FieldNames.USER_STORAGE_PROVIDER_IN_USE).orElse(false);
  }

  public void setUserStorageProviderInUse(Boolean userStorageProviderInUse)
  {
    setAttribute(FieldNames.USER_STORAGE_PROVIDER_IN_USE, userStorageProviderInUse);
  }

  public Optional<String> getTableListStrategy()
  {
    // Kept as a free-form string with no default and no check against a fixed set of values in
    // this class.
    return getStringAttribute(FieldNames.TABLELISTSTRATEGY);
  }

  public void setTableListStrategy(String tableListStrategy)
  {
    setAttribute(FieldNames.TABLELISTSTRATEGY, tableListStrategy);
  }

  public boolean isUseLowerCaseInFilterComparators()
  {
    return getBooleanAttribute(FieldNames.USELOWERCASEINFILTERCOMPARATORS).orElse(false);
  }

  public void setUseLowerCaseInFilterComparators(Boolean useLowerCaseInFilterComparators)
  {
    setAttribute(FieldNames.USELOWERCASEINFILTERCOMPARATORS, useLowerCaseInFilterComparators);
  }

  public boolean isSendLocalIdInRequest()
  {
    // The one boolean getter whose absent value reads as true. A resource that omits
    // sendLocalIdInRequest behaves as if it were set, while an explicit false turns it off.
    return getBooleanAttribute(FieldNames.SENDLOCALIDINREQUEST).orElse(true);
  }

  public void setSendLocalIdInRequest(Boolean sendLocalIdInRequest)
  {
    setAttribute(FieldNames.SENDLOCALIDINREQUEST, sendLocalIdInRequest);
  }

  public boolean isSendExternalIdAsIdInRequest()
  {
    // Defaults to false when absent, so external ids are sent as ids only when this attribute is
    // explicitly stored as true.
    return getBooleanAttribute(FieldNames.SENDEXTERNALIDASIDINREQUEST).orElse(false);
  }

  public void setSendExternalIdAsIdInRequest(Boolean sendExternalIdAsIdInRequest)
  {
    setAttribute(FieldNames.SENDEXTERNALIDASIDINREQUEST, sendExternalIdAsIdInRequest);
  }

  public Optional<Integer> getMaxPatchOperations()
  {
    // Optional with no default: an empty result means no limit on patch operations is stored, and
    // the caller decides what that means.
    return getIntegerAttribute(FieldNames.MAXPATCHOPERATIONS);
  }

  public void setMaxPatchOperations(Integer maxPatchOperations)
  {
    setAttribute(FieldNames.MAXPATCHOPERATIONS, maxPatchOperations);
  }

  public boolean isTestConfiguration()
  {
    // testConfiguration, useDefaultScimConfiguration and reloadConfiguration follow the same rule:
    // when the attribute is absent, they read as false.
    return getBooleanAttribute(FieldNames.TESTCONFIGURATION).orElse(false);
  }

  public void setTestConfiguration(Boolean testConfiguration)
  {
    setAttribute(FieldNames.TESTCONFIGURATION, testConfiguration);
  }

  public boolean isUseDefaultScimConfiguration()
  {
    return getBooleanAttribute(FieldNames.USEDEFAULTSCIMCONFIGURATION).orElse(false);
  }

  public void setUseDefaultScimConfiguration(Boolean useDefaultScimConfiguration)
  {
    setAttribute(FieldNames.USEDEFAULTSCIMCONFIGURATION, useDefaultScimConfiguration);
  }

  public boolean isReloadConfiguration()
  {
    return getBooleanAttribute(FieldNames.RELOADCONFIGURATION).orElse(false);
  }

  public void setReloadConfiguration(Boolean reloadConfiguration)
  {
    setAttribute(FieldNames.RELOADCONFIGURATION, reloadConfiguration);
  }

  public boolean isFilterSupported()
  {
    // The capability flags from filterSupported through etagSupported all read false when absent,
    // so an unset capability is reported as unsupported.
    return getBooleanAttribute(FieldNames.FILTERSUPPORTED).orElse(false);
  }

  public void setFilterSupported(Boolean filterSupported)
  {
    setAttribute(FieldNames.FILTERSUPPORTED, filterSupported);
  }

  /**
   * Both count limits, filterMaxResults and bulkMaxOperations, are Optional Integers with no
   * default. The caller must handle the empty case.
   */
  public Optional<Integer> getFilterMaxResults()
  {
    return getIntegerAttribute(FieldNames.FILTERMAXRESULTS);
  }

  public void setFilterMaxResults(Integer filterMaxResults)
  {
    setAttribute(FieldNames.FILTERMAXRESULTS, filterMaxResults);
  }

  public boolean isSortSupported()
  {
    return getBooleanAttribute(FieldNames.SORTSUPPORTED).orElse(false);
  }

  public void setSortSupported(Boolean sortSupported)
  {
    setAttribute(FieldNames.SORTSUPPORTED, sortSupported);
  }

  public boolean isPatchSupported()
  {
    return getBooleanAttribute(FieldNames.PATCHSUPPORTED).orElse(false);
  }

  public void setPatchSupported(Boolean patchSupported)
  {
    setAttribute(FieldNames.PATCHSUPPORTED, patchSupported);
  }

  public boolean isChangePasswordSupported()
  {
    return getBooleanAttribute(FieldNames.CHANGEPASSWORDSUPPORTED).orElse(false);
  }

  public void setChangePasswordSupported(Boolean changePasswordSupported)
  {
    setAttribute(FieldNames.CHANGEPASSWORDSUPPORTED, changePasswordSupported);
  }

  public boolean isBulkSupported()
  {
    return getBooleanAttribute(FieldNames.BULKSUPPORTED).orElse(false);
  }

  public void setBulkSupported(Boolean bulkSupported)
  {
    setAttribute(FieldNames.BULKSUPPORTED, bulkSupported);
  }

  public Optional<Integer> getBulkMaxOperations()
  {
    return getIntegerAttribute(FieldNames.BULKMAXOPERATIONS);
  }

  public void setBulkMaxOperations(Integer bulkMaxOperations)
  {
    setAttribute(FieldNames.BULKMAXOPERATIONS, bulkMaxOperations);
  }

  public Optional<Long> getBulkMaxPayloadSize()
  {
    // Read as a Long, unlike the Integer limits, so payload sizes beyond the int range keep their
    // value when stored and read back.
    return getLongAttribute(FieldNames.BULKMAXPAYLOADSIZE);
  }

  public void setBulkMaxPayloadSize(Long bulkMaxPayloadSize)
  {
    setAttribute(FieldNames.BULKMAXPAYLOADSIZE, bulkMaxPayloadSize);
  }

  public boolean isEtagSupported()
  {
    return getBooleanAttribute(FieldNames.ETAGSUPPORTED).orElse(false);
  }

  public void setEtagSupported(Boolean etagSupported)
  {
    setAttribute(FieldNames.ETAGSUPPORTED, etagSupported);
  }

  /**
   * The filter object is looked up under a full URN key, so the stored attribute name must match
   * that exact string.
   */
  public Optional<RemoteProviderFilter> getRemoteProviderFilter()
  {
    return getObjectAttribute(FieldNames.REMOTEPROVIDERFILTER, RemoteProviderFilter.class);
  }

  public void setRemoteProviderFilter(RemoteProviderFilter remoteProviderFilter)
  {
    setAttribute(FieldNames.REMOTEPROVIDERFILTER, remoteProviderFilter);
  }

  @NoArgsConstructor
  public static class Truststore extends ScimObjectNode
  {

    /**
     * Each argument goes through its setter. The entries list is written with setAttributeList,
     * while the other three values use setAttribute.
     */
    @Builder
    public Truststore(byte[] truststoreBytes, String truststoreType, String truststorePassword,
                      List<String> truststoreEntries)
    {
      setTruststoreBytes(truststoreBytes);
      setTruststoreType(truststoreType);
      setTruststorePassword(truststorePassword);
      setTruststoreEntries(truststoreEntries);
    }

    /**
     * Content is written and read through the binary attribute helpers. An empty Optional means no
     * truststore bytes are stored.
     */
    public Optional<byte[]> getTruststoreBytes()
    {
      return getBinaryAttribute(FieldNames.TRUSTSTOREBYTES);
    }

    public void setTruststoreBytes(byte[] truststorePEM)
    {
      setAttribute(FieldNames.TRUSTSTOREBYTES, truststorePEM);
    }

    public Optional<String> getTruststoreType()
    {
      return getStringAttribute(FieldNames.TRUSTSTORETYPE);
    }

    public void setTruststoreType(String truststoreType)
    {
      setAttribute(FieldNames.TRUSTSTORETYPE, truststoreType);
    }

    public Optional<String> getTruststorePassword()
    {
      return getStringAttribute(FieldNames.TRUSTSTOREPASSWORD);
    }

    public void setTruststorePassword(String truststorePassword)
    {
      setAttribute(FieldNames.TRUSTSTOREPASSWORD, truststorePassword);
    }

    /**
     * Entries form a simple array of strings, read by getSimpleArrayAttribute, unlike
     * authenticationList, which holds objects read by getArrayAttribute.
     */
    public List<String> getTruststoreEntries()
    {
      return getSimpleArrayAttribute(FieldNames.TRUSTSTOREENTRIES);
    }

    public void setTruststoreEntries(List<String> truststoreEntries)
    {
      // Written with setAttributeList so it matches the simple-array read in getTruststoreEntries.
      setAttributeList(FieldNames.TRUSTSTOREENTRIES, truststoreEntries);
    }
  }

  /**
   * Proxy settings nested under forwardProxy. Host and port return plain values with fixed
   * fallbacks, while user and password are Optional, so credentials can be left out.
   */
  @NoArgsConstructor
  public static class ForwardProxy extends ScimObjectNode
  {

    @Builder
    public ForwardProxy(String proxyHost, Integer proxyPort, String proxyUser, String proxyPassword)
    {
      setProxyHost(proxyHost);
      setProxyPort(proxyPort);
      setProxyUser(proxyUser);
      setProxyPassword(proxyPassword);
    }

    public String getProxyHost()
    {
      return getStringAttribute(FieldNames.PROXYHOST).orElse(null);
    }

    public void setProxyHost(String proxyHost)
    {
      setAttribute(FieldNames.PROXYHOST, proxyHost);
    }

    /**
     * Returns 0 when no port is stored, so a missing port and an explicit 0 look the same to
     * callers.
     */
    public Integer getProxyPort()
    {
      return getIntegerAttribute(FieldNames.PROXYPORT).orElse(0);
    }

    /**
     * Takes a boxed Integer; whatever is stored, getProxyPort falls back to 0 when no integer can
     * be read.
     */
    public void setProxyPort(Integer proxyPort)
    {
      setAttribute(FieldNames.PROXYPORT, proxyPort);
    }

    public Optional<String> getProxyUser()
    {
      return getStringAttribute(FieldNames.PROXYUSER);
    }

    public void setProxyUser(String proxyUser)
    {
      setAttribute(FieldNames.PROXYUSER, proxyUser);
    }

    public Optional<String> getProxyPassword()
    {
      return getStringAttribute(FieldNames.PROXYPASSWORD);
    }

    public void setProxyPassword(String proxyPassword)
    {
      setAttribute(FieldNames.PROXYPASSWORD, proxyPassword);
    }
  }

  /**
   * One element of authenticationList. It holds fields for several authentication schemes side by
   * side, and this class does not check which of them are set for a given authenticationType.
   */
  @NoArgsConstructor
  public static class Authentication extends ScimObjectNode
  {

    /**
     * The builder covers every Authentication field except keystoreCertificate, which can only be
     * set through setKeystoreCertificate.
     */
    @Builder
    public Authentication(String id,
                          AuthenticationType authenticationType,
                          String apiKeyHeaderName,
                          String authenticationToken,
                          String clientId,
                          String clientSecret,
                          String tokenEndpoint,
                          byte[] keystoreBytes,
                          String keystoreType,
                          String keystorePassword,
                          String keystoreCertificateIssuer,
                          String keystoreCertificateSubject,
                          String keystoreCertificateSerial)
    {
      setId(id);
      setAuthenticationType(authenticationType);
      setApiKeyHeaderName(apiKeyHeaderName);
      setAuthenticationToken(authenticationToken);
      setClientId(clientId);
      setClientSecret(clientSecret);
      setTokenEndpoint(tokenEndpoint);
      setKeystoreBytes(keystoreBytes);
      setKeystoreType(keystoreType);
      setKeystorePassword(keystorePassword);
      setKeystoreCertificateIssuer(keystoreCertificateIssuer);
      setKeystoreCertificateSubject(keystoreCertificateSubject);
      setKeystoreCertificateSerial(keystoreCertificateSerial);
    }

    public Optional<String> getId()
    {
      // Uses the literal key "id" rather than a FieldNames constant, unlike every other accessor
      // in this file.
      return getStringAttribute("id");
    }

    public void setId(String id)
    {
      setAttribute("id", id);
    }

    /**
     * The type is stored as the enum constant's name and mapped back with valueOf. If the
     * attribute is absent, orElseThrow throws NoSuchElementException. A stored string that matches
     * no constant makes valueOf throw IllegalArgumentException. For example, a value written by
     * setAuthenticationType(t) reads back as t.
     */
    public AuthenticationType getAuthenticationType()
    {
      // @formatter:off
      return getStringAttribute(FieldNames.AUTHENTICATIONTYPE)
        .map(AuthenticationType::valueOf)
        .orElseThrow();
      // @formatter:on
    }

    public void setAuthenticationType(AuthenticationType authenticationType)
    {
      // Goes through Optional so name() is never called on null. A null type is passed on as a
      // null value instead of throwing.
      setAttribute(FieldNames.AUTHENTICATIONTYPE, Optional.ofNullable(authenticationType)
                                                          .map(AuthenticationType::name)
                                                          .orElse(null));
    }

    public Optional<String> getApiKeyHeaderName()
    {
      return getStringAttribute(FieldNames.APIKEYHEADERNAME);
    }

    public void setApiKeyHeaderName(String apiKeyHeaderName)
    {
      setAttribute(FieldNames.APIKEYHEADERNAME, apiKeyHeaderName);
    }

    public Optional<String> getAuthenticationToken()
    {
      return getStringAttribute(FieldNames.AUTHENTICATIONTOKEN);
    }

    public void setAuthenticationToken(String authenticationToken)
    {
      setAttribute(FieldNames.AUTHENTICATIONTOKEN, authenticationToken);
    }

    public Optional<String> getClientId()
    {
      return getStringAttribute(FieldNames.CLIENTID);
    }

    public void setClientId(String clientId)
    {
      setAttribute(FieldNames.CLIENTID, clientId);
    }

    public Optional<String> getClientSecret()
    {
      return getStringAttribute(FieldNames.CLIENTSECRET);
    }

    public void setClientSecret(String clientSecret)
    {
      setAttribute(FieldNames.CLIENTSECRET, clientSecret);
    }

    public Optional<String> getTokenEndpoint()
    {
      return getStringAttribute(FieldNames.TOKENENDPOINT);
    }

    public void setTokenEndpoint(String tokenEndpoint)
    {
      setAttribute(FieldNames.TOKENENDPOINT, tokenEndpoint);
    }

    public Optional<byte[]> getKeystoreBytes()
    {
      // Keystore bytes and keystoreCertificate bytes are separate binary attributes; setting one
      // leaves the other unchanged.
      return getBinaryAttribute(FieldNames.KEYSTOREBYTES);
    }

    public void setKeystoreBytes(byte[] keystoreBytes)
    {
      setAttribute(FieldNames.KEYSTOREBYTES, keystoreBytes);
    }

    public Optional<String> getKeystoreType()
    {
      return getStringAttribute(FieldNames.KEYSTORETYPE);
    }

    public void setKeystoreType(String keystoreType)
    {
      setAttribute(FieldNames.KEYSTORETYPE, keystoreType);
    }

    public Optional<byte[]> getKeystoreCertificate()
    {
      // The builder never fills this attribute, so it stays empty unless setKeystoreCertificate
      // was called or the value was otherwise supplied.
      return getBinaryAttribute(FieldNames.KEYSTORECERTIFICATE);
    }

    public void setKeystoreCertificate(byte[] keystoreCertificate)
    {
      setAttribute(FieldNames.KEYSTORECERTIFICATE, keystoreCertificate);
    }

    public Optional<String> getKeystorePassword()
    {
      // The keystore password, type and the certificate issuer, subject and serial are all plain
      // Optional strings with no defaults.
      return getStringAttribute(FieldNames.KEYSTOREPASSWORD);
    }

    public void setKeystorePassword(String keystorePassword)
    {
      setAttribute(FieldNames.KEYSTOREPASSWORD, keystorePassword);
    }

    public Optional<String> getKeystoreCertificateIssuer()
    {
      return getStringAttribute(FieldNames.KEYSTORECERTIFICATEISSUER);
    }

    public void setKeystoreCertificateIssuer(String keystoreCertificateIssuer)
    {
      setAttribute(FieldNames.KEYSTORECERTIFICATEISSUER, keystoreCertificateIssuer);
    }

    public Optional<String> getKeystoreCertificateSubject()
    {
      return getStringAttribute(FieldNames.KEYSTORECERTIFICATESUBJECT);
    }

    public void setKeystoreCertificateSubject(String keystoreCertificateSubject)
    {
      setAttribute(FieldNames.KEYSTORECERTIFICATESUBJECT, keystoreCertificateSubject);
    }

    public Optional<String> getKeystoreCertificateSerial()
    {
      return getStringAttribute(FieldNames.KEYSTORECERTIFICATESERIAL);
    }

    public void setKeystoreCertificateSerial(String keystoreCertificateSerial)
    {
      setAttribute(FieldNames.KEYSTORECERTIFICATESERIAL, keystoreCertificateSerial);
    }
  }

  /**
   * Realm reference nested under assignedRealm. Both getters return null, not an empty Optional,
   * when their attribute is missing.
   */
  @NoArgsConstructor
  public static class AssignedRealm extends ScimObjectNode
  {

    @Builder
    public AssignedRealm(String realmId, String realmName)
    {
      setRealmId(realmId);
      setRealmName(realmName);
    }

    /**
     * Null when no realmId is stored; callers must check before use.
     */
    public String getRealmId()
    {
      return getStringAttribute(FieldNames.REALMID).orElse(null);
    }

    public void setRealmId(String realmId)
    {
      setAttribute(FieldNames.REALMID, realmId);
    }

    public String getRealmName()
    {
      return getStringAttribute(FieldNames.REALMNAME).orElse(null);
    }

    public void setRealmName(String realmName)
    {
      setAttribute(FieldNames.REALMNAME, realmName);
    }
  }

  /**
   * the field names of the scim object
   */
  public static class FieldNames
  {

    /**
     * Schema identifier that both ScimRemoteProvider constructors put into the schemas list.
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:ScimRemoteProvider";

    /**
     * The constants below are the attribute names under which values are written and read.
     * Changing one changes the expected attribute name, so data stored under the old name is no
     * longer found.
     */
    public static final String NAME = "name";

    public static final String ENABLED = "enabled";

    public static final String BASEURL = "baseUrl";

    public static final String REQUESTTIMEOUT = "requestTimeout";

    public static final String CONNECTIONTIMEOUT = "connectionTimeout";

    public static final String SOCKETTIMEOUT = "socketTimeout";

    public static final String HOSTNAMEVERIFIERON = "hostnameVerifierOn";

    /**
     * Key of the nested Truststore node. The four constants that follow name attributes inside
     * that node, not on the provider itself.
     */
    public static final String TRUSTSTORE = "truststore";

    public static final String TRUSTSTOREBYTES = "truststoreBytes";

    public static final String TRUSTSTORETYPE = "truststoreType";

    public static final String TRUSTSTOREPASSWORD = "truststorePassword";

    public static final String TRUSTSTOREENTRIES = "truststoreEntries";

    /**
     * Key of the nested ForwardProxy node. PROXYHOST through PROXYPASSWORD are keys inside it.
     */
    public static final String FORWARDPROXY = "forwardProxy";

    public static final String PROXYHOST = "proxyHost";

    public static final String PROXYPORT = "proxyPort";

    public static final String PROXYUSER = "proxyUser";

    public static final String PROXYPASSWORD = "proxyPassword";

    /**
     * Key of the authentication array. The constants from AUTHENTICATIONTYPE to
     * KEYSTORECERTIFICATESERIAL are keys inside each Authentication element.
     */
    public static final String AUTHENTICATIONLIST = "authenticationList";

    public static final String AUTHENTICATIONTYPE = "authenticationType";

    public static final String APIKEYHEADERNAME = "apiKeyHeaderName";

    public static final String AUTHENTICATIONTOKEN = "authenticationToken";

    public static final String CLIENTID = "clientId";

    public static final String CLIENTSECRET = "clientSecret";

    public static final String TOKENENDPOINT = "tokenEndpoint";

    public static final String KEYSTOREBYTES = "keystoreBytes";

    public static final String KEYSTORETYPE = "keystoreType";

    public static final String KEYSTORECERTIFICATE = "keystoreCertificate";

    public static final String KEYSTOREPASSWORD = "keystorePassword";

    public static final String KEYSTORECERTIFICATEISSUER = "keystoreCertificateIssuer";

    public static final String KEYSTORECERTIFICATESUBJECT = "keystoreCertificateSubject";

    public static final String KEYSTORECERTIFICATESERIAL = "keystoreCertificateSerial";

    /**
     * Key of the nested AssignedRealm node. REALMID and REALMNAME are keys inside it.
     */
    public static final String ASSIGNEDREALM = "assignedRealm";

    public static final String REALMID = "realmId";

    public static final String REALMNAME = "realmName";

    public static final String USER_STORAGE_PROVIDER_IN_USE = "userStorageProviderInUse";

    public static final String TABLELISTSTRATEGY = "tableListStrategy";

    public static final String USELOWERCASEINFILTERCOMPARATORS = "useLowerCaseInFilterComparators";

    public static final String SENDLOCALIDINREQUEST = "sendLocalIdInRequest";

    public static final String SENDEXTERNALIDASIDINREQUEST = "sendExternalIdAsIdInRequest";

    public static final String MAXPATCHOPERATIONS = "maxPatchOperations";

    public static final String TESTCONFIGURATION = "testConfiguration";

    public static final String USEDEFAULTSCIMCONFIGURATION = "useDefaultScimConfiguration";

    public static final String RELOADCONFIGURATION = "reloadConfiguration";

    public static final String FILTERSUPPORTED = "filterSupported";

    public static final String FILTERMAXRESULTS = "filterMaxResults";

    public static final String SORTSUPPORTED = "sortSupported";

    public static final String PATCHSUPPORTED = "patchSupported";

    public static final String CHANGEPASSWORDSUPPORTED = "changePasswordSupported";

    public static final String BULKSUPPORTED = "bulkSupported";

    public static final String BULKMAXOPERATIONS = "bulkMaxOperations";

    public static final String BULKMAXPAYLOADSIZE = "bulkMaxPayloadSize";

    public static final String ETAGSUPPORTED = "etagSupported";

    /**
     * Unlike the other attribute keys, this is a full URN, so the filter object is stored under
     * that whole string as its attribute name.
     */
    public static final String REMOTEPROVIDERFILTER = "urn:goldfish:params:scim:schemas:core:2.0:RemoteProviderFilter";
  }
}
