package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions.AccessDeniedException;

/**
 * this implementation is for the SCIM server functionality and needs the right system role to be able to change the
 * schemas
 */
public class ResourceSchemaServerAuthHandler implements ResourceSchemaAuthHandler
{

  /**
   * will check for the system roles that are allowed to modify schemas
   * 
   * @param backendRequestContext the context of this request
   */
  @Override
  public void authorizeUser(BackendRequestContext backendRequestContext)
  {
    // Only callers with the master scim admin role may create or change schemas. Everyone else
    // gets an AccessDeniedException before anything is modified.
    if ( !backendRequestContext.hasMasterScimAdminRole() )
    {
      throw new AccessDeniedException();
    }
  }
}
