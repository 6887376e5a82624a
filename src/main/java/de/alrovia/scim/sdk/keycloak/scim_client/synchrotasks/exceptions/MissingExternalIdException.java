package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions;

/**
 * exception signaling that a given resource is missing an externalId
 *
 */
public class MissingExternalIdException extends Exception
{

  /**
   * Checked, so every caller that depends on an external id must handle its absence.
   */
  public MissingExternalIdException(String message)
  {
    super(message);
  }
}
