package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;

/**
 * this implementation is for a no-role checking. the remote SCIM provider validates the calls against itself.<br>
 * input from this module is not allowed at all
 */
public class ResourceSchemaClientAuthHandler implements ResourceSchemaAuthHandler
{

  /**
   * doesn't do anything, only the remote SCIM provider can decided if the caller is allowed to change something
   * 
   * @param backendRequestContext the context of this request
   */
  @Override
  public void authorizeUser(BackendRequestContext backendRequestContext)
  {

  }
}
