/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.endpoints.base;

import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

import java.util.Collections;


/**
 * the endpoint "/Groups" with the group schema of RFC 7643
 */
public class GroupEndpointDefinition extends EndpointDefinition
{

  public GroupEndpointDefinition(ResourceHandler<Group> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/resourcetypes/group.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/common/schemas/groups.json"),
          Collections.emptyList(),
          resourceHandler);
  }
}
