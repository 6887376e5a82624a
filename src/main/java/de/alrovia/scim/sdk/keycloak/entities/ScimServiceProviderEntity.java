package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.keycloak.entities.converter.InstantConverter;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * the SCIM service provider configuration of a realm; a realm serves SCIM only while its entry is enabled
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "SCIM_SERVICE_PROVIDER")
public class ScimServiceProviderEntity
{

  /**
   * generated on creation and replaced by the stored value on load
   */
  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  /**
   * the id of the realm this configuration belongs to
   */
  @Column(name = "REALM_ID")
  private String realmId;

  @Column(name = "ENABLED")
  private boolean enabled;

  /**
   * the column names differ from some of the field names; queries on the entity use the field
   * name, and native SQL uses the column name.
   */
  @Column(name = "IS_USER_STORAGE_PROVIDER")
  private boolean userStorageProviderInUse;

  /**
   * stored by the constant's name, so renaming a TableListStrategy constant makes the existing
   * rows unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "TABLE_LIST_STRATEGY")
  private TableListStrategy tableListStrategy;

  @Column(name = "VALIDATE_CASE_INSENSITIVE")
  private boolean validateAttributesCaseInsensitive;

  @Column(name = "DEFAULT_VALUES_ON_REQUEST")
  private boolean useDefaultValuesOnRequest;

  @Column(name = "DEFAULT_VALUES_ON_RESPONSE")
  private boolean useDefaultValuesOnResponse;

  @Column(name = "USE_ORGANIZATIONS")
  private boolean useOrganizations;

  @Column(name = "IGNORE_REQ_ATTR_ON_RESPONSE")
  private boolean ignoreRequiredAttributeOnResponse;

  @Column(name = "IGNORE_REQ_EXT_ON_RESPONSE")
  private boolean ignoreRequiredExtensionOnResponse;

  @Column(name = "LIMIT_CLIENT_ACCESS")
  private boolean limitClientAccess;

  @Column(name = "FILTER_SUPPORTED")
  private boolean filterSupported;

  /**
   * boxed, so the column can stay null when no limit is set; a primitive would read such a row as
   * 0.
   */
  @Column(name = "FILTER_MAX_RESULTS")
  private Integer filterMaxResults;

  @Column(name = "SORT_SUPPORTED")
  private boolean sortSupported;

  @Column(name = "PATCH_SUPPORTED")
  private boolean patchSupported;

  @Column(name = "PATCH_IGNORE_UNKNOWN_ATTR")
  private boolean patchIgnoreUnknownAttribute;

  @Column(name = "SAILSPOINT_WORKAROUND")
  private boolean sailsPointWorkaroundActive;

  @Column(name = "MS_AZURE_FILTER_WORKAROUND")
  private boolean msAzureFilterWorkaroundActive;

  @Column(name = "MS_AZURE_VALUE_SUB_WORKAROUND")
  private boolean msAzureValueSubAttributeWorkaroundActive;

  @Column(name = "MS_AZURE_COMPLEX_WORKAROUND")
  private boolean msAzureComplexSimpleValueWorkaroundActive;

  @Column(name = "PATCH_RETURN_RESOURCES")
  private boolean patchReturnResources;

  @Column(name = "CHANGE_PASSWORD_SUPPORTED")
  private boolean changePasswordSupported;

  @Column(name = "ETAG_SUPPORTED")
  private boolean etagSupported;

  @Column(name = "BULK_SUPPORTED")
  private boolean bulkSupported;

  /**
   * boxed like the filter limit, so null means that no limit is stored. The payload size is a
   * Long, so values above the int range fit.
   */
  @Column(name = "BULK_MAX_OPERATIONS")
  private Integer bulkMaxOperations;

  @Column(name = "BULK_MAX_PAYLOAD_SIZE")
  private Long bulkMaxPayloadSize;

  @Column(name = "BULK_SUPPORT_GET")
  private boolean supportBulkGet;

  @Column(name = "BULK_RETURN_RESOURCES")
  private boolean bulkReturnResourcesEnabled;

  @Column(name = "BULK_RETURN_BY_DEFAULT")
  private boolean bulkReturnResourcesByDefault;

  /**
   * the clients of the realm that may access the SCIM endpoints when the client access is limited. The join table has
   * no foreign key to keycloak's client table, so removing a client or its realm is never blocked by it
   */
  @ManyToMany
  @JoinTable(name = "SCIM_AUTHORIZED_CLIENTS", joinColumns = @JoinColumn(name = "SERVICE_PROVIDER_ID"),
             inverseJoinColumns = @JoinColumn(name = "CLIENT_ID"))
  private List<ClientEntity> authorizedClients;

  /**
   * stored as epoch milliseconds, so values below one millisecond are not kept and the column does
   * not depend on a time zone.
   */
  @Convert(converter = InstantConverter.class)
  @Column(name = "CREATED")
  private Instant created;

  @Convert(converter = InstantConverter.class)
  @Column(name = "LAST_MODIFIED")
  private Instant lastModified;
}
