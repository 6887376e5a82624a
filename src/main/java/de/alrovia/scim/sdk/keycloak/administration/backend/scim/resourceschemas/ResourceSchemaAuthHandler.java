package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;

/**
 * interface for authorizing that the operation is allowed
 */
public interface ResourceSchemaAuthHandler
{

  /**
   * this method is only called for creating or changing schemas, fetching them is available for normal
   * client roles too
   * 
   * @param backendRequestContext the context of this request
   * @throws de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions.AccessDeniedException if the
   *           user is not authorized to use this endpoint
   */
  public void authorizeUser(BackendRequestContext backendRequestContext);
}
