/*
 * Contract for checking that the caller may act on resource types bound to given service
 * providers.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.server.endpoints.Context;

import java.util.List;

public interface ResourceTypeAuthorizationHandler
{

  void isUserAuthorized(Context context, List<String> serviceProviderIds);
}
