package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks;

import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;

import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.timer.ScheduledTask;
import org.keycloak.timer.TimerProvider;

/**
 * a task that synchronizes one resource with a remote SCIM provider. A scheduled task runs again at every interval
 * until its synchronization has succeeded or has failed without asking for a retry. Then the timer is stopped
 */
@Slf4j
public abstract class AbstractScimSynchroTask implements ScheduledTask
{

  /**
   * the id of the realm of the resource
   */
  @Getter
  protected final String realmId;

  /**
   * the timer that runs this task
   */
  protected final TimerProvider timerProvider;

  /**
   * the configuration of the remote provider
   */
  @Getter
  protected final ScimClientProviderConfig scimClientConfig;

  /**
   * the resource type of the remote provider that receives the resource
   */
  protected final ResourceTypeWithCustomMappings resourceTypeWithMappings;

  /**
   * the unique name of this task under which it is scheduled
   */
  @Getter
  private final String taskName;

  /**
   * an optional action that is executed when the timer stops
   */
  private final Consumer<KeycloakSession> onTimerStop;

  public AbstractScimSynchroTask(String realmId,
                                 TimerProvider timerProvider,
                                 ScimClientProviderConfig scimClientConfig,
                                 ResourceTypeWithCustomMappings resourceTypeWithMappings,
                                 String taskName,
                                 Consumer<KeycloakSession> onTimerStop)
  {
    this.realmId = realmId;
    this.timerProvider = timerProvider;
    this.scimClientConfig = scimClientConfig;
    this.resourceTypeWithMappings = resourceTypeWithMappings;
    this.taskName = taskName;
    this.onTimerStop = onTimerStop;
  }

  /**
   * sends the resource to the remote provider
   *
   * @param keycloakSession the session the task is running in
   * @return the result of the synchronization
   */
  public abstract ScimSynchroResult synchronize(KeycloakSession keycloakSession);

  /**
   * called once the task has stopped, whether the synchronization was successful or not
   *
   * @param keycloakSession the session the task is running in
   */
  public void doOnTimerStop(KeycloakSession keycloakSession)
  {
    // nothing to clean up by default
  }

  /**
   * synchronizes the resource and stops the timer unless the synchronization failed and should be retried
   */
  @Override
  public void run(KeycloakSession keycloakSession)
  {
    ScimSynchroResult result = null;
    try
    {
      result = synchronize(keycloakSession);
    }
    catch (Exception ex)
    {
      log.error("Synchronization task '{}' has failed", taskName, ex);
    }
    if (result != null && !result.isSynchronizationSuccessful() && result.isShouldRetry())
    {
      log.info("Synchronization task '{}' has failed and will be retried", taskName);
      return;
    }
    timerProvider.cancelTask(taskName);
    try
    {
      doOnTimerStop(keycloakSession);
    }
    finally
    {
      if (onTimerStop != null)
      {
        onTimerStop.accept(keycloakSession);
      }
    }
  }
}
