package de.alrovia.scim.sdk.keycloak;

/**
 * checks if a list of resources may be returned. The implementation is found with the
 * {@link java.util.ServiceLoader}
 */
public interface ListResourcesCheck
{

  /**
   * @param totalResults the number of groups that matched the list request
   */
  void validateGroupCount(long totalResults);
}
