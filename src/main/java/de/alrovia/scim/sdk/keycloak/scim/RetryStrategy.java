package de.alrovia.scim.sdk.keycloak.scim;

import de.alrovia.scim.sdk.keycloak.logger.RequestLogger;
import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;

import java.util.List;
import java.util.function.IntFunction;

/**
 * runs an operation again if it fails with one of the given exceptions, e.g. because a concurrent request changed
 * or created the same database rows. Between two attempts it waits for {@link ScimPluginConfiguration#getUpdateRetryDelay()}
 * milliseconds
 */
public class RetryStrategy
{

  /**
   * how often a failed operation is run again
   */
  private final int retryAttempts;

  /**
   * the exceptions that cause a retry if the failure or one of its causes is one of them
   */
  private final List<Class<? extends Throwable>> exceptionClasses;

  private final RequestLogger requestLogger;

  public RetryStrategy(int retryAttempts,
                       List<Class<? extends Throwable>> exceptionClasses,
                       RequestLogger requestLogger)
  {
    this.retryAttempts = retryAttempts;
    this.exceptionClasses = exceptionClasses;
    this.requestLogger = requestLogger;
  }

  /**
   * runs the operation until it succeeds, fails with an exception that is not retried or has used up the retries
   *
   * @param operation the operation; it gets the number of the attempt, starting with 1
   * @return the result of the successful attempt
   */
  public <T> T execute(IntFunction<T> operation)
  {
    // attempt 1 is the first run; with retryAttempts = 2 the operation runs at most three times
    for ( int attempt = 1 ; ; attempt++ )
    {
      try
      {
        return operation.apply(attempt);
      }
      catch (RuntimeException ex)
      {
        // once attempt exceeds retryAttempts the retries are used up; a retryAttempts of 0 or less
        // means a failure is never retried
        if (attempt > retryAttempts || !isRetryable(ex))
        {
          throw ex;
        }
        requestLogger.logRetry(attempt, retryAttempts, ex);
        waitBeforeRetry(ex);
      }
    }
  }

  /**
   * @return true if the exception or one of its causes is one of the exceptions to retry
   */
  private boolean isRetryable(Throwable exception)
  {
    // walks the whole cause chain, so a retried exception that is wrapped in another one still
    // counts
    for ( Throwable cause = exception ; cause != null ; cause = cause.getCause() )
    {
      // an effectively final copy for the lambda
      Throwable current = cause;
      if (exceptionClasses.stream().anyMatch(exceptionClass -> exceptionClass.isInstance(current)))
      {
        return true;
      }
    }
    return false;
  }

  private void waitBeforeRetry(RuntimeException failure)
  {
    try
    {
      Thread.sleep(ScimPluginConfiguration.getUpdateRetryDelay());
    }
    catch (InterruptedException ex)
    {
      // the interrupt flag is set again and the failure is rethrown instead of retrying, so an
      // interrupted thread stops at once
      Thread.currentThread().interrupt();
      throw failure;
    }
  }
}
