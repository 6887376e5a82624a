package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;

import java.util.Arrays;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * describes a scim resource schema<br>
 * this means only meta data is stored here
 */
public class ScimResourceSchema extends ResourceNode
{

  /**
   * default constructor
   */
  public ScimResourceSchema()
  {
    // Every instance carries the schema URI, since the no-arg path is also used when a node is
    // created without the builder.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  @Builder
  public ScimResourceSchema(String id,
                            Meta meta,
                            Boolean modifiable,
                            String schemaId,
                            String name,
                            String description,
                            String copyId,
                            String scimRemoteProviderId,
                            SchemaAttributeNameStrategy schemaAttributeNameStrategy)
  {
    // The schema URI is set first so it is present even when all builder arguments are null.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setMeta(meta);
    // A null modifiable from the builder defaults to true, so built schemas are editable unless
    // told otherwise; isModifiable instead reads a missing attribute as false, so only the no-arg
    // constructor yields an unmodifiable schema by default.
    setModifiable(Optional.ofNullable(modifiable).orElse(true));
    setSchemaId(schemaId);
    setName(name);
    setDescription(description);
    setCopyId(copyId);
    setScimRemoteProviderId(scimRemoteProviderId);
    setSchemaAttributeNameStrategy(schemaAttributeNameStrategy);
  }

  /**
   * @return returns if the schema may be modified
   */
  public boolean isModifiable()
  {
    return getBooleanAttribute(FieldNames.MODIFIABLE).orElse(false);
  }

  /**
   * @param modifiable set if the schema may be modified
   */
  public void setModifiable(boolean modifiable)
  {
    setAttribute(FieldNames.MODIFIABLE, modifiable);
  }

  /**
   * @return the uri of the schema
   */
  public String getSchemaId()
  {
    // Returns null rather than an Optional when no schema URI is set, unlike the description, copy
    // id and remote provider getters.
    return getStringAttribute(FieldNames.SCHEMAID).orElse(null);
  }

  /**
   * @param schemaId sets the uri of the schema
   */
  public void setSchemaId(String schemaId)
  {
    setAttribute(FieldNames.SCHEMAID, schemaId);
  }

  /**
   * @return the user defined name of this scim resource schema
   */
  public String getName()
  {
    return getStringAttribute(FieldNames.NAME).orElse(null);
  }

  /**
   * @param name set the user defined name of this scim resource schema
   */
  public void setName(String name)
  {
    setAttribute(FieldNames.NAME, name);
  }

  /**
   * @return the user defined description for this scim resource schema
   */
  public Optional<String> getDescription()
  {
    return getStringAttribute(FieldNames.DESCRIPTION);
  }

  /**
   * @param description the user defined description for this scim resource schema
   */
  public void setDescription(String description)
  {
    setAttribute(FieldNames.DESCRIPTION, description);
  }

  /**
   * @return the copy id if this scim resource schema is the copy of another schema
   */
  public Optional<String> getCopyId()
  {
    return getStringAttribute(FieldNames.COPYID);
  }

  /**
   * @param copyId sets the copy id if this scim resource schema is the copy of another schema
   */
  public void setCopyId(String copyId)
  {
    setAttribute(FieldNames.COPYID, copyId);
  }

  /**
   * @return the scim remote provider id
   */
  public Optional<String> getScimRemoteProviderId()
  {
    return getStringAttribute(FieldNames.SCIMREMOTEPROVIDERID);
  }

  /**
   * @param scimRemoteProviderId sets the scim remote provider id
   */
  public void setScimRemoteProviderId(String scimRemoteProviderId)
  {
    setAttribute(FieldNames.SCIMREMOTEPROVIDERID, scimRemoteProviderId);
  }

  /**
   * @return the optional attribute that describes how attribute names should be mapped
   */
  public Optional<SchemaAttributeNameStrategy> getSchemaAttributeNameStrategy()
  {
    // Empty when no strategy is stored; the nested node is read back as
    // SchemaAttributeNameStrategy so its typed getters can be used.
    return getObjectAttribute(FieldNames.SCHEMAATTRIBUTENAMESTRATEGY, SchemaAttributeNameStrategy.class);
  }

  /**
   * @param schemaAttributeNameStrategy sets the optional attribute that describes how attribute names should be
   *          mapped
   */
  public void setSchemaAttributeNameStrategy(SchemaAttributeNameStrategy schemaAttributeNameStrategy)
  {
    setAttribute(FieldNames.SCHEMAATTRIBUTENAMESTRATEGY, schemaAttributeNameStrategy);
  }

  /**
   * Holds the rule for mapping attribute names of this schema; it is stored as a nested object
   * under schemaAttributeNameStrategy.
   */
  @NoArgsConstructor
  public static class SchemaAttributeNameStrategy extends ScimObjectNode
  {

    @Builder
    public SchemaAttributeNameStrategy(AttributeNameMappingStrategyType strategyType, Boolean overrideExistingNames)
    {
      setStrategyType(strategyType);
      setOverrideExistingNames(overrideExistingNames);
    }

    /**
     * @return which strategy should be used
     */
    public AttributeNameMappingStrategyType getStrategyType()
    {
      // Throws NoSuchElementException when no strategyType is stored, and IllegalArgumentException
      // when the stored text is not an enum constant name; callers must only read this on a
      // strategy that was given a type.
      return getStringAttribute(FieldNames.STRATEGYTYPE).map(AttributeNameMappingStrategyType::valueOf).orElseThrow();
    }

    /**
     * @param strategyType sets which strategy should be used
     */
    public void setStrategyType(AttributeNameMappingStrategyType strategyType)
    {
      // The enum is stored by its constant name so that valueOf in the getter can restore it; a
      // null type stores null instead of failing on name().
      setAttribute(FieldNames.STRATEGYTYPE,
                   Optional.ofNullable(strategyType)
                           .map(AttributeNameMappingStrategyType::name)
                           .orElse(null));
    }

    public boolean isOverrideExistingNames()
    {
      // A missing overrideExistingNames attribute is read as false, so a strategy built without
      // this flag never overrides existing names.
      return getBooleanAttribute(FieldNames.OVERRIDEEXISTINGNAMES).orElse(false);
    }

    public void setOverrideExistingNames(Boolean overrideExistingNames)
    {
      setAttribute(FieldNames.OVERRIDEEXISTINGNAMES, overrideExistingNames);
    }

  }

  public static class FieldNames
  {

    /**
     * This URI is written into the schemas list of every instance, and the field names below are
     * the JSON keys read and written by the accessors.
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:KeycloakResourceSchema";

    public static final String MODIFIABLE = "modifiable";

    public static final String SCHEMAID = "schemaId";

    public static final String NAME = "name";

    public static final String DESCRIPTION = "description";

    public static final String COPYID = "copyId";

    public static final String SCIMREMOTEPROVIDERID = "scimRemoteProviderId";

    public static final String SCHEMAATTRIBUTENAMESTRATEGY = "schemaAttributeNameStrategy";

    public static final String STRATEGYTYPE = "strategyType";

    public static final String OVERRIDEEXISTINGNAMES = "overrideExistingNames";

  }

}
