/*
 * Copies a remote SCIM provider representation from the administration API onto its JPA entity,
 * and deletes the database rows tied to a provider. toDatabaseRepresentation writes the scalar
 * settings, truststore, timeouts, proxy and capability flags. It then calls handleFilteringDetails
 * for users and for groups, then handleAuthenticationDetails, then handleRealmMapping, and each of
 * these mutates the same entity object. deleteAssociatedResources runs bulk JPQL deletes, and in
 * each pair the dependent rows are deleted before the rows they join to. The realm lookups are
 * public and also back the realm assignment.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider;

import de.alrovia.scim.sdk.client.keys.KeyStoreSupporter.KeyStoreType;
import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.keycloak.custom.constants.AuthenticationType;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteProviderFilter;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteProviderFilter.ResourceFiltering;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.AssignedRealm;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.Authentication;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.ForwardProxy;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.Truststore;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteAuthenticationEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderFilteringEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; the private constructor at the end prevents instantiation.
 */
public final class RemoteScimProviderToDatabaseConverter
{

  /**
   * the logger
   */
  private static final Logger log = LoggerFactory.getLogger(RemoteScimProviderToDatabaseConverter.class);

  /**
   * Mutates the entity that is passed in and returns that same instance, so it serves both a
   * freshly built entity and one already loaded for update. If an exception is thrown part way,
   * the fields written before it stay changed on the entity.
   */
  public static ScimRemoteProviderEntity toDatabaseRepresentation(ScimRemoteProvider remoteScimProvider,
                                                                  ScimRemoteProviderEntity remoteScimProviderEntity,
                                                                  EntityManager entityManager)
  {
    remoteScimProviderEntity.setName(remoteScimProvider.getName());
    remoteScimProviderEntity.setEnabled(remoteScimProvider.isEnabled());
    remoteScimProviderEntity.setBaseUrl(remoteScimProvider.getBaseUrl());
    remoteScimProviderEntity.setUseLowerCaseForFilterComparators(remoteScimProvider.isUseLowerCaseInFilterComparators());
    remoteScimProviderEntity.setSendLocalIdInRequest(remoteScimProvider.isSendLocalIdInRequest());
    remoteScimProviderEntity.setSendExternalIdAsIdInRequest(remoteScimProvider.isSendExternalIdAsIdInRequest());
    // An absent value is stored as 0 rather than null; the same pattern is used for the filter and
    // bulk limits below.
    remoteScimProviderEntity.setMaxPatchOperationsPerRequest(remoteScimProvider.getMaxPatchOperations().orElse(0));
    remoteScimProviderEntity.setUserStorageProviderInUse(remoteScimProvider.isUserStorageProviderInUse());
    // The string must match a TableListStrategy constant name exactly, because valueOf throws
    // IllegalArgumentException otherwise; an absent value falls back to USER_ENTITY.
    remoteScimProviderEntity.setTableListStrategy(remoteScimProvider.getTableListStrategy()
                                                                    .map(TableListStrategy::valueOf)
                                                                    .orElse(TableListStrategy.USER_ENTITY));


    // Each truststore field falls back to the value already stored when the request omits it, so a
    // client can edit other settings without resending the truststore. The three fields fall back
    // independently: sending only a new type keeps the stored bytes and password.
    remoteScimProviderEntity.setTruststoreBytes(remoteScimProvider.getTruststore()
                                                                  .flatMap(Truststore::getTruststoreBytes)
                                                                  .orElse(remoteScimProviderEntity.getTruststoreBytes()));
    remoteScimProviderEntity.setTruststoreType(remoteScimProvider.getTruststore()
                                                                 .flatMap(Truststore::getTruststoreType)
                                                                 .map(KeyStoreType::valueOf)
                                                                 .orElse(remoteScimProviderEntity.getTruststoreType()));
    remoteScimProviderEntity.setTruststorePassword(remoteScimProvider.getTruststore()
                                                                     .flatMap(Truststore::getTruststorePassword)
                                                                     .orElse(remoteScimProviderEntity.getTruststorePassword()));
    // Called only after all three truststore values are written, so it works on their combined
    // final state.
    remoteScimProviderEntity.loadTruststore();

    // Absent or non-positive timeouts are replaced by defaults: a request timeout of 0 or -3
    // becomes 10, while 30 stays 30; socket timeout defaults to 10 and connect timeout to 5.
    remoteScimProviderEntity.setRequestTimeout(remoteScimProvider.getRequestTimeout().filter(t -> t > 0).orElse(10));
    remoteScimProviderEntity.setSocketTimeout(remoteScimProvider.getSocketTimeout().filter(t -> t > 0).orElse(10));
    remoteScimProviderEntity.setConnectTimeout(remoteScimProvider.getConnectionTimeout().filter(t -> t > 0).orElse(5));
    remoteScimProviderEntity.setHostnameVerifierOn(remoteScimProvider.isHostnameVerifierOn());

    // Unlike the truststore, an absent forward proxy clears every stored proxy value to null.
    // stripToNull also turns a blank host such as "  " into null and trims surrounding whitespace
    // from the others.
    remoteScimProviderEntity.setProxyHost(remoteScimProvider.getForwardProxy()
                                                            .map(ForwardProxy::getProxyHost)
                                                            .map(StringUtils::stripToNull)
                                                            .orElse(null));
    // The port is taken with map, not flatMap, and is not stripped; a present proxy with a null
    // port still yields null here.
    remoteScimProviderEntity.setProxyPort(remoteScimProvider.getForwardProxy()
                                                            .map(ForwardProxy::getProxyPort)
                                                            .orElse(null));
    remoteScimProviderEntity.setProxyUser(remoteScimProvider.getForwardProxy()
                                                            .flatMap(ForwardProxy::getProxyUser)
                                                            .map(StringUtils::stripToNull)
                                                            .orElse(null));
    remoteScimProviderEntity.setProxyPassword(remoteScimProvider.getForwardProxy()
                                                                .flatMap(ForwardProxy::getProxyPassword)
                                                                .map(StringUtils::stripToNull)
                                                                .orElse(null));

    remoteScimProviderEntity.setFilterSupported(remoteScimProvider.isFilterSupported());
    remoteScimProviderEntity.setFilterMaxResults(remoteScimProvider.getFilterMaxResults().orElse(0));

    remoteScimProviderEntity.setSortSupported(remoteScimProvider.isSortSupported());

    remoteScimProviderEntity.setPatchSupported(remoteScimProvider.isPatchSupported());
    remoteScimProviderEntity.setChangePasswordSupported(remoteScimProvider.isChangePasswordSupported());

    remoteScimProviderEntity.setBulkSupported(remoteScimProvider.isBulkSupported());
    remoteScimProviderEntity.setBulkMaxOperations(remoteScimProvider.getBulkMaxOperations().orElse(0));
    // Uses 0L because the payload size is a long, unlike the int limits.
    remoteScimProviderEntity.setBulkMaxPayloadSize(remoteScimProvider.getBulkMaxPayloadSize().orElse(0L));
    remoteScimProviderEntity.setEtagSupported(remoteScimProvider.isEtagSupported());

    // Passes null when either the whole filter or its user part is missing, and
    // handleFilteringDetails treats null as a request to delete any stored user filtering.
    handleFilteringDetails(entityManager,
                           remoteScimProviderEntity,
                           ResourceAssignment.USERS,
                           remoteScimProvider.getRemoteProviderFilter()
                                             .flatMap(RemoteProviderFilter::getUserFiltering)
                                             .orElse(null));

    handleFilteringDetails(entityManager,
                           remoteScimProviderEntity,
                           ResourceAssignment.GROUPS,
                           remoteScimProvider.getRemoteProviderFilter()
                                             .flatMap(RemoteProviderFilter::getGroupFiltering)
                                             .orElse(null));

    // Authentication can throw BadRequestException for an unknown id, and realm mapping runs only
    // if it does not.
    handleAuthenticationDetails(remoteScimProvider, remoteScimProviderEntity);
    handleRealmMapping(remoteScimProvider, remoteScimProviderEntity, entityManager);
    return remoteScimProviderEntity;
  }

  /**
   * stores all changes made to the filter-rules of the given {@link ResourceAssignment} that might have to be added
   * to the corresponding database entity
   */
  private static void handleFilteringDetails(EntityManager entityManager,
                                             ScimRemoteProviderEntity remoteScimProviderEntity,
                                             ResourceAssignment resourceAssignment,
                                             ResourceFiltering resourceFiltering)
  {
    // Looks up the stored filtering for this resource assignment, treating a null collection as
    // empty. Only the first match is used, so any further rows with the same assignment are left
    // untouched.
    ScimRemoteProviderFilteringEntity databaseFiltering = Optional.ofNullable(remoteScimProviderEntity.getRemoteResourceFilterings())
                                                                  .orElseGet(Collections::emptyList)
                                                                  .stream()
                                                                  .filter(filtering -> filtering.getResourceAssignment()
                                                                                                .equals(resourceAssignment))
                                                                  .findFirst()
                                                                  .orElse(null);
    // Three cases follow: stored but no longer requested means delete; requested but not stored
    // means create; both present means update, which the last block also applies to a newly
    // created row.
    if (databaseFiltering != null && resourceFiltering == null)
    {
      // filtering was deleted
      remoteScimProviderEntity.getRemoteResourceFilterings().remove(databaseFiltering);
      // The row is detached from the parent's collection and also removed through the
      // EntityManager, so it leaves both the in-memory list and the database.
      entityManager.remove(databaseFiltering);
    }
    else if (databaseFiltering == null && resourceFiltering != null)
    {
      // The new row only carries the provider id and assignment here; its rule values are filled
      // by the update block below.
      databaseFiltering = ScimRemoteProviderFilteringEntity.builder()
                                                           .scimRemoteProviderId(remoteScimProviderEntity.getId())
                                                           .resourceAssignment(resourceAssignment)
                                                           .build();
      List<ScimRemoteProviderFilteringEntity> dbFilterings = remoteScimProviderEntity.getRemoteResourceFilterings();
      // The collection is created lazily and set on the entity so later calls, such as the groups
      // pass after the users pass, see the same list.
      if (dbFilterings == null)
      {
        dbFilterings = new ArrayList<>();
        remoteScimProviderEntity.setRemoteResourceFilterings(dbFilterings);
      }
      dbFilterings.add(databaseFiltering);
    }
    // Runs for both a newly created and an existing filtering, copying every rule value from the
    // request.
    if (databaseFiltering != null && resourceFiltering != null)
    {
      databaseFiltering.setInvertFilterRule(resourceFiltering.isInvertFilterRule());
      databaseFiltering.setFilterType(resourceFiltering.getFilterType());
      // Absent optional rule parts are written as null, clearing any value stored earlier.
      databaseFiltering.setPropertyName(resourceFiltering.getPropertyName().orElse(null));
      databaseFiltering.setComparator(resourceFiltering.getComparator().orElse(null));
      databaseFiltering.setComparatorValue(resourceFiltering.getComparatorValue().orElse(null));
    }
  }


  /**
   * assigns the realm referenced by id or name to the remote scim provider or removes the old realm assignment
   */
  private static void handleRealmMapping(ScimRemoteProvider remoteScimProvider,
                                         ScimRemoteProviderEntity remoteScimProviderEntity,
                                         EntityManager entityManager)
  {
    // A realm id takes precedence; the realm name is only consulted when no id is given.
    String expectedRealmId = remoteScimProvider.getAssignedRealm()
                                               .map(AssignedRealm::getRealmId)
                                               .orElse(null);

    RealmEntity realmMapping = null;
    if (expectedRealmId != null)
    {
      try
      {
        // getSingleResult throws NoResultException when no realm has this id; it is caught and
        // logged, leaving the mapping null, so an unknown realm clears the assignment instead of
        // failing the whole update.
        realmMapping = getRealmEntityById(expectedRealmId, entityManager);
      }
      catch (NoResultException ex)
      {
        log.warn("Failed to assign realm with id '{}' to remote provider '{}'",
                 expectedRealmId,
                 remoteScimProvider.getName());
      }
    }
    else
    {
      // Reached when the assigned realm is absent or has no id, in which case the lookup is by
      // name.
      String expectedRealmName = remoteScimProvider.getAssignedRealm()
                                                   .map(AssignedRealm::getRealmName)
                                                   .orElse(null);
      if (expectedRealmName != null)
      {
        try
        {
          realmMapping = getRealmEntityByName(expectedRealmName, entityManager);
        }
        catch (NoResultException ex)
        {
          log.warn("Failed to assign realm with name '{}' to remote provider '{}'",
                   expectedRealmName,
                   remoteScimProvider.getName());
        }
      }
    }
    // Always written, so a request without an assigned realm, or with one that cannot be found,
    // removes any previous realm mapping.
    remoteScimProviderEntity.setRealmMapping(realmMapping);
  }

  /**
   * updates the mutable attributes of the list of configured authentications
   */
  private static void handleAuthenticationDetails(ScimRemoteProvider remoteScimProvider,
                                                  ScimRemoteProviderEntity remoteScimProviderEntity)
  {
    // A null stored list is replaced by a new one; it is attached to the entity at the end of the
    // method.
    List<ScimRemoteAuthenticationEntity> authenticationEntityList = Optional.ofNullable(remoteScimProviderEntity.getRemoteAuthenticationList())
                                                                            .orElseGet(ArrayList::new);
    final List<AuthenticationType> newAuthenticationTypes = remoteScimProvider.getAuthenticationList()
                                                                              .stream()
                                                                              .map(Authentication::getAuthenticationType)
                                                                              .toList();
    // Drops stored entries whose authentication type no longer appears in the request. Example:
    // stored API key and mutual TLS entries with a request listing only the API key type leaves
    // just the API key entry.
    authenticationEntityList.removeIf(authentication -> !newAuthenticationTypes.contains(authentication.getAuthenticationType()));

    // The surviving entries are copied and the live list cleared so it can be rebuilt in request
    // order; existing entries are then found by id in the copy.
    final List<ScimRemoteAuthenticationEntity> originalAuthEntries = new ArrayList<>(authenticationEntityList);
    authenticationEntityList.clear();

    for ( Authentication authentication : remoteScimProvider.getAuthenticationList() )
    {
      ScimRemoteAuthenticationEntity authenticationEntity;
      // A request entry with an id must refer to a stored entry that survived the type filter
      // above; otherwise a BadRequestException carrying that id is thrown.
      if (authentication.getId().isPresent())
      {
        authenticationEntity = originalAuthEntries.stream()
                                                  .filter(auth -> auth.getId()
                                                                      .equals(authentication.getId().get()))
                                                  .findAny()
                                                  .orElseThrow(() -> new BadRequestException("Unknown ID '"
                                                                                             + authentication.getId()
                                                                                                             .get()
                                                                                             + "'"));
        // existing mutual tls authentications keep their stored values
        if (!AuthenticationType.MUTUAL_TLS_CLIENT_AUTH.equals(authentication.getAuthenticationType()))
        {
          // Each of these five fields is overwritten and an absent value clears it to null. The
          // keystore fields and the authentication type of an existing entry are never changed
          // here.
          authenticationEntity.setApiKeyHeaderName(authentication.getApiKeyHeaderName().orElse(null));
          authenticationEntity.setAuthenticationToken(authentication.getAuthenticationToken().orElse(null));
          authenticationEntity.setTokenEndpoint(authentication.getTokenEndpoint().orElse(null));
          authenticationEntity.setClientId(authentication.getClientId().orElse(null));
          authenticationEntity.setClientSecret(authentication.getClientSecret().orElse(null));
        }
      }
      else
      {
        // This branch handles entries without an id, so the id passed to the builder is always
        // null here. The keystore type defaults to PKCS12 and must otherwise match a KeyStoreType
        // constant name.
        authenticationEntity = ScimRemoteAuthenticationEntity.builder()
                                                             .id(authentication.getId().orElse(null))
                                                             .scimRemoteProviderId(remoteScimProviderEntity.getId())
                                                             .authenticationType(authentication.getAuthenticationType())
                                                             .apiKeyHeaderName(authentication.getApiKeyHeaderName()
                                                                                             .orElse(null))
                                                             .authenticationToken(authentication.getAuthenticationToken()
                                                                                                .orElse(null))
                                                             .clientId(authentication.getClientId().orElse(null))
                                                             .clientSecret(authentication.getClientSecret().orElse(null))
                                                             .tokenEndpoint(authentication.getTokenEndpoint().orElse(null))
                                                             .keystoreBytes(authentication.getKeystoreBytes()
                                                                                          .orElse(null))
                                                             .keystoreType(authentication.getKeystoreType()
                                                                                         .map(KeyStoreType::valueOf)
                                                                                         .orElse(KeyStoreType.PKCS12))
                                                             .keystorePassword(authentication.getKeystorePassword()
                                                                                             .orElse(null))
                                                             .build();
      }
      // Entries are added in the order the request lists them, whether reused or newly built.
      authenticationEntityList.add(authenticationEntity);
    }
    // Required when the list was created fresh above; otherwise it re-sets the list the entity
    // already held.
    remoteScimProviderEntity.setRemoteAuthenticationList(authenticationEntityList);
  }

  /**
   * deletes all schemas and resource-type definitions which are saved as database entities
   */
  public static void deleteAssociatedResources(ScimRemoteProviderEntity scimRemoteProviderEntity,
                                               EntityManager entityManager)
  {
    // Mapping rows are removed before resource types, and schema attributes before schemas, so
    // rows that join to a type or schema are gone before it is deleted. These are bulk JPQL
    // statements, so entities already loaded in the persistence context are not updated by them.
    deleteAssociatedResourceTypes(scimRemoteProviderEntity, entityManager);
    deleteAssociatedSchemas(scimRemoteProviderEntity, entityManager);
    deleteExternalResourceMappings(scimRemoteProviderEntity, entityManager);
    deleteAssociatedFilterMappings(scimRemoteProviderEntity, entityManager);
  }

  /**
   * query a realm entity by its id
   */
  public static RealmEntity getRealmEntityById(String realmId, EntityManager entityManager)
  {
    // getSingleResult throws NoResultException when no realm matches, which handleRealmMapping
    // catches.
    String jpql = """
                  select R from RealmEntity R where R.id = :realmId
                  """;
    return entityManager.createQuery(jpql, RealmEntity.class)
                        .setParameter("realmId", realmId)
                        .getSingleResult();
  }

  /**
   * query a realm entity by its name
   */
  public static RealmEntity getRealmEntityByName(String realmName, EntityManager entityManager)
  {
    // Same contract as the id lookup, matching on the realm name instead.
    String jpql = """
                  select R from RealmEntity R where R.name = :realmName
                  """;
    return entityManager.createQuery(jpql, RealmEntity.class)
                        .setParameter("realmName", realmName)
                        .getSingleResult();
  }

  /**
   * delete all associated resource types from the remote provider
   */
  private static void deleteAssociatedResourceTypes(ScimRemoteProviderEntity scimRemoteProviderEntity,
                                                    EntityManager entityManager)
  {
    // The mapping ids are selected first because a JPQL bulk delete accepts only one entity in its
    // from clause and cannot join to the resource type.
    String jpql = """
                  select SRTM2.id from ScimResourceTypeEntity RT
                   inner join ScimResourceTypeSchemaMapping SRTM2 on SRTM2.resourceType.id = RT.id
                   where RT.scimRemoteProviderId = :remoteProviderId
                  """;
    List<String> resourceTypeSchemaMappingIds = entityManager.createQuery(jpql, String.class)
                                                             .setParameter("remoteProviderId",
                                                                           scimRemoteProviderEntity.getId())
                                                             .getResultList();

    jpql = """
           delete from ScimResourceTypeSchemaMapping SRTM
            where SRTM.id in (:ids)
           """;
    // Deletes the mappings by the collected ids before their resource types are removed.
    entityManager.createQuery(jpql)
                 .setParameter("ids", resourceTypeSchemaMappingIds)
                 .executeUpdate();

    // Runs after the mapping delete so no mapping still points at a resource type being removed.
    jpql = """
           delete from ScimResourceTypeEntity RT where RT.scimRemoteProviderId = :remoteProviderId
           """;
    entityManager.createQuery(jpql)
                 .setParameter("remoteProviderId", scimRemoteProviderEntity.getId())
                 .executeUpdate();
  }

  /**
   * deletes all associated schemas from the remote provider
   */
  private static void deleteAssociatedSchemas(ScimRemoteProviderEntity scimRemoteProviderEntity,
                                              EntityManager entityManager)
  {
    // Collects the attribute ids through a join on the schema, for the same reason as the resource
    // type mappings: the delete below cannot join.
    String jpql = """
                  select SA2.id from ScimSchemaEntity S
                   inner join ScimSchemaAttributeEntity SA2 on SA2.scimSchema.id = S.id
                   where S.scimRemoteProviderId = :remoteProviderId
                  """;
    List<String> schemaAttributeIds = entityManager.createQuery(jpql, String.class)
                                                   .setParameter("remoteProviderId", scimRemoteProviderEntity.getId())
                                                   .getResultList();
    jpql = """
           delete from ScimSchemaAttributeEntity SA
            where SA.id in (:ids)
           """;
    // Attributes are deleted before their schemas so none still points at a removed schema.
    entityManager.createQuery(jpql)
                 .setParameter("ids", schemaAttributeIds)
                 .executeUpdate();

    // Removes the provider's schemas once their attributes are gone.
    jpql = """
           delete from ScimSchemaEntity S
            where S.scimRemoteProviderId = :remoteProviderId
           """;
    entityManager.createQuery(jpql)
                 .setParameter("remoteProviderId", scimRemoteProviderEntity.getId())
                 .executeUpdate();
  }

  /**
   * deletes all associated external resource mappings from the remote provider
   */
  private static void deleteExternalResourceMappings(ScimRemoteProviderEntity scimRemoteProviderEntity,
                                                     EntityManager entityManager)
  {
    // A single bulk delete by provider id, since external resource mappings carry the provider id
    // directly.
    String jpql = """
                  delete from ScimExternalResourceMapping S
                   where S.scimRemoteProviderId = :remoteProviderId
                  """;
    entityManager.createQuery(jpql)
                 .setParameter("remoteProviderId", scimRemoteProviderEntity.getId())
                 .executeUpdate();
  }

  /**
   * delete all associated filter-rules from the remote provider
   */
  private static void deleteAssociatedFilterMappings(ScimRemoteProviderEntity scimRemoteProviderEntity,
                                                     EntityManager entityManager)
  {
    // Deletes every filtering row of the provider by its provider id, covering both user and group
    // assignments in one statement.
    String jpql = """
                  delete from ScimRemoteProviderFilteringEntity S
                   where S.scimRemoteProviderId = :remoteProviderId
                  """;
    entityManager.createQuery(jpql)
                 .setParameter("remoteProviderId", scimRemoteProviderEntity.getId())
                 .executeUpdate();
  }

  /**
   * Private so the class is used only through its static methods.
   */
  private RemoteScimProviderToDatabaseConverter()
  {}
}
