/*
 * Converts a stored remote SCIM provider entity into the SCIM resource that the admin backend
 * returns, in two forms. Both public conversions start from getDefaultDetails, which copies the
 * realm assignment, authentications, proxy, timeouts, capability flags, filtering rules and meta
 * timestamps, and passes each secret through CustomParameters.getPassword with an export flag.
 * They differ only in the truststore. The display form lists the certificates found in the loaded
 * keystore. The export form carries the raw truststore bytes, password and type instead. The
 * filtering rules are reduced to at most one user rule and one group rule.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider;

import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.constants.CustomParameters;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteProviderFilter;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteProviderFilter.ResourceFiltering;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.AssignedRealm;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.Authentication;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.ForwardProxy;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.Truststore;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteAuthenticationEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderFilteringEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * converts the db representation of a {@link ScimRemoteProviderEntity} to its scim representation
 */
public final class RemoteScimProviderToScimConverter
{


  /**
   * converts the jpa representation to the scim object
   */
  public static ScimRemoteProvider toScimRepresentation(ScimRemoteProviderEntity remoteProvider)
  {
    // The export flag is fixed to true here, so every secret reaches CustomParameters.getPassword
    // exactly as it would in an export that includes passwords.
    ScimRemoteProvider remoteScimProvider = getDefaultDetails(remoteProvider, true);

    // This is null when the entity holds no loaded truststore, in which case the provider is given
    // a null truststore rather than an empty one.
    Truststore truststore = getTruststoreDetails(remoteProvider);
    remoteScimProvider.setTruststore(truststore);

    return remoteScimProvider;
  }

  /**
   * converts the jpa representation to the scim object
   */
  public static ScimRemoteProvider toScimRepresentationForExport(ScimRemoteProviderEntity remoteProvider,
                                                                 boolean exportPasswords)
  {
    ScimRemoteProvider remoteScimProvider = getDefaultDetails(remoteProvider, exportPasswords);

    // The export keeps the stored bytes rather than a certificate listing, so the truststore can
    // be recreated on import. The type enum is written by its name, and a null type stays null.
    Truststore truststore = Truststore.builder()
                                      .truststoreBytes(remoteProvider.getTruststoreBytes())
                                      .truststorePassword(CustomParameters.getPassword(remoteProvider.getTruststorePassword(),
                                                                                       exportPasswords))
                                      .truststoreType(Optional.ofNullable(remoteProvider.getTruststoreType())
                                                              .map(Enum::name)
                                                              .orElse(null))
                                      .build();
    // The truststore is attached only when the builder's isEmpty check says something was set.
    // Otherwise the field stays unset, because getDefaultDetails never fills it.
    if ( !truststore.isEmpty() )
    {
      remoteScimProvider.setTruststore(truststore);
    }

    return remoteScimProvider;
  }

  /**
   * Builds every field except the truststore. Both public conversions share it, so a field added
   * here shows up in display and export alike. The exportPasswords value is handed unchanged to
   * each CustomParameters.getPassword call: the authentication token, the client secret and the
   * proxy password.
   */
  private static ScimRemoteProvider getDefaultDetails(ScimRemoteProviderEntity remoteProvider, boolean exportPasswords)
  {
    // A provider with no realm mapping gets a null assignedRealm. Otherwise only the realm's id
    // and name are copied.
    AssignedRealm assignedRealm = Optional.ofNullable(remoteProvider.getRealmMapping()).map(realmEntity -> {
      return AssignedRealm.builder().realmId(realmEntity.getId()).realmName(realmEntity.getName()).build();
    }).orElse(null);

    // One Authentication is produced per entity, in list order. The for-each loop throws
    // NullPointerException if getRemoteAuthenticationList returns null, so the entity must supply
    // at least an empty list.
    List<Authentication> authenticationList = new ArrayList<>();
    for ( ScimRemoteAuthenticationEntity authenticationEntity : remoteProvider.getRemoteAuthenticationList() )
    {
      // When no keystore certificate is present, issuer, subject and serial all become null.
      // Otherwise the serial is rendered in decimal by BigInteger.toString, so serial 0xFF appears
      // as "255".
      Optional<X509Certificate> certificate = authenticationEntity.getKeystoreCertificate();
      authenticationList.add(Authentication.builder()
                                           .id(authenticationEntity.getId())
                                           .authenticationType(authenticationEntity.getAuthenticationType())
                                           .apiKeyHeaderName(authenticationEntity.getApiKeyHeaderName())
                                           .authenticationToken(CustomParameters.getPassword(authenticationEntity.getAuthenticationToken(),
                                                                                             exportPasswords))
                                           .clientId(authenticationEntity.getClientId())
                                           .clientSecret(CustomParameters.getPassword(authenticationEntity.getClientSecret(),
                                                                                      exportPasswords))
                                           .tokenEndpoint(authenticationEntity.getTokenEndpoint())
                                           .keystoreCertificateIssuer(certificate.map(X509Certificate::getIssuerDN)
                                                                                 .map(Principal::getName)
                                                                                 .orElse(null))
                                           .keystoreCertificateSubject(certificate.map(X509Certificate::getSubjectDN)
                                                                                  .map(Principal::getName)
                                                                                  .orElse(null))
                                           .keystoreCertificateSerial(certificate.map(X509Certificate::getSerialNumber)
                                                                                 .map(BigInteger::toString)
                                                                                 .orElse(null))
                                           .build());
    }

    // The proxy password goes through the export flag like the other secrets.
    ForwardProxy forwardProxy = ForwardProxy.builder()
                                            .proxyHost(remoteProvider.getProxyHost())
                                            .proxyPort(remoteProvider.getProxyPort())
                                            .proxyUser(remoteProvider.getProxyUser())
                                            .proxyPassword(CustomParameters.getPassword(remoteProvider.getProxyPassword(),
                                                                                        exportPasswords))
                                            .build();
    // A proxy whose isEmpty check reports no settings is dropped entirely, so the resource carries
    // no forwardProxy object instead of one with all fields blank.
    if ( forwardProxy.isEmpty() )
    {
      forwardProxy = null;
    }

    // This returns null when the entity has no filtering rows.
    RemoteProviderFilter remoteProviderFilter = getRemoteProviderFilterings(remoteProvider);

    // A timeout of zero or below is replaced by a fixed fallback: 10 for the request and socket
    // timeouts and 5 for the connect timeout. For example, a stored requestTimeout of 0 becomes
    // 10, and 30 stays 30. A null tableListStrategy is reported as USER_ENTITY's name.
    return ScimRemoteProvider.builder()
                             .id(remoteProvider.getId())
                             .assignedRealm(assignedRealm)
                             .requestTimeout(remoteProvider.getRequestTimeout() > 0 ? remoteProvider.getRequestTimeout()
                               : 10)
                             .socketTimeout(remoteProvider.getSocketTimeout() > 0 ? remoteProvider.getSocketTimeout()
                               : 10)
                             .connectionTimeout(remoteProvider.getConnectTimeout() > 0 ? remoteProvider.getConnectTimeout()
                               : 5)
                             .name(remoteProvider.getName())
                             .enabled(remoteProvider.isEnabled())
                             .baseUrl(remoteProvider.getBaseUrl())
                             .useLowerCaseInFilterComparators(remoteProvider.isUseLowerCaseForFilterComparators())
                             .sendLocalIdInRequest(remoteProvider.isSendLocalIdInRequest())
                             .sendExternalIdAsIdInRequest(remoteProvider.isSendExternalIdAsIdInRequest())
                             .maxPatchOperations(remoteProvider.getMaxPatchOperationsPerRequest())
                             .hostnameVerifierOn(remoteProvider.isHostnameVerifierOn())
                             .forwardProxy(forwardProxy)
                             .authenticationList(authenticationList)
                             .userStorageProviderInUse(remoteProvider.isUserStorageProviderInUse())
                             .tableListStrategy(Optional.ofNullable(remoteProvider.getTableListStrategy())
                                                        .orElse(TableListStrategy.USER_ENTITY)
                                                        .name())
                             .scimRemoteProviderFilter(remoteProviderFilter)
                             .filterSupported(remoteProvider.isFilterSupported())
                             .filterMaxResults(remoteProvider.getFilterMaxResults())
                             .sortSupported(remoteProvider.isSortSupported())
                             .patchSupported(remoteProvider.isPatchSupported())
                             .changePasswordSupported(remoteProvider.isChangePasswordSupported())
                             .bulkSupported(remoteProvider.isBulkSupported())
                             .bulkMaxOperations(remoteProvider.getBulkMaxOperations())
                             .bulkMaxPayloadSize(remoteProvider.getBulkMaxPayloadSize())
                             .etagSupported(remoteProvider.isEtagSupported())
                             .meta(Meta.builder()
                                       .created(remoteProvider.getCreated())
                                       .lastModified(remoteProvider.getLastModified())
                                       .build())
                             .build();
  }

  /**
   * SneakyThrows lets the checked KeyStoreException from aliases or getCertificate escape without
   * a throws clause, so callers of toScimRepresentation can receive it unchecked.
   */
  @SneakyThrows
  private static Truststore getTruststoreDetails(ScimRemoteProviderEntity remoteProvider)
  {
    // This null check guards the getKeyStore call below, and the null result becomes the
    // provider's truststore.
    if ( remoteProvider.getTruststore() == null )
    {
      return null;
    }

    List<String> truststoreEntries = new ArrayList<>();
    KeyStore truststore = remoteProvider.getTruststore().getKeyStore();
    // Each alias in the keystore contributes exactly one entry, in the keystore's enumeration
    // order. The cast requires every entry's certificate to be an X509Certificate.
    for ( Enumeration<String> aliases = truststore.aliases(); aliases.hasMoreElements(); )
    {
      String alias = aliases.nextElement();
      X509Certificate certificate = (X509Certificate)truststore.getCertificate(alias);
      String cn = certificate.getSubjectX500Principal().toString();
      String serialNumber = certificate.getSerialNumber().toString();
      // Entries join the subject's distinguished name and the decimal serial with "###". For
      // example, subject "CN=server" with serial 4660 gives "CN=server###4660".
      truststoreEntries.add(String.format("%s###%s", cn, serialNumber));
    }

    Truststore truststoreDetails = Truststore.builder().truststoreEntries(truststoreEntries).build();
    return truststoreDetails;
  }

  /**
   * This is public and is also called from getDefaultDetails. Both a null list and an empty list
   * yield a null filter, not an object with two null rules.
   */
  public static RemoteProviderFilter getRemoteProviderFilterings(ScimRemoteProviderEntity remoteProvider)
  {
    List<ScimRemoteProviderFilteringEntity> filterings = remoteProvider.getRemoteResourceFilterings();
    if ( filterings == null || filterings.isEmpty() )
    {
      return null;
    }
    else
    {
      // Only rows assigned to USERS are considered, and rows with other assignments are ignored.
      // Calling equals on the constant tolerates a null assignment. If several USERS rows exist,
      // findAny returns one of them and which one is not specified. If none exist, a null is
      // passed on.
      ResourceFiltering userFiltering = parseFiltering(filterings.stream()
                                                                 .filter(f -> ResourceAssignment.USERS.equals(f.getResourceAssignment()))
                                                                 .findAny()
                                                                 .orElse(null));
      // The group rule is chosen the same way, from rows assigned to GROUPS.
      ResourceFiltering groupFiltering = parseFiltering(filterings.stream()
                                                                  .filter(f -> ResourceAssignment.GROUPS.equals(f.getResourceAssignment()))
                                                                  .findAny()
                                                                  .orElse(null));
      // The filter is built even when only one side matched. For example, a list holding just a
      // GROUPS row yields a filter with a null userFiltering and a populated groupFiltering.
      return RemoteProviderFilter.builder().userFiltering(userFiltering).groupFiltering(groupFiltering).build();
    }
  }

  /**
   * Maps one filtering row to its SCIM form, returning null for a null row so that a missing user
   * or group rule passes straight through.
   */
  private static ResourceFiltering parseFiltering(ScimRemoteProviderFilteringEntity dbFiltering)
  {
    if ( dbFiltering == null )
    {
      return null;
    }
    else
    {
      // Only the five rule fields are copied. The row's resource assignment is not copied, because
      // the caller already placed the result under the user side or the group side.
      return ResourceFiltering.builder()
                              .invertFilterRule(dbFiltering.isInvertFilterRule())
                              .filterType(dbFiltering.getFilterType())
                              .propertyName(dbFiltering.getPropertyName())
                              .comparator(dbFiltering.getComparator())
                              .comparatorValue(dbFiltering.getComparatorValue())
                              .build();
    }
  }

  /**
   * private constructor
   */
  private RemoteScimProviderToScimConverter()
  {
  }
}
