/*
 * Decides whether a user belongs to one organization, picked by alias within the realm, and builds
 * the matching JPQL clause for filtering users in the database. Membership is found by joining
 * organizations to groups whose name equals the organization id, then to the user's group
 * memberships. doesFilterMatch_ checks one loaded user with a count query. getExtendedFilteringSql
 * looks up the organization first and returns an "and ... in (...)" fragment for the user table or
 * the federated user table, depending on the provider's table list strategy.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.FED_USER_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.FED_USER_GROUPS_MEMBERSHIP;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.GROUPS_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.USER_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.USER_GROUPS_MEMBERSHIP;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.OrganizationModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.organization.OrganizationProvider;
import org.keycloak.organization.jpa.JpaOrganizationProvider;
import org.keycloak.organization.jpa.OrganizationAdapter;

import lombok.extern.slf4j.Slf4j;

/**
 * @implNote in Keycloak the Organization-Entity does not define a relation to the groups so the groups are joined
 *           by their name which holds the id of the organization
 */
@Slf4j
public class FilterUserByOrganization extends RemoteResourceFiltering<UserModel>
{
  /**
   * the alias of the organization to filter for
   */
  private String organizationAlias;

  /**
   * The alias is kept as given and only read later as a query parameter, so an alias that matches
   * no organization in the realm just makes every check come out negative.
   */
  public FilterUserByOrganization(ScimRemoteProviderEntity remoteProvider, String organizationAlias)
  {
    // The filter rule is never inverted for this filter, so the in-memory check and the JPQL
    // fragment both keep only members.
    super(remoteProvider, false);
    this.organizationAlias = organizationAlias;
  }

  /**
   * checks if the user is a member of the given organization
   */
  protected boolean isMemberOfOrganization(KeycloakSession keycloakSession,
                                           RealmModel realmModel,
                                           UserModel userModel)
  {
    // The query runs on the session's JPA EntityManager, so it sees the same persistence context
    // as the rest of the request.
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    //formatter:off
    String jpql = """
                  select count(O) from OrganizationEntity O
                  inner join GroupEntity G on G.name = O.id
                  inner join UserGroupMembershipEntity UGM on UGM.groupId = G.id
                   where O.alias = :alias
                     and O.realmId = :realm
                     and UGM.user.id = :userId
                  """;
    //formatter:on
    Long organizationEntities = entityManager.createQuery(jpql, Long.class)
                                             .setParameter("alias", organizationAlias)
                                             .setParameter("realm", realmModel.getId())
                                             .setParameter("userId", userModel.getId())
                                             .getSingleResult();
    // A count query always returns exactly one row, so getSingleResult cannot come back empty. Any
    // count of one or more means the user is in at least one group named after an organization
    // with this alias in this realm.
    if (organizationEntities == 0)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Loads the organization by alias and realm id and wraps it in an OrganizationAdapter. The
   * result is empty when none exists, and the first row is used if several are returned.
   */
  protected Optional<OrganizationModel> getFilterOrganization(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    //formatter:off
    String jpql = """
                  select O from OrganizationEntity O
                   where O.alias = :alias
                     and O.realmId = :realm
                  """;
    //formatter:on
    List<OrganizationEntity> organizationEntities = entityManager.createQuery(jpql, OrganizationEntity.class)
                                                                 .setParameter("alias", organizationAlias)
                                                                 .setParameter("realm", realmModel.getId())
                                                                 .getResultList();
    // With no organization found, the callers map this empty result to an empty string, so no
    // database restriction is added.
    if (organizationEntities.isEmpty())
    {
      return Optional.empty();
    }
    else
    {
      // The adapter needs an OrganizationProvider, so one is built on the same session for each
      // lookup.
      OrganizationProvider organizationProvider = new JpaOrganizationProvider(keycloakSession);
      return Optional.of(new OrganizationAdapter(keycloakSession,
                                                 realmModel,
                                                 organizationEntities.get(0),
                                                 organizationProvider));
    }
  }

  /**
   * Only membership is checked here, with no inversion step, which matches the constructor passing
   * false.
   */
  @Override
  protected boolean doesFilterMatch_(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel)
  {
    boolean isMember = isMemberOfOrganization(keycloakSession, realmModel, userModel);
    log.debug("User '{}' has filter-organization '{}' assigned: {}",
              userModel.getUsername(),
              organizationAlias,
              isMember);
    return isMember;
  }

  @Override
  public String getExtendedFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    // Any strategy other than USER_ENTITY, including null, falls through to the federated-user
    // query, because equals is called on the constant.
    if (TableListStrategy.USER_ENTITY.equals(remoteProvider.getTableListStrategy()))
    {
      return getUserEntityFilteringSql(keycloakSession, realmModel);
    }
    else
    {
      return getFederatedUserEntityFilteringSql(keycloakSession, realmModel);
    }
  }

  /**
   * Builds a subquery over UserGroupMembershipEntity that keeps user ids whose group name equals
   * the organization id. For example, with organization id "o1" the clause becomes "and <user>.id
   * in (... where <group>.name = 'o1')".
   */
  private String getUserEntityFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    String userEntityIdentifier = USER_ENTITY.getIdentifier();
    // The leading underscore gives the subquery aliases their own names, distinct from the plain
    // entity identifiers.
    String groupIdentifier = "_" + GROUPS_ENTITY.getIdentifier();
    String groupMappingIdentifier = "_" + USER_GROUPS_MEMBERSHIP.getIdentifier();
    // The organization is resolved here, so its id, not the alias, is written into the fragment.
    // If the lookup is empty, orElse returns "".
    return getFilterOrganization(keycloakSession, realmModel).map(filterOrganization -> {
      // @formatter:off
      if (invertFilterRule)
      {
        return """
                 and %1$s.id not in (select distinct %2$s.user.id
                                     from UserGroupMembershipEntity %2$s
                                     inner join GroupEntity %3$s on %3$s.id = %2$s.groupId
                                    where %3$s.name = '%4$s')
                """.formatted(userEntityIdentifier, groupMappingIdentifier, groupIdentifier, filterOrganization.getId());
      }
      else
      {
        return """
                 and %1$s.id in (select distinct %2$s.user.id
                                 from UserGroupMembershipEntity %2$s
                                inner join GroupEntity %3$s on %3$s.id = %2$s.groupId
                                where %3$s.name = '%4$s')
                """.formatted(userEntityIdentifier, groupMappingIdentifier, groupIdentifier, filterOrganization.getId());
      }
      // @formatter:on
    }).orElse("");
  }

  /**
   * Same as the user-entity variant, but it reads FederatedUserGroupMembershipEntity, whose user
   * id is the plain userId field rather than a user relation.
   */
  private String getFederatedUserEntityFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    String fedUserIdentifier = FED_USER_ENTITY.getIdentifier();
    String fedGroupIdentifier = "_" + GROUPS_ENTITY.getIdentifier();
    String fedUserGroupMappingIdentifier = "_" + FED_USER_GROUPS_MEMBERSHIP.getIdentifier();

    // Every call repeats the organization lookup against the database. An unknown alias again
    // yields "".
    return getFilterOrganization(keycloakSession, realmModel).map(filterOrganization -> {
      // @formatter:off
      if (invertFilterRule)
      {
        return """
                 and %1$s.id not in (select distinct %2$s.userId
                                     from FederatedUserGroupMembershipEntity %2$s
                                     inner join GroupEntity %3$s on %3$s.id = %2$s.groupId
                                    where %3$s.name = '%4$s')
                """.formatted(fedUserIdentifier, fedUserGroupMappingIdentifier, fedGroupIdentifier, filterOrganization.getId());
      }
      else
      {
        return """
                 and %1$s.id in (select distinct %2$s.userId
                                 from FederatedUserGroupMembershipEntity %2$s
                                 inner join GroupEntity %3$s on %3$s.id = %2$s.groupId
                                    where %3$s.name = '%4$s')
                """.formatted(fedUserIdentifier, fedUserGroupMappingIdentifier, fedGroupIdentifier, filterOrganization.getId());
      }
      // @formatter:on
    }).orElse("");
  }
}
