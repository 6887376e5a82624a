/*
 * Stand-in for the constants class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.constants;


/**
 * the attribute names of the SCIM documents
 */
public final class AttributeNames
{

  private AttributeNames()
  {}

  /**
   * the attribute names defined by RFC 7643 and RFC 7644
   */
  public static final class RFC7643
  {

    public static final String SCHEMAS = "schemas";

    public static final String ID = "id";

    public static final String EXTERNAL_ID = "externalId";

    public static final String META = "meta";

    public static final String RESOURCE_TYPE = "resourceType";

    public static final String CREATED = "created";

    public static final String LAST_MODIFIED = "lastModified";

    public static final String LOCATION = "location";

    public static final String VERSION = "version";

    public static final String USER_NAME = "userName";

    public static final String DISPLAY_NAME = "displayName";

    public static final String MEMBERS = "members";

    public static final String VALUE = "value";

    public static final String DISPLAY = "display";

    public static final String TYPE = "type";

    public static final String REF = "$ref";

    public static final String NAME = "name";

    public static final String DESCRIPTION = "description";

    public static final String ATTRIBUTES = "attributes";

    public static final String SUB_ATTRIBUTES = "subAttributes";

    public static final String ENDPOINT = "endpoint";

    public static final String SCHEMA = "schema";

    public static final String SCHEMA_EXTENSIONS = "schemaExtensions";

    public static final String REQUIRED = "required";

    public static final String TOTAL_RESULTS = "totalResults";

    public static final String ITEMS_PER_PAGE = "itemsPerPage";

    public static final String START_INDEX = "startIndex";

    public static final String RESOURCES = "Resources";

    public static final String OPERATIONS = "Operations";

    public static final String STATUS = "status";

    public static final String DETAIL = "detail";

    public static final String SCIM_TYPE = "scimType";

    private RFC7643()
    {}
  }
}
