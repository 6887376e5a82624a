/*
 * Builds a ScimResourceSchema from a ScimSchemaEntity by copying its id, modifiable flag,
 * schemaId, name, description, remote provider id and timestamps. It is a stateless static
 * converter.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

/**
 * this class will convert the database entity to a scim resource
 */
public final class ResourceSchemaToScimConverter
{

  /**
   * will simply transform the database entity to {@link ScimResourceSchema}
   * 
   * @param scimSchemaEntity the entity
   * @return the scim resource
   */
  public static ScimResourceSchema toScimRepresentation(ScimSchemaEntity scimSchemaEntity)
  {
    // The meta resourceType is the fixed text below, while created and lastModified come from the
    // entity. No attribute name strategy is set, so the returned resource carries none.
    return ScimResourceSchema.builder()
                             .id(scimSchemaEntity.getId())
                             .modifiable(scimSchemaEntity.isModifiable())
                             .schemaId(scimSchemaEntity.getSchemaId())
                             .name(scimSchemaEntity.getName())
                             .description(scimSchemaEntity.getDescription())
                             .scimRemoteProviderId(scimSchemaEntity.getScimRemoteProviderId())
                             .meta(Meta.builder()
                                       .resourceType("Keycloak Scim Resource Schema")
                                       .created(scimSchemaEntity.getCreated())
                                       .lastModified(scimSchemaEntity.getLastModified())
                                       .build())
                             .build();
  }

  /**
   * The private constructor leaves static calls as the only way to use the converter.
   */
  private ResourceSchemaToScimConverter()
  {

  }
}
