package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.communication;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider.RemoteScimProviderToDatabaseConverter;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;

import lombok.extern.slf4j.Slf4j;

/**
 * tests a remote provider configuration before it is stored by loading the meta-configuration of the remote provider
 * with it
 */
@Slf4j
public class RemoteProviderConfigTester
{

  /**
   * adds an error to the validation context if the remote provider cannot be reached with the given configuration
   */
  public void testRemoteScimProviderConfig(ScimRemoteProvider scimRemoteProvider, ValidationContext validationContext)
  {
    // the configuration is converted without database access, so the copy is neither assigned to a realm nor are
    // its authentications matched with stored ones
    ScimRemoteProvider configurationToTest = new ScimRemoteProvider();
    // The incoming object is deep-copied so that removing fields below leaves the caller's
    // provider unchanged.
    configurationToTest.setAll(scimRemoteProvider.deepCopy());
    configurationToTest.remove(ScimRemoteProvider.FieldNames.ASSIGNEDREALM);
    // path() yields an empty node when the list is absent, so nothing is iterated. Each entry is
    // cast to an object; a non-object entry would throw here, outside the try block.
    configurationToTest.path(ScimRemoteProvider.FieldNames.AUTHENTICATIONLIST)
                       .forEach(authentication -> ((ObjectNode)authentication).remove("id"));
    try
    {
      // The entity is built fresh and never saved here. It only carries the settings into the
      // request builder.
      ScimRemoteProviderEntity remoteProvider = RemoteScimProviderToDatabaseConverter.toDatabaseRepresentation(configurationToTest,
                                                                                                               new ScimRemoteProviderEntity(),
                                                                                                               null);
      new RemoteProviderConfigLoader().loadConfigurationFromRemoteProvider(remoteProvider);
    }
    catch (Exception ex)
    {
      log.debug(ex.getMessage(), ex);
      // Any failure, including one from the conversion, becomes a validation error carrying the
      // exception message. The stack trace is logged only at debug level.
      validationContext.addError(ex.getMessage());
    }
  }
}
