package de.alrovia.scim.sdk.keycloak.scim;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.server.endpoints.Context;

import java.util.function.Supplier;

import org.keycloak.models.KeycloakSession;

/**
 * gives the resource handlers of the SCIM server access to the keycloak session of the current request
 *
 * @param <T> the type of the handled resources
 */
public interface KeycloakScimResourceHandler<T extends ResourceNode> extends KeycloakSessionHelper
{

  /**
   * @param context the context of the request, a {@link ScimResourceKeycloakContext}
   * @return the keycloak session of the request
   */
  default KeycloakSession getKeycloakSession(Context context)
  {
    // any other Context type makes the cast throw a ClassCastException
    return ((ScimResourceKeycloakContext)context).getKeycloakSession();
  }

  /**
   * runs an update and writes its changes to the database at once. If a concurrent request changed the same rows,
   * the update fails here with an optimistic-lock exception instead of failing the commit, so that the
   * {@link RetryStrategy} of the endpoint runs the whole request again in a fresh transaction
   *
   * @param update the update; it must be safe to run it again
   * @param context the context of the request
   * @return the result of the update
   */
  default T handleUpdateWithOptimisticLockException(Supplier<T> update, Context context)
  {
    // on a retry the whole request runs again, so the update may run more than once
    T result = update.get();
    // the flush raises the conflict inside the retry strategy; after the commit it could no longer
    // be retried
    getEntityManager(getKeycloakSession(context)).flush();
    return result;
  }
}
