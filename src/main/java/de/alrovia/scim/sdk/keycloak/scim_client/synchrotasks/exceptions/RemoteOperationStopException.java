package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions;

/**
 * exception that shall be thrown when the processing of operations needs to stop for some reason
 * 
 */
public class RemoteOperationStopException extends RuntimeException
{

  /**
   * Unchecked so it can escape stream lambdas and halt processing without declaring it.
   */
  public RemoteOperationStopException(String message)
  {
    super(message);
  }
}
