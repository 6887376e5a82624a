package de.alrovia.scim.sdk.keycloak.custom.constants;

/**
 * all types that are available for cutting the full scim name to a more readable name
 */
public enum AttributeNameMappingStrategyType
{

  /**
   * will use the whole scim name except the schema prefix like urn:ietf:params:scim:schemas:core:2.0:User:userName
   */
  FULL_NAME,

  /**
   * will split on all colons and only return the last element like userName
   */
  SIMPLE_NAME,

}
