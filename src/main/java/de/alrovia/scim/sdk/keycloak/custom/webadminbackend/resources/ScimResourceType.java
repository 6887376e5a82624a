/*
 * Represents one configurable resource type as a SCIM JSON resource node: its identifiers,
 * enum-valued strategies, on/off flags, name, endpoint, a main schema, extension schemas and role
 * lists for each operation. No Java fields hold the data; every getter and setter reads or writes
 * a named attribute of the underlying node under a key from FieldNames, so an instance parsed from
 * JSON behaves the same as one built in code. Enums are stored as their constant names and parsed
 * back on read, missing flags read as false, and getters differ on absence (Optional, null or an
 * exception). The nested RealmRole and ResourceTypeSchema nodes are the elements of the role lists
 * and the schema attributes. Both outer constructors stamp the schemas attribute with
 * FieldNames.SCHEMA.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimClientUpdateStrategy;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Extends ResourceNode, so id, meta and schemas come from the base type, while all other settings
 * are extra attributes on the same node.
 */
public class ScimResourceType extends ResourceNode
{

  public ScimResourceType()
  {
    // Only schemas is set here, so until they are written getName() and getEndpoint() throw, every
    // flag reads false and the Optional getters are empty.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  /**
   * Lombok's generated builder calls this constructor from build(), so any builder property left
   * unset arrives as null and is forwarded unchanged to its setter.
   */
  @Builder
  public ScimResourceType(String id,
                          Meta meta,
                          String serviceProviderId,
                          String scimRemoteProviderId,
                          ResourceAssignment scimResourceAssignment,
                          ScimClientUpdateStrategy scimRemoteUpdateStrategy,
                          AttributeNameMappingStrategyType patchAttributeNamingStrategy,
                          Boolean active,
                          Boolean isDefault,
                          Boolean requireAuthentication,
                          String name,
                          String description,
                          String endpoint,
                          ResourceTypeSchema schema,
                          List<ResourceTypeSchema> schemaExtensions,
                          Boolean autoFiltering,
                          Boolean autoSorting,
                          Boolean etagEnabled,
                          Boolean disableCreate,
                          Boolean disableGet,
                          Boolean disableList,
                          Boolean disableUpdate,
                          Boolean disableDelete,
                          Boolean isOrOnRoles,
                          List<RealmRole> endpointRoles,
                          List<RealmRole> createRoles,
                          List<RealmRole> getRoles,
                          List<RealmRole> listRoles,
                          List<RealmRole> updateRoles,
                          List<RealmRole> deleteRoles)
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setMeta(meta);
    setServiceProviderId(serviceProviderId);
    setScimRemoteProviderId(scimRemoteProviderId);
    setScimResourceAssignment(scimResourceAssignment);
    setScimRemoteUpdateStrategy(scimRemoteUpdateStrategy);
    setPatchAttributeNamingStrategy(patchAttributeNamingStrategy);
    setActive(active);
    // The isDefault argument is stored under the plain key "default" through setDefault.
    setDefault(isDefault);
    setRequireAuthentication(requireAuthentication);
    setName(name);
    setDescription(description);
    setEndpoint(endpoint);
    setSchema(schema);
    setSchemaExtensions(schemaExtensions);
    setAutoFiltering(autoFiltering);
    setAutoSorting(autoSorting);
    setEtagEnabled(etagEnabled);
    setDisableCreate(disableCreate);
    setDisableGet(disableGet);
    setDisableList(disableList);
    setDisableUpdate(disableUpdate);
    setDisableDelete(disableDelete);
    setIsOrOnRoles(isOrOnRoles);
    setEndpointRoles(endpointRoles);
    setCreateRoles(createRoles);
    setGetRoles(getRoles);
    setListRoles(listRoles);
    setUpdateRoles(updateRoles);
    setDeleteRoles(deleteRoles);
  }

  public String getServiceProviderId()
  {
    // Absence yields null here, while the similar remote provider id getter below returns an
    // Optional instead.
    return getStringAttribute(FieldNames.SERVICEPROVIDERID).orElse(null);
  }

  public void setServiceProviderId(String serviceProviderId)
  {
    setAttribute(FieldNames.SERVICEPROVIDERID, serviceProviderId);
  }

  public Optional<String> getScimRemoteProviderId()
  {
    return getStringAttribute(FieldNames.SCIMREMOTEPROVIDERID);
  }

  public void setScimRemoteProviderId(String scimRemoteProviderId)
  {
    setAttribute(FieldNames.SCIMREMOTEPROVIDERID, scimRemoteProviderId);
  }

  /**
   * @see ResourceAssignment
   */
  public Optional<ResourceAssignment> getScimResourceAssignment()
  {
    // Uses flatMap because getByValue already returns an Optional, so stored text it does not
    // recognise gives an empty result instead of an exception, unlike the other two enum getters.
    return getStringAttribute(FieldNames.SCIMRESOURCEASSIGNMENT).flatMap(ResourceAssignment::getByValue);
  }

  public void setScimResourceAssignment(ResourceAssignment scimResourceAssignment)
  {
    // The constant's name() is what is stored; a null argument is mapped to a null value rather
    // than dereferenced.
    setAttribute(FieldNames.SCIMRESOURCEASSIGNMENT,
                 Optional.ofNullable(scimResourceAssignment).map(ResourceAssignment::name).orElse(null));
  }

  /**
   * @see ScimClientUpdateStrategy
   */
  public Optional<ScimClientUpdateStrategy> getScimRemoteUpdateStrategy()
  {
    // Enum.valueOf is case-sensitive and throws IllegalArgumentException for text matching no
    // constant name, so a stored value that differs from a name() only in case makes this getter
    // throw.
    return getStringAttribute(FieldNames.SCIMREMOTEUPDATESTRATEGY).map(ScimClientUpdateStrategy::valueOf);
  }

  public void setScimRemoteUpdateStrategy(ScimClientUpdateStrategy scimRemoteUpdateStrategy)
  {
    // Writes name(), the exact form valueOf above expects, so values set through this class always
    // read back.
    setAttribute(FieldNames.SCIMREMOTEUPDATESTRATEGY,
                 Optional.ofNullable(scimRemoteUpdateStrategy).map(ScimClientUpdateStrategy::name).orElse(null));
  }

  /**
   * @see AttributeNameMappingStrategyType
   */
  public Optional<AttributeNameMappingStrategyType> getPatchAttributeNamingStrategy()
  {
    // Same parsing rule as the remote update strategy: the stored text must equal a constant name
    // exactly, or IllegalArgumentException is thrown.
    return getStringAttribute(FieldNames.PATCHATTRIBUTENAMINGSTRATEGY).map(AttributeNameMappingStrategyType::valueOf);
  }

  public void setPatchAttributeNamingStrategy(AttributeNameMappingStrategyType patchAttributeNamingStrategy)
  {
    setAttribute(FieldNames.PATCHATTRIBUTENAMINGSTRATEGY, Optional.ofNullable(patchAttributeNamingStrategy)
                                                                  .map(AttributeNameMappingStrategyType::name)
                                                                  .orElse(null));
  }

  public boolean isActive()
  {
    // A missing attribute reads as false, so a freshly constructed instance is inactive.
    return getBooleanAttribute(FieldNames.ACTIVE).orElse(false);
  }

  public void setActive(Boolean active)
  {
    setAttribute(FieldNames.ACTIVE, active);
  }

  public boolean isDefault()
  {
    return getBooleanAttribute(FieldNames.DEFAULT).orElse(false);
  }

  public void setDefault(Boolean isDefault)
  {
    setAttribute(FieldNames.DEFAULT, isDefault);
  }

  public boolean isRequireAuthentication()
  {
    return getBooleanAttribute(FieldNames.REQUIREAUTHENTICATION).orElse(false);
  }

  public void setRequireAuthentication(Boolean requireAuthentication)
  {
    setAttribute(FieldNames.REQUIREAUTHENTICATION, requireAuthentication);
  }

  public String getName()
  {
    // Optional.get() throws NoSuchElementException when no name attribute exists, so callers must
    // set a name before reading it.
    return getStringAttribute(FieldNames.NAME).get();
  }

  public void setName(String name)
  {
    setAttribute(FieldNames.NAME, name);
  }

  public Optional<String> getDescription()
  {
    return getStringAttribute(FieldNames.DESCRIPTION);
  }

  public void setDescription(String description)
  {
    setAttribute(FieldNames.DESCRIPTION, description);
  }

  public String getEndpoint()
  {
    // Like getName(), throws NoSuchElementException when the endpoint attribute is absent.
    return getStringAttribute(FieldNames.ENDPOINT).get();
  }

  public void setEndpoint(String endpoint)
  {
    setAttribute(FieldNames.ENDPOINT, endpoint);
  }

  public ResourceTypeSchema getSchema()
  {
    // The literal key "schema" holds the main schema object and is distinct from
    // FieldNames.SCHEMA, which is the URN placed in schemas; swapping them would store the schema
    // under the URN key.
    return getObjectAttribute("schema", ResourceTypeSchema.class).orElse(null);
  }

  public void setSchema(ResourceTypeSchema schema)
  {
    setAttribute("schema", schema);
  }

  public List<ResourceTypeSchema> getSchemaExtensions()
  {
    // The element class tells the node layer to convert each array entry into a
    // ResourceTypeSchema.
    return getArrayAttribute(FieldNames.SCHEMAEXTENSIONS, ResourceTypeSchema.class);
  }

  public void setSchemaExtensions(List<ResourceTypeSchema> schemaExtensions)
  {
    setAttribute(FieldNames.SCHEMAEXTENSIONS, schemaExtensions);
  }

  public boolean isAutoFiltering()
  {
    return getBooleanAttribute(FieldNames.AUTOFILTERING).orElse(false);
  }

  public void setAutoFiltering(Boolean autoFiltering)
  {
    setAttribute(FieldNames.AUTOFILTERING, autoFiltering);
  }

  public boolean isAutoSorting()
  {
    return getBooleanAttribute(FieldNames.AUTOSORTING).orElse(false);
  }

  public void setAutoSorting(Boolean autoSorting)
  {
    setAttribute(FieldNames.AUTOSORTING, autoSorting);
  }

  public boolean isEtagEnabled()
  {
    return getBooleanAttribute(FieldNames.ETAGENABLED).orElse(false);
  }

  public void setEtagEnabled(Boolean etagEnabled)
  {
    setAttribute(FieldNames.ETAGENABLED, etagEnabled);
  }

  public boolean isDisableCreate()
  {
    return getBooleanAttribute(FieldNames.DISABLECREATE).orElse(false);
  }

  public void setDisableCreate(Boolean disableCreate)
  {
    setAttribute(FieldNames.DISABLECREATE, disableCreate);
  }

  public boolean isDisableGet()
  {
    return getBooleanAttribute(FieldNames.DISABLEGET).orElse(false);
  }

  public void setDisableGet(Boolean disableGet)
  {
    setAttribute(FieldNames.DISABLEGET, disableGet);
  }

  public boolean isDisableList()
  {
    return getBooleanAttribute(FieldNames.DISABLELIST).orElse(false);
  }

  public void setDisableList(Boolean disableList)
  {
    setAttribute(FieldNames.DISABLELIST, disableList);
  }

  public boolean isDisableUpdate()
  {
    return getBooleanAttribute(FieldNames.DISABLEUPDATE).orElse(false);
  }

  public void setDisableUpdate(Boolean disableUpdate)
  {
    setAttribute(FieldNames.DISABLEUPDATE, disableUpdate);
  }

  public boolean isDisableDelete()
  {
    return getBooleanAttribute(FieldNames.DISABLEDELETE).orElse(false);
  }

  public void setDisableDelete(Boolean disableDelete)
  {
    setAttribute(FieldNames.DISABLEDELETE, disableDelete);
  }

  public boolean isOrOnRoles()
  {
    // The getter drops the "Is" prefix while the setter keeps it, but both use the same
    // isOrOnRoles key.
    return getBooleanAttribute(FieldNames.IS_OR_ON_ROLES).orElse(false);
  }

  public void setIsOrOnRoles(Boolean isOrOnRoles)
  {
    setAttribute(FieldNames.IS_OR_ON_ROLES, isOrOnRoles);
  }

  public List<RealmRole> getEndpointRoles()
  {
    // Each role list below has its own key; the element class converts entries into RealmRole
    // nodes.
    return getArrayAttribute(FieldNames.ENDPOINTROLES, RealmRole.class);
  }

  public void setEndpointRoles(List<RealmRole> endpointRoles)
  {
    setAttribute(FieldNames.ENDPOINTROLES, endpointRoles);
  }

  public List<RealmRole> getCreateRoles()
  {
    return getArrayAttribute(FieldNames.CREATEROLES, RealmRole.class);
  }

  public void setCreateRoles(List<RealmRole> createRoles)
  {
    setAttribute(FieldNames.CREATEROLES, createRoles);
  }

  public List<RealmRole> getGetRoles()
  {
    return getArrayAttribute(FieldNames.GETROLES, RealmRole.class);
  }

  public void setGetRoles(List<RealmRole> readRoles)
  {
    // The parameter name differs, but the list is stored under the getRoles key read by
    // getGetRoles().
    setAttribute(FieldNames.GETROLES, readRoles);
  }

  public List<RealmRole> getListRoles()
  {
    return getArrayAttribute(FieldNames.LISTROLES, RealmRole.class);
  }

  public void setListRoles(List<RealmRole> readRoles)
  {
    // Stored under listRoles, separate from getRoles, even though the parameter has the same name
    // as in setGetRoles.
    setAttribute(FieldNames.LISTROLES, readRoles);
  }

  public List<RealmRole> getUpdateRoles()
  {
    return getArrayAttribute(FieldNames.UPDATEROLES, RealmRole.class);
  }

  public void setUpdateRoles(List<RealmRole> updateRoles)
  {
    setAttribute(FieldNames.UPDATEROLES, updateRoles);
  }

  public List<RealmRole> getDeleteRoles()
  {
    return getArrayAttribute(FieldNames.DELETEROLES, RealmRole.class);
  }

  public void setDeleteRoles(List<RealmRole> deleteRoles)
  {
    setAttribute(FieldNames.DELETEROLES, deleteRoles);
  }

  public static ScimResourceTypeBuilder builder()
  {
    // Returns the builder Lombok generates from the annotated constructor; its build() runs that
    // constructor, including the schemas stamp.
    return new ScimResourceTypeBuilder();
  }

  /**
   * A role reference with only an id and a name, used as the element type of every role list; the
   * no-argument constructor leaves both absent, so its getters throw until set.
   */
  @NoArgsConstructor
  public static class RealmRole extends ScimObjectNode
  {

    @Builder
    public RealmRole(String id, String name)
    {
      setId(id);
      setName(name);
    }

    public String getId()
    {
      // Reads the literal key "id" and throws NoSuchElementException when it is missing.
      return getStringAttribute("id").get();
    }

    public void setId(String value)
    {
      setAttribute("id", value);
    }

    public String getName()
    {
      // Shares the outer FieldNames.NAME key, so a role's name is stored as "name" like the
      // resource type's own name.
      return getStringAttribute(FieldNames.NAME).get();
    }

    public void setName(String display)
    {
      setAttribute(FieldNames.NAME, display);
    }

    public static RealmRoleBuilder builder()
    {
      return new RealmRoleBuilder();
    }

  }

  /**
   * Describes one schema reference, used both for the main schema attribute and as each element of
   * schemaExtensions.
   */
  @NoArgsConstructor
  public static class ResourceTypeSchema extends ScimObjectNode
  {

    @Builder
    public ResourceTypeSchema(String id, String uri, String name, Boolean required)
    {
      setId(id);
      setUri(uri);
      setName(name);
      // The required flag may be null, in which case it is passed on as null rather than defaulted
      // here.
      setRequired(required);
    }

    public String getId()
    {
      return getStringAttribute("id").get();
    }

    public void setId(String id)
    {
      setAttribute("id", id);
    }

    public String getUri()
    {
      // Like the other string getters of this class, throws NoSuchElementException when the uri
      // attribute is absent.
      return getStringAttribute(FieldNames.URI).get();
    }

    public void setUri(String schema)
    {
      setAttribute(FieldNames.URI, schema);
    }

    public String getName()
    {
      return getStringAttribute(FieldNames.NAME).get();
    }

    public void setName(String schema)
    {
      setAttribute(FieldNames.NAME, schema);
    }

    @Override
    public boolean isRequired()
    {
      return getBooleanAttribute(FieldNames.REQUIRED).orElse(false);
    }

    public void setRequired(Boolean required)
    {
      setAttribute(FieldNames.REQUIRED, required);
    }

    public static ResourceTypeSchemaBuilder builder()
    {
      return new ResourceTypeSchemaBuilder();
    }

  }

  /**
   * Holds the JSON keys shared by the outer type and both nested types; NAME, URI and REQUIRED are
   * also read by the nested nodes.
   */
  public static class FieldNames
  {

    /**
     * Written into schemas by both outer constructors, marking every instance with this schema
     * URI.
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:KeycloakResourceType";

    public static final String SERVICEPROVIDERID = "serviceProviderId";

    public static final String SCIMREMOTEPROVIDERID = "scimRemoteProviderId";

    public static final String SCIMRESOURCEASSIGNMENT = "scimResourceAssignment";

    public static final String SCIMREMOTEUPDATESTRATEGY = "scimRemoteUpdateStrategy";

    public static final String PATCHATTRIBUTENAMINGSTRATEGY = "patchAttributeNamingStrategy";

    public static final String ACTIVE = "active";

    /**
     * Backs isDefault() and setDefault().
     */
    public static final String DEFAULT = "default";

    public static final String REQUIREAUTHENTICATION = "requireAuthentication";

    public static final String NAME = "name";

    public static final String URI = "uri";

    public static final String DESCRIPTION = "description";

    public static final String ENDPOINT = "endpoint";

    public static final String SCHEMAEXTENSIONS = "schemaExtensions";

    public static final String REQUIRED = "required";

    public static final String AUTOFILTERING = "autoFiltering";

    public static final String AUTOSORTING = "autoSorting";

    public static final String ETAGENABLED = "etagEnabled";

    public static final String DISABLECREATE = "disableCreate";

    public static final String DISABLEGET = "disableGet";

    public static final String DISABLELIST = "disableList";

    public static final String DISABLEUPDATE = "disableUpdate";

    public static final String DISABLEDELETE = "disableDelete";

    public static final String ENDPOINTROLES = "endpointRoles";

    public static final String CREATEROLES = "createRoles";

    public static final String GETROLES = "getRoles";

    public static final String LISTROLES = "listRoles";

    public static final String UPDATEROLES = "updateRoles";

    public static final String DELETEROLES = "deleteRoles";

    /**
     * Backs isOrOnRoles() and setIsOrOnRoles().
     */
    public static final String IS_OR_ON_ROLES = "isOrOnRoles";
  }
}
