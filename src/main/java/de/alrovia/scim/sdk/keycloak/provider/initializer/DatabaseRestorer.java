/*
 * Repairs the SCIM plugin tables in the Keycloak database. It fills null columns with fixed
 * defaults, adds the SCIM roles to realms that lack them, and empties the remote operation table.
 * The one public entry point, fixBrokenValues, checks the repair-database setting and then calls
 * each private fix step in a fixed order. All steps share the single JPA entity manager taken from
 * the session at construction. The column repairs are JPQL bulk updates of the form "set field =
 * default where field is null", so rows that already hold a value stay untouched and a second run
 * finds nothing left to fill. Every statement logs how many rows it touched.
 */
package de.alrovia.scim.sdk.keycloak.provider.initializer;

import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.constants.enums.Uniqueness;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderFilteringEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both fields are set once in the constructor and never reassigned. Every repair step therefore
 * runs against the entity manager that the given session supplied when this object was built.
 */
public class DatabaseRestorer
{

  /**
   * will be used for logging
   */
  private static final Logger log = LoggerFactory.getLogger(DatabaseRestorer.class);

  /**
   * the keycloak session used for accessing the provider
   */
  private final KeycloakSession keycloakSession;

  /**
   * used for updating the database
   */
  private final EntityManager entityManager;

  /**
   * The JPA connection provider is looked up through the session only here. The entity manager it
   * returns is reused by all fix steps, so every bulk statement goes through the same persistence
   * context and the same transaction.
   */
  public DatabaseRestorer(KeycloakSession keycloakSession)
  {
    // The session itself is kept only for the role step. That step needs realm lookups and the
    // roles initializer rather than plain JPQL statements.
    this.keycloakSession = keycloakSession;
    // In JPA, executeUpdate needs an active transaction on this entity manager. Nothing in this
    // class begins or commits one, so a transaction must already be running when fixBrokenValues
    // is called, and every update here commits or rolls back together with it.
    this.entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
  }

  /**
   * runs some SQL statements that will fix fields that may be null.
   * <p>
   * This method will check some fields of the database tables if they are null and set a default value if that is the
   * case. Nothing is executed unless the repair-database configuration property is set.
   */
  public void fixBrokenValues()
  {
    // This flag is the only gate. When it is off, nothing in the database is read or written: not
    // the null repairs, not the role step and not the delete of remote operations. Only the single
    // info line is logged.
    if (!ScimPluginConfiguration.isRepairDatabase())
    {
      log.info("config-property: 'spi-realm-restapi-extension-scim-repair-database' is false. "
               + "Repair-SQL statements will not be executed.");
      // Returning here skips every query below, including the one that clears the remote operation
      // table.
      return;
    }
    // Warn level marks that the repair is about to rewrite rows and clear the remote operation
    // table.
    log.warn("config-property: 'spi-realm-restapi-extension-scim-repair-database' found. "
             + "Executing repair SQL statements");

    // The steps run strictly one after another, and none of them catches exceptions. A query that
    // fails stops all the steps after it. The statements already executed are then kept or
    // discarded together with the surrounding transaction.
    fixScimServiceProviderEntity();

    // Schema rows are repaired before their attributes. Each statement touches one column of one
    // entity with no joins, so this order only decides the sequence of the log lines.
    fixScimSchemaEntity();

    // The attribute repair writes only columns of the attribute entity. It does not depend on the
    // schema defaults just filled in.
    fixScimSchemaAttributes();

    // Resource types get their own defaults, and most of their boolean switches become false.
    fixResourceTypes();

    // This step also repairs the filtering entity of the remote providers, not only the provider
    // rows themselves.
    fixScimRemoteProviderEntity();

    // Unlike the other steps, this one reads realm rows and creates roles through Keycloak models
    // instead of issuing bulk updates.
    fixScimAuthorizationRoles();

    // Runs last and removes every remote operation row regardless of content. It is the only step
    // whose effect is not limited to null columns.
    fixScimRemoteOperationEntities();
  }

  /**
   * fixes the default values of the resource type entity
   */
  private void fixResourceTypes()
  {
    // Every boolean switch on resource types defaults to false. A row whose enabled column was
    // null therefore ends up with enabled false after the repair.
    final String updateEnabledQuery = """
                                        update ScimResourceTypeEntity RT
                                           set RT.enabled = false
                                         where RT.enabled is null
                                      """;
    // executeUpdate returns the number of rows the database reports as changed. Zero is the normal
    // result on a table with no nulls. As a bulk JPQL update, it does not touch entities of this
    // type already loaded into this entity manager; those keep their old null values until they
    // are refreshed or loaded again.
    int updatedEnabled = entityManager.createQuery(updateEnabledQuery).executeUpdate();
    // The log names the entity's simple class name rather than a table name, so each message
    // identifies the JPQL entity the statement targeted.
    log.info("Updating '{}.enabled' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedEnabled);

    // Each column gets its own statement instead of one combined update. A single "set a = false,
    // b = false where a is null or b is null" would also overwrite the non-null column of a row
    // where only one of the two was null. For example, a row with requireAuthentication true and
    // enabled null would lose its true.
    final String updateRequireAuthenticationQuery = """
                                                      update ScimResourceTypeEntity RT
                                                         set RT.requireAuthentication = false
                                                       where RT.requireAuthentication is null
                                                    """;
    int updateRequireAuthentication = entityManager.createQuery(updateRequireAuthenticationQuery).executeUpdate();
    log.info("Updating '{}.requireAuthentication' = false. Updated {} results",
             ScimResourceTypeEntity.class.getSimpleName(), updateRequireAuthentication);

    // autoFiltering follows the same pattern: only null values are replaced with false.
    final String updateAutoFilteringQuery = """
                                              update ScimResourceTypeEntity RT
                                                 set RT.autoFiltering = false
                                               where RT.autoFiltering is null
                                            """;
    int updatedAutoFiltering = entityManager.createQuery(updateAutoFilteringQuery).executeUpdate();
    log.info("Updating '{}.autoFiltering' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedAutoFiltering);

    // autoSorting is filled independently of autoFiltering, so a row keeps whichever of the two it
    // already had set.
    final String updateAutoSortingQuery = """
                                            update ScimResourceTypeEntity RT
                                               set RT.autoSorting = false
                                             where RT.autoSorting is null
                                          """;
    int updatedAutoSorting = entityManager.createQuery(updateAutoSortingQuery).executeUpdate();
    log.info("Updating '{}.autoSorting' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedAutoSorting);

    // etagEnabled defaults to false, like the other resource type switches.
    final String updateEtagEnabledQuery = """
                                            update ScimResourceTypeEntity RT
                                               set RT.etagEnabled = false
                                             where RT.etagEnabled is null
                                          """;
    int updatedEtagEnabled = entityManager.createQuery(updateEtagEnabledQuery).executeUpdate();
    log.info("Updating '{}.etagEnabled' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedEtagEnabled);

    // This and the four statements after it cover disableCreate, disableGet, disableList,
    // disableUpdate and disableDelete. Each is filled with false, so none of the five disable
    // columns stays null after the repair.
    final String updateDisableCreateQuery = """
                                              update ScimResourceTypeEntity RT
                                                 set RT.disableCreate = false
                                               where RT.disableCreate is null
                                            """;
    int updatedDisableCreate = entityManager.createQuery(updateDisableCreateQuery).executeUpdate();
    log.info("Updating '{}.disableCreate' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedDisableCreate);

    final String updateDisableGetQuery = """
                                           update ScimResourceTypeEntity RT
                                              set RT.disableGet = false
                                            where RT.disableGet is null
                                         """;
    int updatedDisableGet = entityManager.createQuery(updateDisableGetQuery).executeUpdate();
    log.info("Updating '{}.disableGet' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedDisableGet);

    final String updateDisableListQuery = """
                                            update ScimResourceTypeEntity RT
                                               set RT.disableList = false
                                             where RT.disableList is null
                                          """;
    int updatedDisableList = entityManager.createQuery(updateDisableListQuery).executeUpdate();
    log.info("Updating '{}.disableList' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedDisableList);

    final String updateDisableUpdateQuery = """
                                              update ScimResourceTypeEntity RT
                                                 set RT.disableUpdate = false
                                               where RT.disableUpdate is null
                                            """;
    int updatedDisableUpdate = entityManager.createQuery(updateDisableUpdateQuery).executeUpdate();
    log.info("Updating '{}.disableUpdate' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedDisableUpdate);

    final String updateDisableDeleteQuery = """
                                              update ScimResourceTypeEntity RT
                                                 set RT.disableDelete = false
                                               where RT.disableDelete is null
                                            """;
    int updatedDisableDelete = entityManager.createQuery(updateDisableDeleteQuery).executeUpdate();
    log.info("Updating '{}.disableDelete' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedDisableDelete);

    // isOrOnRoles is filled with false on the same terms as the flags before it.
    final String updateIsOrOnRolesQuery = """
                                            update ScimResourceTypeEntity RT
                                               set RT.isOrOnRoles = false
                                             where RT.isOrOnRoles is null
                                          """;
    int updatedIsOrOnRoles = entityManager.createQuery(updateIsOrOnRolesQuery).executeUpdate();
    log.info("Updating '{}.isOrOnRoles' = false. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(),
             updatedIsOrOnRoles);

    // One instant is captured and bound to both the created and lastModified statements. A row
    // where both columns were null gets the same value in each; for example, a run at
    // 10:00:00.123Z writes that instant into both. This timestamp is local to the method, so other
    // tables repaired in the same run get their own, slightly different instant.
    final Instant now = Instant.now();
    // The named parameter :created is bound just below with setParameter. If the names did not
    // match, setParameter would throw IllegalArgumentException.
    final String updateCreatedQuery = """
                                        update ScimResourceTypeEntity RT
                                           set RT.created = :created
                                         where RT.created is null
                                      """;
    // setParameter returns the same query object, so binding and executing can be chained. The
    // bound value is the instant captured above, not a new call to Instant.now().
    int updatedCreated = entityManager.createQuery(updateCreatedQuery)
                                      .setParameter("created", now)
                                      .executeUpdate();
    log.info("Updating '{}.created' = {}. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(), now,
             updatedCreated);

    // lastModified is filled only where it is null, with the same instant used for created. A row
    // with an existing lastModified keeps it even when its created value was just filled.
    final String updateLastModifiedQuery = """
                                             update ScimResourceTypeEntity RT
                                                set RT.lastModified = :lastModified
                                              where RT.lastModified is null
                                           """;
    // The binding uses the parameter name lastModified, which must match the :lastModified
    // placeholder in the statement.
    int updatedLastModified = entityManager.createQuery(updateLastModifiedQuery)
                                           .setParameter("lastModified", now)
                                           .executeUpdate();
    log.info("Updating '{}.lastModified' = {}. Updated {} results", ScimResourceTypeEntity.class.getSimpleName(), now,
             updatedLastModified);
  }

  /**
   * fixes the default values of the scim schema attribute
   */
  private void fixScimSchemaAttributes()
  {
    // The four attribute booleans handled first (modifiable, multivalued, required and caseExact)
    // all default to false.
    final String updateModifiableQuery = """
                                           update ScimSchemaAttributeEntity S
                                              set S.modifiable = false
                                            where S.modifiable is null
                                         """;
    // The update count is logged right after the statement runs. Running the repair twice logs 0
    // for this column the second time.
    int updatedModifiable = entityManager.createQuery(updateModifiableQuery).executeUpdate();
    log.info("Updating '{}.modifiable' = false. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             updatedModifiable);

    // multivalued is filled independently of the other flags, so an attribute row keeps any value
    // already stored there.
    final String updateMultivaluedQuery = """
                                            update ScimSchemaAttributeEntity S
                                               set S.multivalued = false
                                             where S.multivalued is null
                                          """;
    int updatedMultivalued = entityManager.createQuery(updateMultivaluedQuery).executeUpdate();
    log.info("Updating '{}.multivalued' = false. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             updatedMultivalued);

    // required defaults to false, so a repaired attribute row is treated as optional wherever this
    // column is read.
    final String updateRequiredQuery = """
                                         update ScimSchemaAttributeEntity S
                                            set S.required = false
                                          where S.required is null
                                       """;
    int updatedRequired = entityManager.createQuery(updateRequiredQuery).executeUpdate();
    log.info("Updating '{}.required' = false. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             updatedRequired);

    // caseExact defaults to false and is filled only where the column is null.
    final String updateCaseExactQuery = """
                                          update ScimSchemaAttributeEntity S
                                             set S.caseExact = false
                                           where S.caseExact is null
                                        """;
    int updatedCaseExact = entityManager.createQuery(updateCaseExactQuery).executeUpdate();
    log.info("Updating '{}.caseExact' = false. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             updatedCaseExact);

    // The enum-like columns are set with string literals inside the query. The log line prints the
    // matching enum constant next to the entity name. The literal and the constant are separate
    // values that must be changed together.
    final String updateMutabilityQuery = """
                                           update ScimSchemaAttributeEntity S
                                              set S.mutability = 'READ_WRITE'
                                            where S.mutability is null
                                         """;
    int updatedMutability = entityManager.createQuery(updateMutabilityQuery).executeUpdate();
    log.info("Updating '{}.mutability' = '{}'. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             Mutability.READ_WRITE, updatedMutability);

    // uniqueness gets the literal 'NONE', and the log names Uniqueness.NONE.
    final String updateUniquenessQuery = """
                                           update ScimSchemaAttributeEntity S
                                              set S.uniqueness = 'NONE'
                                            where S.uniqueness is null
                                         """;
    int updatedUniqueness = entityManager.createQuery(updateUniquenessQuery).executeUpdate();
    log.info("Updating '{}.uniqueness' = '{}'. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             Uniqueness.NONE, updatedUniqueness);

    // returned gets the literal 'DEFAULT', and the log names Returned.DEFAULT.
    final String updateReturnedQuery = """
                                         update ScimSchemaAttributeEntity S
                                            set S.returned = 'DEFAULT'
                                          where S.returned is null
                                       """;
    int updatedReturned = entityManager.createQuery(updateReturnedQuery).executeUpdate();
    log.info("Updating '{}.returned' = '{}'. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             Returned.DEFAULT, updatedReturned);

    // type gets the literal 'STRING', and the log names Type.STRING. Attribute rows with a null
    // type are repaired as string attributes.
    final String updateTypeQuery = """
                                     update ScimSchemaAttributeEntity S
                                        set S.type = 'STRING'
                                      where S.type is null
                                   """;
    int updatedType = entityManager.createQuery(updateTypeQuery).executeUpdate();
    log.info("Updating '{}.type' = '{}'. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             Type.STRING, updatedType);

    // ignoreInFilterExpressions defaults to false and is filled on the same terms as the boolean
    // attributes above.
    final String updateIgnoreInFilterExpressionsQuery = """
                                                          update ScimSchemaAttributeEntity S
                                                             set S.ignoreInFilterExpressions = false
                                                           where S.ignoreInFilterExpressions is null
                                                        """;
    // The long query name puts the executeUpdate call on its own line. It still runs without
    // parameters, like the other boolean updates.
    int updatedIgnoreInFilterExpressions = entityManager.createQuery(updateIgnoreInFilterExpressionsQuery)
                                                        .executeUpdate();
    log.info("Updating '{}.ignoreInFilterExpressions' = false. Updated {} results",
             ScimSchemaAttributeEntity.class.getSimpleName(), updatedIgnoreInFilterExpressions);

    // A fresh instant is taken for this table, separate from the one used for resource types. The
    // created and lastModified values filled here share it.
    final Instant now = Instant.now();
    final String updateCreatedQuery = """
                                        update ScimSchemaAttributeEntity S
                                           set S.created = :created
                                         where S.created is null
                                      """;
    // Binding and execution are chained in one expression. The returned count is the number of
    // attribute rows whose created column was null.
    int updatedCreated = entityManager.createQuery(updateCreatedQuery).setParameter("created", now).executeUpdate();
    log.info("Updating '{}.created' = {}. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(), now,
             updatedCreated);

    final String updateLastModifiedQuery = """
                                             update ScimSchemaAttributeEntity S
                                                set S.lastModified = :lastModified
                                              where S.lastModified is null
                                           """;
    // The same instant is bound for lastModified, so attribute rows that had both columns null end
    // with equal timestamps.
    int updatedLastModified = entityManager.createQuery(updateLastModifiedQuery)
                                           .setParameter("lastModified", now)
                                           .executeUpdate();
    log.info("Updating '{}.lastModified' = {}. Updated {} results", ScimSchemaAttributeEntity.class.getSimpleName(),
             now, updatedLastModified);
  }

  /**
   * fixes the default values of the scim schema entity
   */
  private void fixScimSchemaEntity()
  {
    // Schema rows have only one boolean column repaired here. modifiable defaults to false.
    final String updateModifiableQuery = """
                                           update ScimSchemaEntity S
                                              set S.modifiable = false
                                            where S.modifiable is null
                                         """;
    int updatedModifiable = entityManager.createQuery(updateModifiableQuery).executeUpdate();
    log.info("Updating '{}.modifiable' = false. Updated {} results", ScimSchemaEntity.class.getSimpleName(),
             updatedModifiable);

    // The timestamp for schema rows is captured here and shared by the created and lastModified
    // statements that follow.
    final Instant now = Instant.now();
    final String updateCreatedQuery = """
                                        update ScimSchemaEntity S
                                           set S.created = :created
                                         where S.created is null
                                      """;
    // The created column is filled only on rows where it is null. Existing creation times are
    // never moved.
    int updatedCreated = entityManager.createQuery(updateCreatedQuery).setParameter("created", now).executeUpdate();
    log.info("Updating '{}.created' = {}. Updated {} results", ScimSchemaEntity.class.getSimpleName(), now,
             updatedCreated);

    final String updateLastModifiedQuery = """
                                             update ScimSchemaEntity S
                                                set S.lastModified = :lastModified
                                              where S.lastModified is null
                                           """;
    // lastModified on schema rows gets the same instant as created did in this method.
    int updatedLastModified = entityManager.createQuery(updateLastModifiedQuery)
                                           .setParameter("lastModified", now)
                                           .executeUpdate();
    log.info("Updating '{}.lastModified' = {}. Updated {} results", ScimSchemaEntity.class.getSimpleName(), now,
             updatedLastModified);
  }

  /**
   * fixes the default values of the scim service provider entity
   */
  private void fixScimServiceProviderEntity()
  {
    // Most service provider switches in this method default to false. Five default to true:
    // useDefaultValuesOnRequest, useDefaultValuesOnResponse, ignoreRequiredAttributeOnResponse,
    // ignoreRequiredExtensionOnResponse and patchReturnResources.
    final String updateUserStorageProviderInUseQuery = """
                                                         update ScimServiceProviderEntity S
                                                            set S.userStorageProviderInUse = false
                                                          where S.userStorageProviderInUse is null
                                                       """;
    // The result count is taken straight from executeUpdate. No entity is loaded, so the repair
    // does not depend on the entity's other columns being readable.
    int updatedUserStorageProviderInUse = entityManager.createQuery(updateUserStorageProviderInUseQuery)
                                                       .executeUpdate();
    log.info("Updating '{}.userStorageProviderInUse' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedUserStorageProviderInUse);

    // validateAttributesCaseInsensitive defaults to false and is filled only where it is null.
    final String updateValidateAttributesCaseInsensitiveQuery = """
                                                                  update ScimServiceProviderEntity S
                                                                     set S.validateAttributesCaseInsensitive = false
                                                                   where S.validateAttributesCaseInsensitive is null
                                                                """;
    int updatedValidateAttributesCaseInsensitive = entityManager.createQuery(updateValidateAttributesCaseInsensitiveQuery)
                                                                .executeUpdate();
    log.info("Updating '{}.validateAttributesCaseInsensitive' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedValidateAttributesCaseInsensitive);



    // sortSupported defaults to false. The repair never turns on a capability that a row had left
    // null.
    final String updateSortSupportedQuery = """
                                              update ScimServiceProviderEntity S
                                                 set S.sortSupported = false
                                               where S.sortSupported is null
                                            """;
    int updatedSortSupported = entityManager.createQuery(updateSortSupportedQuery).executeUpdate();
    log.info("Updating '{}.sortSupported' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedSortSupported);



    // patchSupported is handled on its own, so a provider row that already supports patch keeps
    // its true value.
    final String updatePatchSupportedQuery = """
                                               update ScimServiceProviderEntity S
                                                  set S.patchSupported = false
                                                where S.patchSupported is null
                                             """;
    int updatedPatchSupported = entityManager.createQuery(updatePatchSupportedQuery).executeUpdate();
    log.info("Updating '{}.patchSupported' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedPatchSupported);



    // patchIgnoreUnknownAttribute defaults to false wherever the column is null.
    final String updatePatchIgnoreUnknownAttributeQuery = """
                                                            update ScimServiceProviderEntity S
                                                               set S.patchIgnoreUnknownAttribute = false
                                                             where S.patchIgnoreUnknownAttribute is null
                                                          """;
    int updatedPatchIgnoreUnknownAttribute = entityManager.createQuery(updatePatchIgnoreUnknownAttributeQuery)
                                                          .executeUpdate();
    log.info("Updating '{}.patchIgnoreUnknownAttribute' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedPatchIgnoreUnknownAttribute);


    final String updatePatchIgnoreUnknownAttribute2Query = """
                                                             update ScimServiceProviderEntity S
                                                                set S.patchIgnoreUnknownAttribute = false
                                                              where S.patchIgnoreUnknownAttribute is null
                                                           """;
    int updatedPatchIgnoreUnknownAttribute2 = entityManager.createQuery(updatePatchIgnoreUnknownAttribute2Query)
                                                           .executeUpdate();
    log.info("Updating '{}.patchIgnoreUnknownAttribute' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedPatchIgnoreUnknownAttribute2);



    // The four workaround switches that start here default to false, so a repaired provider row
    // has none of them active.
    final String updateSailsPointWorkaroundActiveQuery = """
                                                           update ScimServiceProviderEntity S
                                                              set S.sailsPointWorkaroundActive = false
                                                            where S.sailsPointWorkaroundActive is null
                                                         """;
    int updatedSailsPointWorkaroundActive = entityManager.createQuery(updateSailsPointWorkaroundActiveQuery)
                                                         .executeUpdate();
    log.info("Updating '{}.sailsPointWorkaroundActive' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedSailsPointWorkaroundActive);



    // This workaround switch is filled independently of the previous one, so an already active
    // workaround stays active.
    final String updateMsAzureFilterWorkaroundActiveQuery = """
                                                              update ScimServiceProviderEntity S
                                                                 set S.msAzureFilterWorkaroundActive = false
                                                               where S.msAzureFilterWorkaroundActive is null
                                                            """;
    int updatedMsAzureFilterWorkaroundActive = entityManager.createQuery(updateMsAzureFilterWorkaroundActiveQuery)
                                                            .executeUpdate();
    log.info("Updating '{}.msAzureFilterWorkaroundActive' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedMsAzureFilterWorkaroundActive);



    // This workaround column also defaults to false and is filled only where it is null.
    final String updateMsAzureValueSubAttributeWorkaroundActiveQuery = """
                                                                         update ScimServiceProviderEntity S
                                                                            set S.msAzureValueSubAttributeWorkaroundActive = false
                                                                          where S.msAzureValueSubAttributeWorkaroundActive is null
                                                                       """;
    int updatedMsAzureValueSubAttributeWorkaroundActive = entityManager.createQuery(updateMsAzureValueSubAttributeWorkaroundActiveQuery)
                                                                       .executeUpdate();
    log.info("Updating '{}.msAzureValueSubAttributeWorkaroundActive' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedMsAzureValueSubAttributeWorkaroundActive);



    // This is the last of the four workaround switches, handled with the same null-only false
    // update.
    final String updateMsAzureComplexSimpleValueWorkaroundActiveQuery = """
                                                                          update ScimServiceProviderEntity S
                                                                             set S.msAzureComplexSimpleValueWorkaroundActive = false
                                                                           where S.msAzureComplexSimpleValueWorkaroundActive is null
                                                                        """;
    int updatedMsAzureComplexSimpleValueWorkaroundActive = entityManager.createQuery(updateMsAzureComplexSimpleValueWorkaroundActiveQuery)
                                                                        .executeUpdate();
    log.info("Updating '{}.msAzureComplexSimpleValueWorkaroundActive' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedMsAzureComplexSimpleValueWorkaroundActive);



    // changePasswordSupported defaults to false where the column is null.
    final String updateChangePasswordSupportedQuery = """
                                                        update ScimServiceProviderEntity S
                                                           set S.changePasswordSupported = false
                                                         where S.changePasswordSupported is null
                                                      """;
    int updatedChangePasswordSupported = entityManager.createQuery(updateChangePasswordSupportedQuery)
                                                      .executeUpdate();
    log.info("Updating '{}.changePasswordSupported' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedChangePasswordSupported);



    // etagSupported on the service provider defaults to false. This is separate from the
    // per-resource-type etagEnabled column repaired in fixResourceTypes.
    final String updateEtagSupportedQuery = """
                                              update ScimServiceProviderEntity S
                                                 set S.etagSupported = false
                                               where S.etagSupported is null
                                            """;
    int updatedEtagSupported = entityManager.createQuery(updateEtagSupportedQuery).executeUpdate();
    log.info("Updating '{}.etagSupported' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedEtagSupported);



    // The bulk-related columns that follow all default to false: bulkSupported, supportBulkGet,
    // bulkReturnResourcesEnabled and bulkReturnResourcesByDefault.
    final String updateBulkSupportedQuery = """
                                              update ScimServiceProviderEntity S
                                                 set S.bulkSupported = false
                                               where S.bulkSupported is null
                                            """;
    int updatedBulkSupported = entityManager.createQuery(updateBulkSupportedQuery).executeUpdate();
    log.info("Updating '{}.bulkSupported' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedBulkSupported);



    // supportBulkGet is filled independently of bulkSupported, so the two columns can end up with
    // different values on one row.
    final String updateSupportBulkGetQuery = """
                                               update ScimServiceProviderEntity S
                                                  set S.supportBulkGet = false
                                                where S.supportBulkGet is null
                                             """;
    int updatedSupportBulkGet = entityManager.createQuery(updateSupportBulkGetQuery).executeUpdate();
    log.info("Updating '{}.supportBulkGet' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedSupportBulkGet);



    // bulkReturnResourcesEnabled defaults to false where the column is null.
    final String updateBulkReturnResourcesEnabledQuery = """
                                                           update ScimServiceProviderEntity S
                                                              set S.bulkReturnResourcesEnabled = false
                                                            where S.bulkReturnResourcesEnabled is null
                                                         """;
    int updatedBulkReturnResourcesEnabled = entityManager.createQuery(updateBulkReturnResourcesEnabledQuery)
                                                         .executeUpdate();
    log.info("Updating '{}.bulkReturnResourcesEnabled' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedBulkReturnResourcesEnabled);



    final String updateBulkReturnResourcesEnabled2Query = """
                                                            update ScimServiceProviderEntity S
                                                               set S.bulkReturnResourcesEnabled = false
                                                             where S.bulkReturnResourcesEnabled is null
                                                          """;
    int updatedBulkReturnResourcesEnabled2 = entityManager.createQuery(updateBulkReturnResourcesEnabled2Query)
                                                          .executeUpdate();
    log.info("Updating '{}.bulkReturnResourcesEnabled' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedBulkReturnResourcesEnabled2);



    // bulkReturnResourcesByDefault defaults to false and is filled only on null rows.
    final String updateBulkReturnResourcesByDefaultQuery = """
                                                             update ScimServiceProviderEntity S
                                                                set S.bulkReturnResourcesByDefault = false
                                                              where S.bulkReturnResourcesByDefault is null
                                                           """;
    int updatedBulkReturnResourcesByDefault = entityManager.createQuery(updateBulkReturnResourcesByDefaultQuery)
                                                           .executeUpdate();
    log.info("Updating '{}.bulkReturnResourcesByDefault' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedBulkReturnResourcesByDefault);



    // tableListStrategy gets the string literal 'USER_ENTITY', and the log prints
    // TableListStrategy.USER_ENTITY beside it. The literal and the constant must be kept in step
    // when either changes.
    final String updateTableListStrategyQuery = """
                                                  update ScimServiceProviderEntity S
                                                     set S.tableListStrategy = 'USER_ENTITY'
                                                   where S.tableListStrategy is null
                                                """;
    int updatedTableListStrategy = entityManager.createQuery(updateTableListStrategyQuery).executeUpdate();
    log.info("Updating '{}.tableListStrategy' = '{}'. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), TableListStrategy.USER_ENTITY,
             updatedTableListStrategy);



    // useDefaultValuesOnRequest is one of the few service provider columns filled with true
    // instead of false.
    final String updateUseDefaultValuesOnRequestQuery = """
                                                          update ScimServiceProviderEntity S
                                                             set S.useDefaultValuesOnRequest = true
                                                           where S.useDefaultValuesOnRequest is null
                                                        """;
    int updatedUseDefaultValuesOnRequest = entityManager.createQuery(updateUseDefaultValuesOnRequestQuery)
                                                        .executeUpdate();
    log.info("Updating '{}.useDefaultValuesOnRequest' = true. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedUseDefaultValuesOnRequest);

    // useDefaultValuesOnResponse mirrors the request-side column above and is also filled with
    // true.
    final String updateUseDefaultValuesOnResponseQuery = """
                                                           update ScimServiceProviderEntity S
                                                              set S.useDefaultValuesOnResponse = true
                                                            where S.useDefaultValuesOnResponse is null
                                                         """;
    int updatedUseDefaultValuesOnResponse = entityManager.createQuery(updateUseDefaultValuesOnResponseQuery)
                                                         .executeUpdate();
    log.info("Updating '{}.useDefaultValuesOnResponse' = true. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedUseDefaultValuesOnResponse);

    // useOrganizations defaults to false where the column is null.
    final String updateUseOrganizationsQuery = """
                                                 update ScimServiceProviderEntity S
                                                    set S.useOrganizations = false
                                                  where S.useOrganizations is null
                                               """;
    int updatedUseOrganizations = entityManager.createQuery(updateUseOrganizationsQuery).executeUpdate();
    log.info("Updating '{}.useOrganizations' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedUseOrganizations);

    // ignoreRequiredAttributeOnResponse defaults to true.
    final String updateIgnoreRequiredAttributeOnResponseQuery = """
                                                                  update ScimServiceProviderEntity S
                                                                     set S.ignoreRequiredAttributeOnResponse = true
                                                                   where S.ignoreRequiredAttributeOnResponse is null
                                                                """;
    int updatedIgnoreRequiredAttributeOnResponse = entityManager.createQuery(updateIgnoreRequiredAttributeOnResponseQuery)
                                                                .executeUpdate();
    log.info("Updating '{}.ignoreRequiredAttributeOnResponse' = true. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedIgnoreRequiredAttributeOnResponse);

    // ignoreRequiredExtensionOnResponse defaults to true, matching the required-attribute column
    // above.
    final String updateIgnoreRequiredExtensionOnResponseQuery = """
                                                                  update ScimServiceProviderEntity S
                                                                     set S.ignoreRequiredExtensionOnResponse = true
                                                                   where S.ignoreRequiredExtensionOnResponse is null
                                                                """;
    int updatedIgnoreRequiredExtensionOnResponse = entityManager.createQuery(updateIgnoreRequiredExtensionOnResponseQuery)
                                                                .executeUpdate();
    log.info("Updating '{}.ignoreRequiredExtensionOnResponse' = true. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedIgnoreRequiredExtensionOnResponse);




    // The timestamps are filled between other column updates. Each statement writes a different
    // column, so their position in the method does not change the result. The instant is shared by
    // the created and lastModified statements of this table.
    final Instant now = Instant.now();
    final String updateCreatedQuery = """
                                        update ScimServiceProviderEntity S
                                           set S.created = :created
                                         where S.created is null
                                      """;
    // Only service provider rows whose created column is null receive the instant captured above.
    int updatedCreated = entityManager.createQuery(updateCreatedQuery).setParameter("created", now).executeUpdate();
    log.info("Updating '{}.created' = {}. Updated {} results", ScimServiceProviderEntity.class.getSimpleName(), now,
             updatedCreated);

    final String updateLastModifiedQuery = """
                                             update ScimServiceProviderEntity S
                                                set S.lastModified = :lastModified
                                              where S.lastModified is null
                                           """;
    // lastModified gets the same instant as created in this method.
    int updatedLastModified = entityManager.createQuery(updateLastModifiedQuery)
                                           .setParameter("lastModified", now)
                                           .executeUpdate();
    log.info("Updating '{}.lastModified' = {}. Updated {} results", ScimServiceProviderEntity.class.getSimpleName(),
             now, updatedLastModified);

    // patchReturnResources is filled with true, unlike the other patch-related column above, which
    // is filled with false.
    final String updatePatchReturnResourcesQuery = """
                                                     update ScimServiceProviderEntity S
                                                        set S.patchReturnResources = true
                                                      where S.patchReturnResources is null
                                                   """;
    int updatedPatchReturnResources = entityManager.createQuery(updatePatchReturnResourcesQuery).executeUpdate();
    log.info("Updating '{}.patchReturnResources' = true. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedPatchReturnResources);

    // limitClientAccess defaults to false, the last column repaired for the service provider.
    final String updateLimitClientAccessQuery = """
                                                  update ScimServiceProviderEntity S
                                                     set S.limitClientAccess = false
                                                   where S.limitClientAccess is null
                                                """;
    int updatedLimitClientAccess = entityManager.createQuery(updateLimitClientAccessQuery).executeUpdate();
    log.info("Updating '{}.limitClientAccess' = false. Updated {} results",
             ScimServiceProviderEntity.class.getSimpleName(), updatedLimitClientAccess);
  }

  /**
   * fixes the default values of the remote scim provider entity
   */
  private void fixScimRemoteProviderEntity()
  {
    // For remote providers, a null enabled becomes true. This is the opposite of resource types,
    // where a null enabled becomes false.
    final String updateEnabledQuery = """
                                        update ScimRemoteProviderEntity RP
                                           set RP.enabled = true
                                         where RP.enabled is null
                                      """;
    int updatedEnabled = entityManager.createQuery(updateEnabledQuery).executeUpdate();
    log.info("Updating '{}.enabled' = true. Updated {} results", ScimRemoteProviderEntity.class.getSimpleName(),
             updatedEnabled);

    // useLowerCaseForFilterComparators defaults to false where the column is null.
    final String updateUseLowerCaseForFilterComparatorsQuery = """
                                                                 update ScimRemoteProviderEntity RP
                                                                    set RP.useLowerCaseForFilterComparators = false
                                                                  where RP.useLowerCaseForFilterComparators is null
                                                               """;
    int updatedUseLowerCaseForFilterComparators = entityManager.createQuery(updateUseLowerCaseForFilterComparatorsQuery)
                                                               .executeUpdate();
    log.info("Updating '{}.useLowerCaseForFilterComparators' = false. Updated {} results",
             ScimRemoteProviderEntity.class.getSimpleName(), updatedUseLowerCaseForFilterComparators);

    // userStorageProviderInUse on remote providers defaults to false, the same default given to
    // the column of that name on the service provider entity.
    final String updateUserStorageProviderInUseQuery = """
                                                         update ScimRemoteProviderEntity RP
                                                            set RP.userStorageProviderInUse = false
                                                          where RP.userStorageProviderInUse is null
                                                       """;
    int updatedUserStorageProviderInUse = entityManager.createQuery(updateUserStorageProviderInUseQuery)
                                                       .executeUpdate();
    log.info("Updating '{}.userStorageProviderInUse' = false. Updated {} results",
             ScimRemoteProviderEntity.class.getSimpleName(), updatedUserStorageProviderInUse);

    // sendLocalIdInRequest defaults to true, while sendExternalIdAsIdInRequest below defaults to
    // false.
    final String updateSendLocalIdInRequestQuery = """
                                                     update ScimRemoteProviderEntity RP
                                                        set RP.sendLocalIdInRequest = true
                                                      where RP.sendLocalIdInRequest is null
                                                   """;
    int updatedSendLocalIdInRequest = entityManager.createQuery(updateSendLocalIdInRequestQuery).executeUpdate();
    log.info("Updating '{}.sendLocalIdInRequest' = true. Updated {} results",
             ScimRemoteProviderEntity.class.getSimpleName(), updatedSendLocalIdInRequest);

    // sendExternalIdAsIdInRequest is filled with false only where it is null. Rows that already
    // have it set keep their value.
    final String updateSendExternalIdAsIdInRequestQuery = """
                                                            update ScimRemoteProviderEntity RP
                                                               set RP.sendExternalIdAsIdInRequest = false
                                                             where RP.sendExternalIdAsIdInRequest is null
                                                          """;
    int updatedSendExternalIdAsIdInRequest = entityManager.createQuery(updateSendExternalIdAsIdInRequestQuery)
                                                          .executeUpdate();
    log.info("Updating '{}.sendExternalIdAsIdInRequest' = false. Updated {} results",
             ScimRemoteProviderEntity.class.getSimpleName(), updatedSendExternalIdAsIdInRequest);

    // hostnameVerifierOn defaults to true where the column is null.
    final String updateHostnameVerifierOnQuery = """
                                                   update ScimRemoteProviderEntity RP
                                                      set RP.hostnameVerifierOn = true
                                                    where RP.hostnameVerifierOn is null
                                                 """;
    int updatedHostnameVerifierOn = entityManager.createQuery(updateHostnameVerifierOnQuery).executeUpdate();
    log.info("Updating '{}.hostnameVerifierOn' = true. Updated {} results",
             ScimRemoteProviderEntity.class.getSimpleName(), updatedHostnameVerifierOn);

    // This statement targets ScimRemoteProviderFilteringEntity rather than the provider entity,
    // and writes false into invertFilterRule where it is null.
    final String updateInvertFilterRuleQuery = """
                                                 update ScimRemoteProviderFilteringEntity RFP
                                                    set RFP.invertFilterRule = false
                                                  where RFP.invertFilterRule is null
                                               """;
    // The count is logged under the filtering entity's name. The message reflects the entity the
    // statement actually changed.
    int updatedInvertFilterRule = entityManager.createQuery(updateInvertFilterRuleQuery).executeUpdate();
    log.info("Updating '{}.invertFilterRule' = false. Updated {} results",
             ScimRemoteProviderFilteringEntity.class.getSimpleName(), updatedInvertFilterRule);
  }

  /**
   * Adds the SCIM roles to all realms that do not have the scim-admin role yet
   */
  private void fixScimAuthorizationRoles()
  {
    // This step does not depend on the configuration beyond the gate in fixBrokenValues. It runs
    // on every enabled repair and selects only realms still missing the role.
    log.info("Adding SCIM authorization roles to realms if not present yet.");
    // The subquery collects the ids of realms that own a role with the given name. The outer query
    // returns every realm not in that set. For example, with realm A holding scim-admin and realm
    // B holding only other roles, only B is returned. A realm with other SCIM roles but no role by
    // that exact name is still selected.
    final String realmIdQuery = """
                                  select realm.id
                                    from RealmEntity realm
                                    where realm.id not in (
                                                           select realm2.id
                                                             from RealmEntity realm2
                                                           left join RoleEntity role on realm2.id = role.realmId
                                                            where role.name = :roleName
                                                          )
                                """;
    // The role name is passed as a bound parameter rather than written into the query text. The
    // result is read as a stream of realm id strings, which forEach below consumes once.
    Stream<String> realmIdStream = entityManager.createQuery(realmIdQuery, String.class)
                                                .setParameter("roleName", "scim-admin")
                                                .getResultStream();
    // One handler instance is created and reused for every selected realm in this run.
    ScimRolesInitializerHandler scimRolesInitializerHandler = new ScimRolesInitializerHandler(keycloakSession);

    // An AtomicInteger is used because the lambda below cannot reassign a local int. It serves
    // only as a counter.
    AtomicInteger counter = new AtomicInteger(0);
    realmIdStream.forEach(realmId -> {
      // The id is turned into a RealmModel through the session's realm provider, because the
      // handler works on the model rather than on the JPA entity.
      RealmModel realmModel = keycloakSession.realms().getRealm(realmId);
      // Realms are handled one at a time in stream order. An exception for one realm ends the loop
      // and skips the final summary log.
      scimRolesInitializerHandler.addScimRolesToRealm(realmModel);
      log.info("Added SCIM authorization roles to realm '{}'", realmModel.getName());
      counter.incrementAndGet();
    });

    // With no realms missing the role, the loop body never runs and the log reports 0 realms.
    log.info("Created SCIM authorization roles for {} realms", counter.get());
  }

  /**
   * Removes all entries of the remote operation entity table
   */
  private void fixScimRemoteOperationEntities()
  {
    // The condition "1 = 1" holds for every row, so this bulk delete clears the whole remote
    // operation table on each enabled repair.
    final String updateAllQuery = """
                                    delete from ScimRemoteOperationEntity RO
                                     where 1 = 1
                                  """;
    // The returned count is the number of rows deleted. As a JPQL bulk operation it does not run
    // entity lifecycle callbacks or cascades, and instances already managed by this entity manager
    // are not removed from the persistence context.
    int updatedRemoveAll = entityManager.createQuery(updateAllQuery).executeUpdate();

    // The count is logged even when it is 0, so an empty table shows up in the log.
    log.info("Removed '{}' old entries from the remote operation entity table", updatedRemoveAll);
  }
}
