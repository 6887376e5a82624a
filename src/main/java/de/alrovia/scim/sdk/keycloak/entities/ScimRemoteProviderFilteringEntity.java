package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.keycloak.custom.constants.RemoteProviderFilterType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * a filter rule of a remote provider that decides which users or groups are sent to it
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "SCIM_REMOTE_PROVIDER_FILTERING")
public class ScimRemoteProviderFilteringEntity
{

  /**
   * Every constructor generates a fresh id, including the no-argument one. When a row is loaded,
   * the stored id replaces it.
   */
  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  @Column(name = "SCIM_REMOTE_PROVIDER_ID")
  private String scimRemoteProviderId;

  /**
   * the resources the rule applies to: users or groups
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "RESOURCE_ASSIGNMENT")
  private ResourceAssignment resourceAssignment;

  @Enumerated(EnumType.STRING)
  @Column(name = "FILTER_TYPE")
  private RemoteProviderFilterType filterType;

  /**
   * A primitive, so it is never null; a rule built with the builder is not inverted.
   */
  @Column(name = "INVERT_FILTER_RULE")
  private boolean invertFilterRule;

  @Column(name = "PROPERTY_NAME")
  private String propertyName;

  @Enumerated(EnumType.STRING)
  @Column(name = "COMPARATOR")
  private Comparator comparator;

  @Column(name = "COMPARATOR_VALUE")
  private String comparatorValue;

  /**
   * the id is not a builder argument, so every rule built this way gets a freshly generated id.
   */
  @Builder
  public ScimRemoteProviderFilteringEntity(String scimRemoteProviderId, ResourceAssignment resourceAssignment)
  {
    // Only these two fields are set. Filter type, property, comparator and value stay null until
    // set separately.
    this.scimRemoteProviderId = scimRemoteProviderId;
    this.resourceAssignment = resourceAssignment;
  }
}
