/*
 * Groups string constants for SCIM schema URIs, attribute keys and resource type names into nested
 * static holder classes, plus two helpers that build fully qualified user attribute names. Full
 * keys put a schema URI, a colon, then the attribute path, with sub-attributes joined by a dot.
 */
package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * some overall constants for SCIM specific attributes
 */
public final class ScimConstants
{

  public static class SchemaUris
  {

    public static final String REALM_ROLES = "urn:goldfish:params:scim:schemas:core:2.0:RealmRole";
  }

  public static class AttributeNames
  {

    /**
     * Evaluates to "urn:ietf:params:scim:schemas:core:2.0:Meta:meta.created": the schema URI, a
     * colon, then the complex attribute and sub-attribute joined by a dot.
     */
    public static final String FULL_CREATED_KEY = String.format("%s:%s.%s",
                                                               "urn:ietf:params:scim:schemas:core:2.0:Meta",
                                                               "meta",
                                                               "created");

    public static final String FULL_LAST_MODIFIED_KEY = String.format("%s:%s.%s",
                                                                      "urn:ietf:params:scim:schemas:core:2.0:Meta",
                                                                      "meta",
                                                                      "lastModified");

    /**
     * No dot here because externalId is a top-level attribute, so the result is the User schema
     * URI followed by ":externalId".
     */
    public static final String FULL_USER_EXTERNAL_ID_KEY = String.format("%s:%s",
                                                                         "urn:ietf:params:scim:schemas:core:2.0:User",
                                                                         "externalId");

    public static final String FULL_GROUP_EXTERNAL_ID_KEY = String.format("%s:%s",
                                                                          "urn:ietf:params:scim:schemas:core:2.0:Group",
                                                                          "externalId");

    public static final String EMAIL_VERIFIED = "emailVerified";

    public static final String REALM_ROLES = "realmRoles";

    public static final String CUSTOM_ATTRIBUTE_NAME = "customAttributeName";

    public static final String ASSIGNED_RESOURCE = "assignedResource";

    /**
     * Prefixes the given name with the core User schema URI, so "userName" becomes
     * "urn:ietf:params:scim:schemas:core:2.0:User:userName"; a null name is formatted as the text
     * "null".
     */
    public static String getFullUserAttributeName(String attributeName)
    {
      return String.format("%s:%s", "urn:ietf:params:scim:schemas:core:2.0:User", attributeName);
    }

    /**
     * Example: ("name", "givenName") yields
     * "urn:ietf:params:scim:schemas:core:2.0:User:name.givenName".
     */
    public static String getFullUserAttributeName(String complexAttributeName, String attributeName)
    {
      return String.format("%s:%s.%s",
                           "urn:ietf:params:scim:schemas:core:2.0:User",
                           complexAttributeName,
                           attributeName);
    }
  }

  public static class ResourceTypeNames
  {

    /**
     * The same constant name REALM_ROLES also exists in SchemaUris and AttributeNames with
     * different values, so references must name the holder class to get the intended meaning.
     */
    public static final String REALM_ROLES = "RealmRoles";

    public static final String REMOTE_SYNCHRO_RESOURCE = "RemoteSynchroResource";
  }
}
