/*
 * Stand-in for the class of the same name of the SCIM SDK, the sibling of GroupEndpointDefinition for the user
 * endpoint that the project's KeycloakUserEndpointDefinition stands for.
 */
package de.alrovia.scim.sdk.server.endpoints.base;

import de.alrovia.scim.sdk.common.resources.User;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

import java.util.List;


/**
 * the endpoint "/Users" with the user schema and the enterprise user extension of RFC 7643
 */
public class UserEndpointDefinition extends EndpointDefinition
{

  public UserEndpointDefinition(ResourceHandler<? extends User> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/resourcetypes/user.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/schemas/users.json"),
          List.of(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/schemas/enterprise-user.json")),
          resourceHandler);
  }
}
