package de.alrovia.scim.sdk.keycloak.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * assigns a schema to a resource type, either as its main schema or as one of its schema extensions
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "SCIM_RESOURCE_TYPE_SCHEMAS")
public class ScimResourceTypeSchemaMapping
{

  /**
   * Replaced by the stored value when a row is loaded.
   */
  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  /**
   * The owning resource type; a copied mapping points to the new one.
   */
  @ManyToOne
  @JoinColumn(name = "RESOURCE_TYPE_ID")
  private ScimResourceTypeEntity resourceType;

  @ManyToOne
  @JoinColumn(name = "SCHEMA_ID")
  private ScimSchemaEntity schema;

  /**
   * only meaningful for extensions: whether a resource must carry the extension
   */
  @Column(name = "REQUIRED")
  private boolean required;

  /**
   * false for the main schema of the resource type
   */
  @Column(name = "EXTENSION")
  private boolean extension;

  /**
   * the id is not a builder argument, so every mapping built this way gets a freshly generated id.
   */
  @Builder
  public ScimResourceTypeSchemaMapping(ScimResourceTypeEntity resourceType,
                                       ScimSchemaEntity schema,
                                       boolean required,
                                       boolean extension)
  {
    this.resourceType = resourceType;
    this.schema = schema;
    this.required = required;
    this.extension = extension;
  }

  /**
   * copies the mapping for another resource type; the copy gets a new id and the same schema
   */
  public ScimResourceTypeSchemaMapping(ScimResourceTypeSchemaMapping mapping, ScimResourceTypeEntity resourceType)
  {
    // The schema entity is shared, not copied. Only the resource type changes, and required and
    // extension are taken over unchanged.
    this(resourceType, mapping.getSchema(), mapping.isRequired(), mapping.isExtension());
  }
}
