package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions;

/**
 * when an update operation is ignored because it is not necessary on the system this exception is thrown to tell the
 * processing algorithm that the operation has been ignored on purpose
 *
 */
public class IgnorableUpdateOperationException extends Exception
{

  /**
   * Checked exception so callers must deal with a deliberately skipped update separately from a
   * failure.
   */
  public IgnorableUpdateOperationException(String message)
  {
    super(message);
  }
}
