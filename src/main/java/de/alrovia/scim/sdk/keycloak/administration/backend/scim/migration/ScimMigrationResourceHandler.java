package de.alrovia.scim.sdk.keycloak.administration.backend.scim.migration;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.exceptions.NotImplementedException;
import de.alrovia.scim.sdk.common.exceptions.ResourceNotFoundException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.exceptions.AccessDeniedException;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimMigrationData;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterNode;
import de.alrovia.scim.sdk.server.response.PartialListResponse;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * migrates the users and groups of a realm that were created without this extension: each of them that has no SCIM
 * created timestamp gets the attributes {@link #CREATED_KEY} and {@link #LAST_MODIFIED_KEY}. The resource type is only
 * served if the legacy migration is enabled.
 */
@Slf4j
public class ScimMigrationResourceHandler extends ResourceHandler<ScimMigrationData> implements KeycloakBackendHandler
{

  /**
   * the attribute holding the creation time of a user or group in epoch milliseconds
   */
  public static final String CREATED_KEY = ScimConstants.AttributeNames.FULL_CREATED_KEY;

  /**
   * the attribute holding the time of the last change of a user or group in epoch milliseconds
   */
  public static final String LAST_MODIFIED_KEY = ScimConstants.AttributeNames.FULL_LAST_MODIFIED_KEY;

  /**
   * migrates the users and groups of the realm with the given name
   *
   * @return the name of the realm and the numbers of the users and groups that were migrated
   */
  @Override
  public ScimMigrationData createResource(ScimMigrationData resource, Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    // The realm is looked up by its name, not its id. A missing realm is reported as not found,
    // and authorization is checked only for a realm that exists.
    RealmModel realm = Optional.ofNullable(keycloakSession.realms().getRealmByName(resource.getRealmName()))
                               .orElseThrow(() -> new ResourceNotFoundException(String.format("Realm '%s' does not exist",
                                                                                              resource.getRealmName())));
    authorizeUser(realm, context);
    // One timestamp for the whole run: every group, and every user without a Keycloak creation
    // time, gets the same epoch milliseconds string.
    String now = String.valueOf(Instant.now().toEpochMilli());
    // Only users without a created attribute are selected, so a second run changes nothing already
    // migrated and reports 0. The list is collected before any attribute is set, so the updates do
    // not alter the stream being read.
    List<UserModel> users = keycloakSession.users()
                                           .searchForUserStream(realm, Map.of())
                                           .filter(user -> user.getFirstAttribute(CREATED_KEY) == null)
                                           .toList();
    users.forEach(user -> {
      // The Keycloak creation time is kept when present, and last modified is set equal to it. For
      // example, a created timestamp of 1234 gives both attributes "1234".
      String created = Optional.ofNullable(user.getCreatedTimestamp()).map(String::valueOf).orElse(now);
      user.setSingleAttribute(CREATED_KEY, created);
      user.setSingleAttribute(LAST_MODIFIED_KEY, created);
    });
    // Groups carry no creation time in the model, so both of their attributes get the time of this
    // run.
    List<GroupModel> groups = keycloakSession.groups()
                                             .getGroupsStream(realm)
                                             .filter(group -> group.getFirstAttribute(CREATED_KEY) == null)
                                             .toList();
    groups.forEach(group -> {
      group.setSingleAttribute(CREATED_KEY, now);
      group.setSingleAttribute(LAST_MODIFIED_KEY, now);
    });
    // These counts are of the entities changed in this run, not the realm totals that getResource
    // reports.
    long numberOfUsers = users.size();
    long numberOfGroups = groups.size();
    log.info("Migrated {} users and {} groups of realm '{}'", numberOfUsers, numberOfGroups, realm.getName());
    // The realm id becomes the resource id, so the result can be read back with getResource. The
    // migration type is echoed from the request.
    return ScimMigrationData.builder()
                            .id(realm.getId())
                            .realmName(realm.getName())
                            .numberOfUsers(numberOfUsers)
                            .numberOfGroups(numberOfGroups)
                            .migrationType(resource.getMigrationType())
                            .build();
  }

  /**
   * @param id the id of a realm
   * @return the realm with the numbers of its users and groups
   */
  @Override
  public ScimMigrationData getResource(String id,
                                       List<SchemaAttribute> attributes,
                                       List<SchemaAttribute> excludedAttributes,
                                       Context context)
  {
    // Unlike createResource, this looks the realm up by id.
    KeycloakSession keycloakSession = getKeycloakSession(context);
    RealmModel realm = Optional.ofNullable(keycloakSession.realms().getRealm(id))
                               .orElseThrow(() -> new ResourceNotFoundException(String.format("Realm with id '%s' does not exist",
                                                                                              id)));
    authorizeUser(realm, context);
    return toMigrationData(realm, keycloakSession);
  }

  /**
   * lists the realms the caller is authorized for with the numbers of their users and groups
   */
  @Override
  public PartialListResponse<ScimMigrationData> listResources(long startIndex,
                                                              int count,
                                                              FilterNode filter,
                                                              SchemaAttribute sortBy,
                                                              SortOrder sortOrder,
                                                              List<SchemaAttribute> attributes,
                                                              List<SchemaAttribute> excludedAttributes,
                                                              Context context)
  {
    KeycloakSession keycloakSession = getKeycloakSession(context);
    BackendRequestContext backendRequestContext = (BackendRequestContext)context;
    // Filtering by authorization and sorting by name happen before paging, so pages are stable and
    // contain only permitted realms.
    List<RealmModel> realms = keycloakSession.realms()
                                             .getRealmsStream()
                                             .filter(realm -> backendRequestContext.isAuthorizedToAccessRealm(realm.getId()))
                                             .sorted(Comparator.comparing(RealmModel::getName))
                                             .toList();
    // startIndex is one-based. For example, 25 authorized realms with startIndex 11 and count 10
    // give the realms 11 to 20 by name, and totalResults is 25.
    List<ScimMigrationData> resources = realms.stream()
                                              .skip(startIndex - 1)
                                              .limit(count)
                                              .map(realm -> toMigrationData(realm, keycloakSession))
                                              .toList();
    return PartialListResponse.<ScimMigrationData> builder()
                              .resources(resources)
                              .totalResults((long)realms.size())
                              .build();
  }

  /**
   * A migration can only be started or read; changing or removing one is answered as not
   * implemented.
   */
  @Override
  public ScimMigrationData updateResource(ScimMigrationData resource, Context context)
  {
    throw new NotImplementedException("Not implemented");
  }

  @Override
  public void deleteResource(String id, Context context)
  {
    throw new NotImplementedException("Not implemented");
  }

  /**
   * @throws AccessDeniedException if the caller is not authorized for the realm
   */
  private void authorizeUser(RealmModel realm, Context context)
  {
    // Only the granted realm ids decide access; the master role is not consulted.
    if (!((BackendRequestContext)context).isAuthorizedToAccessRealm(realm.getId()))
    {
      throw new AccessDeniedException();
    }
  }

  private ScimMigrationData toMigrationData(RealmModel realm, KeycloakSession keycloakSession)
  {
    // These are realm totals, including users and groups that were already migrated. The user
    // count is widened from int to long.
    return ScimMigrationData.builder()
                            .id(realm.getId())
                            .realmName(realm.getName())
                            .numberOfUsers((long)keycloakSession.users().getUsersCount(realm))
                            .numberOfGroups(keycloakSession.groups().getGroupsCount(realm, false))
                            .build();
  }
}
