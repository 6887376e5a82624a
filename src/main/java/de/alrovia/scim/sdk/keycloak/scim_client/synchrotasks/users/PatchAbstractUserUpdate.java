package de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.users;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.client.ScimRequestBuilder;
import de.alrovia.scim.sdk.client.response.ServerResponse;
import de.alrovia.scim.sdk.common.request.PatchOpRequest;
import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.User;
import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteOperationEntity;
import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;
import de.alrovia.scim.sdk.keycloak.scim.customattributes.ResourceTypeWithCustomMappings;
import de.alrovia.scim.sdk.keycloak.scim.users.UserConverterDatabaseToScim;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ResourceUpdater;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.IgnorableUpdateOperationException;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.Collections;
import java.util.List;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the super class for user-update-requests. The extending classes decide how the request node is built
 */
public abstract class PatchAbstractUserUpdate extends ResourceUpdater
{

  /**
   * the slf4j logger
   */
  private static final Logger log = LoggerFactory.getLogger(PatchAbstractUserUpdate.class);

  /**
   * the updated user-wrapper
   */
  private final SynchronizerUserWrapper updatedUserWrapper;

  /**
   * this list holds all {@link ScimRemoteOperationEntity} entities that will be sent to the remote SCIM provider
   */
  private final List<ScimRemoteOperationEntity> remoteOperations;

  /**
   * the user model instance that is needed for performing the requests. This user-model instance will be lazily
   * initialized and be reused throughout the synchronization
   */
  private UserModel userModel;

  /**
   * the external id of the user
   */
  private String externalId;

  /**
   * The remote operations and the naming strategy may be null for full updates that do not use
   * them.
   */
  public PatchAbstractUserUpdate(KeycloakSession keycloakSession,
                                 ScimClientProviderConfig scimClientConfig,
                                 SynchronizerUserWrapper updatedUserWrapper,
                                 String externalId,
                                 List<ScimRemoteOperationEntity> remoteOperations,
                                 AttributeNameMappingStrategyType attributeNamingStrategy)
  {
    super(keycloakSession, scimClientConfig, attributeNamingStrategy);
    this.updatedUserWrapper = updatedUserWrapper;
    this.remoteOperations = remoteOperations;
    this.externalId = externalId;
  }

  /**
   * @return an empty {@link User} resource
   */
  @Override
  protected ResourceNode createEmptyResourceNode()
  {
    return new User();
  }

  /**
   * @return the current realm-id
   */
  @Override
  protected final String getRealmId()
  {
    return updatedUserWrapper.getRealmId();
  }

  /**
   * initializes the user model if necessary and triggers the generation of the request node
   *
   * @return the request node that will be sent to the remote SCIM provider
   */
  @Override
  protected final ObjectNode getRequestNode(ResourceTypeWithCustomMappings userResourceTypeWithCustomMappings) throws IgnorableUpdateOperationException
  {
    final KeycloakSession keycloakSession = getKeycloakSession();
    // The user model is loaded once and reused by both getRequestNode and getCurrentResourceNode,
    // so one synchronization run works on a single merged session object.
    this.userModel = this.userModel == null ? updatedUserWrapper.getSessionMergedObjectModel(keycloakSession)
      : this.userModel;
    // Subclasses decide the request shape: a full resource, a patch with a resource value, or path
    // operations.
    return buildRequestNode(userResourceTypeWithCustomMappings, remoteOperations);

  }

  /**
   * @return the request node that will be sent to the remote SCIM provider
   */
  protected abstract ObjectNode buildRequestNode(ResourceTypeWithCustomMappings resourceTypeWithCustomMappings,
                                                 List<ScimRemoteOperationEntity> remoteOperations)
    throws IgnorableUpdateOperationException;

  /**
   * executes the patch-request
   */
  @Override
  protected ServerResponse<? extends ResourceNode> sendUpdateRequest(ScimRequestBuilder scimRequestBuilder,
                                                                     ResourceType resourceType,
                                                                     ObjectNode requestNode,
                                                                     String externalId)
  {
    // The guard avoids pretty-printing the request body when trace logging is off.
    if (log.isTraceEnabled())
    {
      log.trace("Sending patch-request to remote system: {}", requestNode.toPrettyString());
    }
    // The cast requires that buildRequestNode returns a PatchOpRequest; subclasses that produce
    // other nodes must override this method, as FullUserUpdate does.
    return scimRequestBuilder.patch(User.class, resourceType.getEndpoint(), externalId)
                             .setPatchResource((PatchOpRequest)requestNode)
                             .sendRequest();
  }

  /**
   * converts the current keycloak user to a user-resource
   *
   * @return the current user as a user-resource without meta-attribute
   */
  @Override
  protected ResourceNode getCurrentResourceNode(ResourceTypeWithCustomMappings customAttributeRegister)
  {
    KeycloakSession keycloakSession = getKeycloakSession();
    // Empty lists and a null argument are passed, so the converter produces the plain user without
    // any extra references.
    UserConverterDatabaseToScim converter = new UserConverterDatabaseToScim(customAttributeRegister,
                                                                            Collections.emptyList(),
                                                                            Collections.emptyList(),
                                                                            null);
    // This repeats the lazy initialization because this method can be called without
    // getRequestNode having run first.
    this.userModel = this.userModel == null ? updatedUserWrapper.getSessionMergedObjectModel(keycloakSession)
      : this.userModel;
    ResourceNode resourceNode = converter.toScimModel(userModel);
    // Meta data is server-managed and local, so it is removed before the node is sent to another
    // provider.
    resourceNode.remove("meta");
    return resourceNode;
  }

  @Override
  public String getExternalId()
  {
    return this.externalId;
  }
}
