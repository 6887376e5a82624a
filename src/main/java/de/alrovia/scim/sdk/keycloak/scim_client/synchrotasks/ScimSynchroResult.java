package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import lombok.Data;

/**
 * this class is used as return object for every task executable. It is used to tell some task should pause or some
 * signals that a given phase has been completed for the first time
 *
 */
@Data
public class ScimSynchroResult
{

  /**
   * just indicates we are on the initial run and that we are synchronizing the resources
   */
  private final boolean firstRun;

  /**
   * will set this flag when we should stop with further synchronizations because of some error being handed back in the
   * result
   */
  private final boolean synchronizationSuccessful;

  /**
   * if a synchronization attempt has finished unsuccessful this flag indicates if the operation should be retried again
   */
  private final boolean shouldRetry;

  /**
   * the response code of the scim request
   */
  private final int responseCode;

  /**
   * potential external id of the request. This should be set for POST, PUT and PATCH because
   * we need to store it for later resource mapping
   */
  private final String externalId;

  /**
   * either groups or users
   */
  private final ResourceAssignment resourceAssignment;

  /**
   * Convenience form for results without an HTTP response; the response code is recorded as 0.
   */
  public ScimSynchroResult(boolean synchronizationSuccessful,
                           boolean shouldRetry,
                           String externalId,
                           ResourceAssignment resourceAssignment)
  {
    this(synchronizationSuccessful, shouldRetry, 0, externalId, resourceAssignment);
  }

  public ScimSynchroResult(boolean synchronizationSuccessful,
                           boolean shouldRetry,
                           int responseCode,
                           String externalId,
                           ResourceAssignment resourceAssignment)
  {
    // Neither constructor sets firstRun, so results built through them never mark a first run.
    this.firstRun = false;
    this.synchronizationSuccessful = synchronizationSuccessful;
    this.shouldRetry = shouldRetry;
    this.responseCode = responseCode;
    this.externalId = externalId;
    this.resourceAssignment = resourceAssignment;
  }
}
