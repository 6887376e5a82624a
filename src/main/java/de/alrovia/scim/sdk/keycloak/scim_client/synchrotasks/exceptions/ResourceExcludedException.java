package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions;

/**
 * exception that shall be thrown when a resource has been excluded from synchronization
 * 
 */
public class ResourceExcludedException extends RemoteOperationStopException
{

  /**
   * Being a subtype, anything catching RemoteOperationStopException also catches exclusions.
   */
  public ResourceExcludedException(String message)
  {
    super(message);
  }
}
