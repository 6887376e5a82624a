/*
 * JPA entity stored in SCIM_EXTERNAL_RESOURCE_MAPPING that links a resource id on a remote SCIM
 * provider to a local resource id within one realm, tagged with a ResourceAssignment value.
 * Lombok's @Data generates accessors, toString and equality over every field, including the
 * generated id.
 */
package de.alrovia.scim.sdk.keycloak.entities;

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
 * this database model is used to store mappings of external resources to local resources
 */
@Data
@Entity
@NoArgsConstructor
@Table(name = "SCIM_EXTERNAL_RESOURCE_MAPPING")
public class ScimExternalResourceMapping
{

  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  @Column(name = "SCIM_REMOTE_PROVIDER_ID")
  private String scimRemoteProviderId;

  @Column(name = "REALM_ID")
  private String realmId;

  /**
   * Stored as the enum constant's name, so renaming a ResourceAssignment constant leaves existing
   * rows unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "RESOURCE_ASSIGNMENT")
  private ResourceAssignment resourceAssignment;

  @Column(name = "LOCAL_RESOURCE_ID")
  private String localResourceId;

  @Column(name = "EXTERNAL_RESOURCE_ID")
  private String externalResourceId;

  @Builder
  public ScimExternalResourceMapping(String externalResourceId,
                                     String localResourceId,
                                     ResourceAssignment resourceAssignment,
                                     String realmId,
                                     String scimRemoteProviderId)
  {
    // Chains to the no-arg constructor; the id field initializer supplies a freshly generated id,
    // which the builder never sets.
    this();
    this.externalResourceId = externalResourceId;
    this.localResourceId = localResourceId;
    this.resourceAssignment = resourceAssignment;
    this.realmId = realmId;
    this.scimRemoteProviderId = scimRemoteProviderId;
  }
}
