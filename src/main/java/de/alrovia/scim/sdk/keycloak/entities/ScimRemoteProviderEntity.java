/*
 * Persists the configuration of one remote SCIM provider as a JPA entity in the
 * SCIM_REMOTE_PROVIDER table, tied to a Keycloak realm through a REALM_ID column. It holds
 * connection settings (base URL, proxy, timeouts, truststore), flags for what the remote side
 * supports, and its child authentication and filtering rows. The builder constructor fills in a
 * generated id and default timeouts, and gives each filtering row this entity's id. After JPA
 * loads a row, loadTruststore turns the stored truststore bytes into a KeyStoreWrapper kept only
 * in memory.
 */
package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.client.keys.KeyStoreSupporter.KeyStoreType;
import de.alrovia.scim.sdk.client.keys.KeyStoreWrapper;
import de.alrovia.scim.sdk.keycloak.entities.converter.InstantConverter;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PostLoad;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class that maps a remote provider
 */
@Data
@EqualsAndHashCode
@NoArgsConstructor
@Entity
@Table(name = "SCIM_REMOTE_PROVIDER")
public class ScimRemoteProviderEntity
{

  /**
   * Used only by loadTruststore, to log a truststore that cannot be built.
   */
  private static final Logger log = LoggerFactory.getLogger(ScimRemoteProviderEntity.class);

  /**
   * The initializer gives instances made by the no-arg constructor, which JPA uses, an id straight
   * away. Property access means JPA goes through the Lombok getter and the protected setter.
   */
  @Id
  @Column(name = "ID")
  @Access(AccessType.PROPERTY)
  @Setter(AccessLevel.PROTECTED)
  private String id = KeycloakModelUtils.generateId();

  @Column(name = "NAME")
  private String name;

  @Column(name = "ENABLED")
  private boolean enabled;

  @Column(name = "BASE_URL")
  private String baseUrl;

  @Column(name = "IS_USER_STORAGE_PROVIDER")
  private boolean userStorageProviderInUse;

  /**
   * Stored as the enum constant's name, so renaming a TableListStrategy constant leaves existing
   * rows unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "TABLE_LIST_STRATEGY")
  private TableListStrategy tableListStrategy;

  @Column(name = "SEND_LOCAL_ID_IN_REQUEST")
  private boolean sendLocalIdInRequest;

  @Column(name = "SEND_EXTERNAL_ID_IN_REQUEST")
  private boolean sendExternalIdAsIdInRequest;

  @Column(name = "MAX_PATCH_OPERATIONS")
  private int maxPatchOperationsPerRequest;

  /**
   * loadTruststore reads this field after load, and a null or empty array means no truststore.
   */
  @Basic(fetch = FetchType.LAZY)
  @Column(name = "TRUSTSTORE_BYTES")
  private byte[] truststoreBytes;

  @Enumerated(EnumType.STRING)
  @Column(name = "TRUSTSTORE_TYPE")
  private KeyStoreType truststoreType;

  /**
   * When this is null, an empty string is passed to KeyStoreWrapper.
   */
  @Column(name = "TRUSTSTORE_PASSWORD")
  private String truststorePassword;

  /**
   * Not persisted. loadTruststore builds it from truststoreBytes, and it stays null when there are
   * no bytes or building fails.
   */
  @Transient
  private KeyStoreWrapper truststore;

  @Column(name = "HOSTNAME_VERIFIER_ON")
  private boolean hostnameVerifierOn;

  @Column(name = "PROXY_HOST")
  private String proxyHost;

  /**
   * A boxed type, so a missing proxy port is stored as null rather than 0.
   */
  @Column(name = "PROXY_PORT")
  private Integer proxyPort;

  @Column(name = "PROXY_USER")
  private String proxyUser;

  @Column(name = "PROXY_PASSWORD")
  private String proxyPassword;

  @Column(name = "USE_LOWER_CASE_FILTER_COMPARE")
  private boolean useLowerCaseForFilterComparators;

  @Column(name = "REQUEST_TIMEOUT")
  private int requestTimeout;

  @Column(name = "CONNECT_TIMEOUT")
  private int connectTimeout;

  @Column(name = "SOCKET_TIMEOUT")
  private int socketTimeout;

  /**
   * Fetched eagerly with cascade and orphan removal, so dropping an entry from this list deletes
   * its row on flush. The foreign key SCIM_REMOTE_PROVIDER_ID lives in the authentication table.
   */
  @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "SCIM_REMOTE_PROVIDER_ID", referencedColumnName = "ID")
  private List<ScimRemoteAuthenticationEntity> remoteAuthenticationList;

  /**
   * The filtering entity owns this relation through its scimRemoteProviderId field, so that field
   * must hold this entity's id before saving, as the constructor ensures.
   */
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "scimRemoteProviderId")
  private List<ScimRemoteProviderFilteringEntity> remoteResourceFilterings;

  /**
   * The link to the realm is a column of this table. A join table would make hibernate create a temporary table for
   * this entity at boot, whose generated constraint name clashes with keycloak's own schema on a new H2 database.
   */
  @OneToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "REALM_ID")
  private RealmEntity realmMapping;

  @Column(name = "FILTER_SUPPORTED")
  private boolean filterSupported;

  /**
   * Nullable, unlike the primitive capability flags around it.
   */
  @Column(name = "FILTER_MAX_RESULTS")
  private Integer filterMaxResults;

  @Column(name = "SORT_SUPPORTED")
  private boolean sortSupported;

  @Column(name = "PATCH_SUPPORTED")
  private boolean patchSupported;

  @Column(name = "CHANGE_PASSWORD_SUPPORTED")
  private boolean changePasswordSupported;

  @Column(name = "BULK_SUPPORTED")
  private boolean bulkSupported;

  @Column(name = "BULK_MAX_OPERATIONS")
  private Integer bulkMaxOperations;

  @Column(name = "BULK_MAX_PAYLOAD_SIZE")
  private Long bulkMaxPayloadSize;

  @Column(name = "ETAG_SUPPORTED")
  private boolean etagSupported;

  /**
   * Converted through InstantConverter in both directions between the Instant and the column
   * value.
   */
  @Convert(converter = InstantConverter.class)
  @Column(name = "CREATED")
  private Instant created;

  @Convert(converter = InstantConverter.class)
  @Column(name = "LAST_MODIFIED")
  private Instant lastModified;

  /**
   * Lombok generates a builder over exactly these parameters, so remoteAuthenticationList,
   * realmMapping and truststore are left null and must be set afterwards. Timeouts are boxed here
   * so that a builder without them falls back to defaults.
   */
  @Builder
  public ScimRemoteProviderEntity(String id,
                                  String name,
                                  boolean enabled,
                                  String baseUrl,
                                  boolean userStorageProviderInUse,
                                  TableListStrategy tableListStrategy,
                                  boolean sendLocalIdInRequest,
                                  boolean sendExternalIdAsIdInRequest,
                                  int maxPatchOperationsPerRequest,
                                  byte[] truststoreBytes,
                                  KeyStoreType truststoreType,
                                  String truststorePassword,
                                  boolean hostnameVerifierOn,
                                  String proxyHost,
                                  Integer proxyPort,
                                  String proxyUser,
                                  String proxyPassword,
                                  boolean useLowerCaseForFilterComparators,
                                  Integer requestTimeout,
                                  Integer connectTimeout,
                                  Integer socketTimeout,
                                  boolean filterSupported,
                                  Integer filterMaxResults,
                                  boolean sortSupported,
                                  boolean patchSupported,
                                  boolean changePasswordSupported,
                                  boolean bulkSupported,
                                  Integer bulkMaxOperations,
                                  Long bulkMaxPayloadSize,
                                  boolean etagSupported,
                                  Instant created,
                                  Instant lastModified,
                                  List<ScimRemoteProviderFilteringEntity> remoteResourceFilterings)
  {
    // A null id gets a freshly generated one. This must come before the filterings loop below,
    // which copies this.id into each child.
    this.id = Optional.ofNullable(id).orElseGet(KeycloakModelUtils::generateId);
    this.name = name;
    this.enabled = enabled;
    this.baseUrl = baseUrl;
    this.userStorageProviderInUse = userStorageProviderInUse;
    this.tableListStrategy = tableListStrategy;
    this.sendLocalIdInRequest = sendLocalIdInRequest;
    this.sendExternalIdAsIdInRequest = sendExternalIdAsIdInRequest;
    this.maxPatchOperationsPerRequest = maxPatchOperationsPerRequest;
    this.truststoreBytes = truststoreBytes;
    this.truststoreType = truststoreType;
    this.truststorePassword = truststorePassword;
    this.hostnameVerifierOn = hostnameVerifierOn;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
    this.useLowerCaseForFilterComparators = useLowerCaseForFilterComparators;
    // A null argument takes the default. For example, a builder without requestTimeout stores 30,
    // while requestTimeout(10) stores 10; socketTimeout defaults to 30 and connectTimeout to 5.
    this.requestTimeout = Optional.ofNullable(requestTimeout).orElse(30);
    this.socketTimeout = Optional.ofNullable(socketTimeout).orElse(30);
    this.connectTimeout = Optional.ofNullable(connectTimeout).orElse(5);
    this.filterSupported = filterSupported;
    this.filterMaxResults = filterMaxResults;
    this.sortSupported = sortSupported;
    this.patchSupported = patchSupported;
    this.changePasswordSupported = changePasswordSupported;
    this.bulkSupported = bulkSupported;
    this.bulkMaxOperations = bulkMaxOperations;
    this.bulkMaxPayloadSize = bulkMaxPayloadSize;
    this.etagSupported = etagSupported;
    this.created = created;
    this.lastModified = lastModified;
    // Each filtering row gets this entity's id, because the mappedBy relation is keyed on that
    // field. A null list skips this step and leaves the field null.
    Optional.ofNullable(remoteResourceFilterings)
            .ifPresent(filterings -> filterings.forEach(filtering -> filtering.setScimRemoteProviderId(this.id)));
    this.remoteResourceFilterings = remoteResourceFilterings;
  }

  /**
   * JPA calls this only after loading a row, so an instance built with the builder has no
   * truststore until it is loaded from the database.
   */
  @PostLoad
  public void loadTruststore()
  {
    // With no stored bytes the method returns at once, and any truststore already held is kept.
    if (truststoreBytes == null || truststoreBytes.length == 0)
    {
      return;
    }
    try
    {
      // Combines the stored bytes, the type and the password, using an empty password when none is
      // stored.
      this.truststore = new KeyStoreWrapper(truststoreBytes, truststoreType,
                                            Optional.ofNullable(truststorePassword).orElse(""));
    }
    catch (Exception ex)
    {
      // The failure is only logged, so the entity still loads and truststore keeps its previous
      // value, which is null on a freshly loaded instance.
      log.warn(ex.getMessage(), ex);
    }
  }
}
