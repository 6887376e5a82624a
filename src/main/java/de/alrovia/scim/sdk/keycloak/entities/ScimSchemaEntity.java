package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.keycloak.entities.converter.InstantConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * a SCIM resource schema; its attributes are {@link ScimSchemaAttributeEntity}s. Schemas of a remote provider carry
 * its id, the schemas of this server carry none
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "SCIM_SCHEMA")
public class ScimSchemaEntity
{

  /**
   * every new instance gets a generated id here; the no-args constructor used on load gets one
   * too, and the stored value then replaces it.
   */
  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  /**
   * the uri of the schema, e.g. urn:ietf:params:scim:schemas:core:2.0:User
   */
  @Column(name = "SCHEMA_ID")
  private String schemaId;

  @Column(name = "NAME")
  private String name;

  @Column(name = "DESCRIPTION")
  private String description;

  /**
   * false for the schemas that come with the plugin
   */
  @Column(name = "MODIFIABLE")
  private boolean modifiable;

  @Column(name = "SCIM_REMOTE_PROVIDER_ID")
  private String scimRemoteProviderId;

  /**
   * stored as epoch milliseconds by InstantConverter, so values below one millisecond are not
   * kept.
   */
  @Convert(converter = InstantConverter.class)
  @Column(name = "CREATED")
  private Instant created;

  @Convert(converter = InstantConverter.class)
  @Column(name = "LAST_MODIFIED")
  private Instant lastModified;

  /**
   * A null id gets a freshly generated one, so a schema built without an id is stored as a new row.
   */
  @Builder
  public ScimSchemaEntity(String id,
                          String schemaId,
                          String name,
                          String description,
                          boolean modifiable,
                          String scimRemoteProviderId,
                          Instant created,
                          Instant lastModified)
  {
    // generateId runs only when no id is given, so a given id is kept and refers to an existing
    // row.
    this.id = Optional.ofNullable(id).orElseGet(KeycloakModelUtils::generateId);
    this.schemaId = schemaId;
    this.name = name;
    this.description = description;
    this.modifiable = modifiable;
    this.scimRemoteProviderId = scimRemoteProviderId;
    this.created = created;
    this.lastModified = lastModified;
  }
}
