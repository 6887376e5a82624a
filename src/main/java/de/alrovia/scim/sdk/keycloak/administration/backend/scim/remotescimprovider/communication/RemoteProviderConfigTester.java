package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication;

import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;

public class RemoteProviderConfigTester
{

  public void testRemoteScimProviderConfig(ScimRemoteProvider scimRemoteProvider, ValidationContext validationContext)
  {
  }
}
