package de.alrovia.scim.sdk.keycloak.administration.backend.import_export.exceptions;

/**
 * thrown if a single part of an import cannot be imported. The import handler reports the message of this exception
 * for the failed part and continues with the other parts of the import
 */
public class PartialImportFailException extends RuntimeException
{

  /**
   * Use this constructor when there is no underlying exception. The other one keeps the cause in
   * the stack trace.
   */
  public PartialImportFailException(String message)
  {
    super(message);
  }

  public PartialImportFailException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
