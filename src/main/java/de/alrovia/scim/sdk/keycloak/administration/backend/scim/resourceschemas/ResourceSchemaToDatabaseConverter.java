package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;

import java.util.UUID;

/**
 * this class will convert the SCIM object to database persistence
 */
public final class ResourceSchemaToDatabaseConverter
{

  /**
   * will simply transform the resource schema to {@link ScimSchemaEntity}
   * 
   * @param resourceSchema the resource schema
   * @return the persistence object
   */
  public static ScimSchemaEntity toDatabaseRepresentation(ScimResourceSchema resourceSchema)
  {
    // A missing id, description or meta timestamp becomes null on the entity. No remote provider
    // id is set, so the entity is not linked to any provider.
    return ScimSchemaEntity.builder()
                           .id(resourceSchema.getId().orElse(null))
                           .schemaId(resourceSchema.getSchemaId())
                           .name(resourceSchema.getName())
                           .description(resourceSchema.getDescription().orElse(null))
                           .created(resourceSchema.getMeta().flatMap(Meta::getCreated).orElse(null))
                           .lastModified(resourceSchema.getMeta().flatMap(Meta::getLastModified).orElse(null))
                           .build();
  }

  /**
   * transforms the given {@link Schema} to its database representation
   * 
   * @param remoteProvider the remote provider entity that this schemas was retrieved from
   * @param schema the schema with its id prefixed with the URN
   * @return the database representation of this schema object
   */
  public static ScimSchemaEntity toDatabaseRepresentation(ScimRemoteProviderEntity remoteProvider, Schema schema)
  {
    // Without a name the schema gets "unknown-" plus a random UUID, so two unnamed schemas never
    // share a name. The id is left unset and the provider is linked by its id only.
    return ScimSchemaEntity.builder()
                           .scimRemoteProviderId(remoteProvider.getId())
                           .schemaId(schema.getNonNullId())
                           .name(schema.getName().orElse("unknown-" + UUID.randomUUID()))
                           .description(schema.getDescription().orElse(null))
                           .created(schema.getMeta().flatMap(Meta::getCreated).orElse(null))
                           .lastModified(schema.getMeta().flatMap(Meta::getLastModified).orElse(null))
                           .build();
  }

  /**
   * The private constructor keeps this static helper from being instantiated.
   */
  private ResourceSchemaToDatabaseConverter()
  {

  }
}
