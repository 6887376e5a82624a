package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.RemoteOperationStopException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.events.admin.OperationType;
import org.keycloak.models.UserModel;

/**
 * a change of a user or group that is queued to be sent to a remote provider. The ids grow with every new row, so
 * ordering by id gives the order in which the operations were queued
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "SCIM_REMOTE_OPERATION")
public class ScimRemoteOperationEntity
{

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long id;

  @Column(name = "REALM_ID")
  private String realmId;

  @Column(name = "SCIM_REMOTE_PROVIDER_ID")
  private String scimRemoteProviderId;

  /**
   * the id of the local user or group
   */
  @Column(name = "RESOURCE_ID")
  private String resourceId;

  @Enumerated(EnumType.STRING)
  @Column(name = "RESOURCE_ASSIGNMENT")
  private ResourceAssignment resourceAssignment;

  @Enumerated(EnumType.STRING)
  @Column(name = "OPERATION_TYPE")
  private OperationType operationType;

  /**
   * the patch operation that changes the attribute under {@link #path}
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "OPERATION")
  private PatchOp operation;

  @Column(name = "PATH")
  private String path;

  @Column(name = "OPERATION_VALUE")
  private String value;

  @Column(name = "EXTERNAL_ID")
  private String externalId;

  /**
   * true if the value holds a reference to a local resource that must be replaced by its external id before the
   * operation is sent
   */
  @Column(name = "WITH_EXTERNAL_ID_REF")
  private boolean withExternalIdRef;

  @Builder
  public ScimRemoteOperationEntity(String realmId,
                                   String scimRemoteProviderId,
                                   String resourceId,
                                   ResourceAssignment resourceAssignment,
                                   OperationType operationType,
                                   PatchOp operation,
                                   String path,
                                   String value,
                                   String externalId,
                                   boolean withExternalIdRef)
  {
    this.realmId = realmId;
    this.scimRemoteProviderId = scimRemoteProviderId;
    this.resourceId = resourceId;
    this.resourceAssignment = resourceAssignment;
    this.operationType = operationType;
    this.operation = operation;
    this.path = path;
    this.value = value;
    this.externalId = externalId;
    this.withExternalIdRef = withExternalIdRef;
  }

  /**
   * besides the values of the operation the builder takes the values that decide per remote provider whether and how
   * the operation is built
   */
  public static class ScimRemoteOperationEntityBuilder
  {

    /**
     * the keycloak model of the user or group the operation is about
     */
    private Object resource;

    /**
     * true if the operation is built even if the resource is excluded from the remote provider
     */
    private boolean ignoreIsExcludedCheck;

    /**
     * true if the operation is built even if the resource has no external id at the remote provider yet
     */
    private boolean skipPreExternalIdCheck;

    /**
     * the exception that stops the operation if the resource is excluded from the remote provider
     */
    private Class<? extends RemoteOperationStopException> excludeResourceException;

    public ScimRemoteOperationEntityBuilder resource(Object resource)
    {
      this.resource = resource;
      return this;
    }

    /**
     * the operation is about the given user
     */
    public ScimRemoteOperationEntityBuilder user(UserModel user)
    {
      return resource(user).resourceId(user.getId()).resourceAssignment(ResourceAssignment.USERS);
    }

    public ScimRemoteOperationEntityBuilder ignoreIsExcludedCheck(boolean ignoreIsExcludedCheck)
    {
      this.ignoreIsExcludedCheck = ignoreIsExcludedCheck;
      return this;
    }

    public ScimRemoteOperationEntityBuilder skipPreExternalIdCheck(boolean skipPreExternalIdCheck)
    {
      this.skipPreExternalIdCheck = skipPreExternalIdCheck;
      return this;
    }

    public ScimRemoteOperationEntityBuilder excludeResourceException(Class<? extends RemoteOperationStopException> excludeResourceException)
    {
      this.excludeResourceException = excludeResourceException;
      return this;
    }

    public String getRealmId()
    {
      return realmId;
    }

    public ResourceAssignment getResourceAssignment()
    {
      return resourceAssignment;
    }

    public OperationType getOperationType()
    {
      return operationType;
    }
  }
}
