package de.alrovia.scim.sdk.keycloak.entities;

import de.alrovia.scim.sdk.common.constants.enums.PatchOp;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.ScimClientTask;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.RemoteOperationStopException;
import de.alrovia.scim.sdk.keycloak.scim_client.synchrotasks.exceptions.ResourceExcludedException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.events.admin.OperationType;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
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

  /**
   * The database assigns the id on insert, so it stays null on a built or copied operation until
   * the row is saved. None of the constructors set it.
   */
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

  /**
   * Enums are stored by name, so renaming a ResourceAssignment constant breaks existing rows.
   * Reordering the constants does not.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "RESOURCE_ASSIGNMENT")
  private ResourceAssignment resourceAssignment;

  /**
   * Stored by name. When the entity comes from the builder, an operation type set on the builder
   * takes precedence over the one passed to build.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "OPERATION_TYPE")
  private OperationType operationType;

  /**
   * the patch operation that changes the attribute under {@link #path}
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "OPERATION")
  private PatchOp operation;

  /**
   * Either set directly or computed per remote provider by the builder's pathSupplier.
   */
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

    /**
     * computes the value of the operation for a remote provider when the operation is built
     */
    private Function<ScimClientProviderConfig, String> valueSupplier;

    /**
     * computes the path of the operation for a remote provider when the operation is built
     */
    private Function<ScimClientProviderConfig, String> pathSupplier;

    /**
     * Does not set resourceId or resourceAssignment. Only a UserModel or GroupModel changes the
     * resource type used by the checks in build; any other object falls back to
     * resourceAssignment.
     */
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
      // Sets the model, its id and the assignment together, so the exclusion check and the
      // external id lookup both see the same user. A null user fails here.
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

    /**
     * The type needs a public constructor that takes one String. Otherwise stopException throws an
     * IllegalStateException instead of the stop exception.
     */
    public ScimRemoteOperationEntityBuilder excludeResourceException(Class<? extends RemoteOperationStopException> excludeResourceException)
    {
      this.excludeResourceException = excludeResourceException;
      return this;
    }

    /**
     * When set, it replaces value for every operation built. It runs once per build call, so one
     * builder can produce a different value for each provider.
     */
    public ScimRemoteOperationEntityBuilder valueSupplier(Function<ScimClientProviderConfig, String> valueSupplier)
    {
      this.valueSupplier = valueSupplier;
      return this;
    }

    /**
     * When set, it replaces path in the same way as valueSupplier replaces value.
     */
    public ScimRemoteOperationEntityBuilder pathSupplier(Function<ScimClientProviderConfig, String> pathSupplier)
    {
      this.pathSupplier = pathSupplier;
      return this;
    }

    /**
     * builds the operation for the given remote provider without any checks. An operation type set on this builder
     * is kept, the given one is used otherwise
     */
    public ScimRemoteOperationEntity build(ScimClientProviderConfig scimClientConfig, OperationType operationType)
    {
      // The builder's own operation type wins over the argument. Example: builder type UPDATE with
      // argument CREATE gives UPDATE; no builder type with argument CREATE gives CREATE.
      return new ScimRemoteOperationEntity(realmId,
                                           scimClientConfig.getId(),
                                           resourceId,
                                           resourceAssignment,
                                           Optional.ofNullable(this.operationType).orElse(operationType),
                                           operation,
                                           pathSupplier == null ? path : pathSupplier.apply(scimClientConfig),
                                           valueSupplier == null ? value : valueSupplier.apply(scimClientConfig),
                                           externalId,
                                           withExternalIdRef);
    }

    /**
     * builds the operation for the given remote provider. The operation is stopped if the resource is excluded from
     * the provider, and, unless this check is skipped, if the resource has not been created at the provider yet. An
     * excluded resource stops with a {@link RemoteOperationStopException}, a resource that is missing at the provider
     * with a {@link ResourceExcludedException}, so that it can be created first. The exception set with
     * {@link #excludeResourceException(Class)} replaces both. A missing resource that the provider can't create, as it
     * has no enabled resource type for it, stops with a {@link RemoteOperationStopException}
     *
     * @throws RemoteOperationStopException if the operation must not be sent to the provider
     */
    public ScimRemoteOperationEntity build(KeycloakSession keycloakSession,
                                           ScimClientProviderConfig scimClientConfig,
                                           OperationType operationType)
    {
      // The runtime type of the model wins over resourceAssignment. The entity still stores
      // resourceAssignment unchanged.
      ResourceAssignment resourceType = resource instanceof UserModel ? ResourceAssignment.USERS
        : resource instanceof GroupModel ? ResourceAssignment.GROUPS : resourceAssignment;
      // With no resource model set, the exclusion check is skipped entirely. The realm is looked
      // up by realmId for each call.
      if (!ignoreIsExcludedCheck && resource != null
          && scimClientConfig.mustResourceBeExcluded(keycloakSession,
                                                     keycloakSession.realms().getRealm(realmId),
                                                     resource,
                                                     resourceType))
      {
        // An exception type set on the builder replaces the default RemoteOperationStopException.
        throw stopException(RemoteOperationStopException.class,
                            String.format("Resource '%s' is excluded from provider '%s'",
                                          resourceId,
                                          scimClientConfig.getName()));
      }
      // This check uses only resourceId, so it runs even without a resource model.
      if (!skipPreExternalIdCheck)
      {
        // Every type other than USERS, including a null one, is looked up as a group.
        Optional<String> resourceExternalId = ResourceAssignment.USERS.equals(resourceType)
          ? scimClientConfig.getExternalUserId(keycloakSession, scimClientConfig.getId(), realmId, resourceId)
          : scimClientConfig.getExternalGroupId(keycloakSession, scimClientConfig.getId(), realmId, resourceId);
        if (resourceExternalId.isEmpty())
        {
          if (!scimClientConfig.isConfigActive(resourceType))
          {
            // Thrown directly rather than through stopException, so excludeResourceException never
            // replaces it.
            throw new RemoteOperationStopException(String.format("Provider '%s' has no enabled resource type for %s",
                                                                 scimClientConfig.getName(),
                                                                 resourceType));
          }
          // Defaults to ResourceExcludedException so the caller can create the resource at the
          // provider first.
          throw stopException(ResourceExcludedException.class,
                              String.format("Resource '%s' has not been created at provider '%s' yet",
                                            resourceId,
                                            scimClientConfig.getName()));
        }
      }
      // Past this point no check applies; only the per-provider path and value are computed.
      return build(scimClientConfig, operationType);
    }

    /**
     * builds an operation for the user that is the resource of the given builder or, for a group operation, the user
     * that its value references as member
     *
     * @return the operation or an empty optional if no user is referenced
     */
    public Optional<ScimRemoteOperationEntity> fromMemberBuildOperation(ScimRemoteOperationEntityBuilder memberOperationBuilder,
                                                                        ScimClientProviderConfig scimClientConfig,
                                                                        OperationType operationType)
    {
      // The given builder is only read. The operation is built from this builder, so its
      // operation, path, value, suppliers and operation type carry over.
      String userId = memberOperationBuilder.resourceId;
      if (!ResourceAssignment.USERS.equals(memberOperationBuilder.resourceAssignment))
      {
        // Resolves the member value the same way build does.
        String memberValue = memberOperationBuilder.valueSupplier == null ? memberOperationBuilder.value
          : memberOperationBuilder.valueSupplier.apply(scimClientConfig);
        // String.valueOf turns a null value into the text "null", so a missing value finds no
        // match instead of failing. Group 1 holds the assignment name and group 2 the id; only the
        // first match is used.
        Matcher matcher = ScimClientTask.EXTERNAL_ID_REF_PATTERN.matcher(String.valueOf(memberValue));
        // A reference to a group, or no reference at all, yields no operation.
        if (!matcher.find() || !ResourceAssignment.USERS.name().equals(matcher.group(1)))
        {
          return Optional.empty();
        }
        userId = matcher.group(2);
      }
      // This changes realmId, assignment and resourceId on this builder in place, so later builds
      // from it target the member user too. No exclusion or external id check runs.
      return Optional.of(realmId(memberOperationBuilder.realmId).resourceAssignment(ResourceAssignment.USERS)
                                                                .resourceId(userId)
                                                                .build(scimClientConfig, operationType));
    }

    /**
     * @return the exception set on this builder or else the given default type with the given message
     */
    private RemoteOperationStopException stopException(Class<? extends RemoteOperationStopException> defaultType,
                                                       String message)
    {
      // The builder's exception type, when set, replaces the default for both stop cases.
      Class<? extends RemoteOperationStopException> exceptionType = excludeResourceException == null ? defaultType
        : excludeResourceException;
      try
      {
        // getConstructor finds only a public constructor taking a String.
        return exceptionType.getConstructor(String.class).newInstance(message);
      }
      catch (ReflectiveOperationException ex)
      {
        // A missing or failing constructor is a programming error and is not reported as a stopped
        // operation.
        throw new IllegalStateException(ex);
      }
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
