/*
 * Registers a listener on the session factory that, only while the plugin license key is valid,
 * reacts to three event types: a created realm gets the SCIM roles, a removed realm has its SCIM
 * details deleted, and the post-migration event runs the database setup followed by the JSON
 * configuration import inside one transactional job. Other event types are ignored. After
 * registering the listener, it obtains the SCIM client synchronizer and hands it the session
 * factory.
 */
package de.alrovia.scim.sdk.keycloak.provider.initializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.keycloak.administration.backend.ScimBackendConfiguration;
import de.alrovia.scim.sdk.keycloak.administration.backend.import_export.ImportHandler;
import de.alrovia.scim.sdk.keycloak.provider.RealmDeleteEventHandler;
import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;
import de.alrovia.scim.sdk.keycloak.scim_client.ScimClientSynchronizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.models.utils.PostMigrationEvent;
import org.keycloak.quarkus.runtime.Environment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupInitializer
{

  private static final Logger log = LoggerFactory.getLogger(StartupInitializer.class);

  public static void registerEventListener(KeycloakSessionFactory keycloakSessionFactory)
  {
    keycloakSessionFactory.register(event -> {

      // The license is checked again for every event, so any event that arrives while the key is
      // invalid is dropped, including realm creation and removal.
      if (ScimPluginConfiguration.isLicenseKeyValid())
      {
        if (event instanceof RealmModel.RealmPostCreateEvent)
        {
          RealmModel.RealmPostCreateEvent realmPostCreateEvent = (RealmModel.RealmPostCreateEvent)event;
          KeycloakSession keycloakSession = realmPostCreateEvent.getKeycloakSession();
          RealmModel realmModel = realmPostCreateEvent.getCreatedRealm();
          ScimRolesInitializerHandler scimRolesInitializerHandler = new ScimRolesInitializerHandler(keycloakSession);
          scimRolesInitializerHandler.addScimRolesToRealm(realmModel);
        }
        else if (event instanceof RealmModel.RealmRemovedEvent)
        {
          RealmModel.RealmRemovedEvent realmRemovedEvent = (RealmModel.RealmRemovedEvent)event;
          KeycloakSession keycloakSession = realmRemovedEvent.getKeycloakSession();
          RealmModel realmModel = realmRemovedEvent.getRealm();
          RealmDeleteEventHandler.deleteRealmScimDetails(realmModel, keycloakSession);
        }
        else if (event instanceof PostMigrationEvent)
        {
          // runJobInTransaction opens its own session from the factory and wraps the work in a
          // transaction. Database initialization runs first, and the file import runs after it
          // within the same job.
          KeycloakModelUtils.runJobInTransaction(keycloakSessionFactory, keycloakSession -> {
            initializeDatabase(keycloakSession);
            // import
            importStartupConfiguration(keycloakSession);
          });
          // This runs only after the transactional job has returned, outside that job's session.
          ScimBackendConfiguration.getResourceEndpoint();
        }
      }
    });

    // initialize the scim client synchronizer and hand over the session factory for its later operations
    ScimClientSynchronizer.getInstance();
    ScimClientSynchronizer.setKeycloakSessionFactory(keycloakSessionFactory);
  }

  private static void importStartupConfiguration(KeycloakSession keycloakSession)
  {
    // The import is opt-in through the plugin configuration. When it is disabled, the import
    // directory is never read.
    if (!ScimPluginConfiguration.isImportScimConfig())
    {
      return;
    }
    String dataDir = Environment.getDataDir();
    // The path is resolved below the Keycloak data directory. For example, a data directory of
    // /opt/kc/data gives /opt/kc/data/import/scim.
    File scimImportDir = new File(dataDir + "/import/scim");
    if (!scimImportDir.exists())
    {
      return;
    }
    // Only names ending in .json are taken, so a file named config.JSON is skipped. listFiles
    // returns null when the path is not a directory or cannot be read.
    File[] importDirectoryFiles = scimImportDir.listFiles((dir, name) -> name.endsWith(".json"));
    if (importDirectoryFiles == null)
    {
      return;
    }
    for (File importDirectoryFile : importDirectoryFiles)
    {
      // Each file is handled on its own. A read or import failure is logged, and the loop
      // continues with the next file, so one bad file does not stop the others. The content is
      // read with the platform default charset.
      try (InputStream inputStream = new FileInputStream(importDirectoryFile))
      {
        String jsonFileData = IOUtils.toString(inputStream);
        JsonNode responseNode = new ImportHandler(keycloakSession).importConfiguration(jsonFileData);
        log.info("Successfully imported SCIM configuration:\n{}", responseNode.toPrettyString());

      }
      catch (Exception ex)
      {
        log.error("Failed to import SCIM configuration");
        log.error(ex.getMessage(), ex);
      }
    }
  }

  protected static void initializeDatabase(KeycloakSession session)
  {
    // These four steps run in this fixed order, all on the session passed in by the caller.
    createScimRolesForAuthorization(session);
    setupAuthenticationAccessForScimWebAdmin(session);
    repairBrokenConfigEntries(session);
    createScimBaseSetup(session);
  }

  private static void setupAuthenticationAccessForScimWebAdmin(KeycloakSession session)
  {
    // The login-redirect of the scim-frontend needs a valid redirectUri of the security-console client of the
    // master-realm.
    ScimWebadminFrontendInitializer frontendInitializer = new ScimWebadminFrontendInitializer(session);
    // This adds the frontend redirect URI to the master realm's security-admin-console client. It
    // also adds it to every realm's security-admin-console client that does not yet have a
    // matching URI.
    frontendInitializer.modifySecurityAdminConsoleClient(session);
  }

  private static void createScimRolesForAuthorization(KeycloakSession session)
  {
    ScimRolesInitializerHandler scimRolesInitializerHandler = new ScimRolesInitializerHandler(session);
    scimRolesInitializerHandler.setupMasterRealmAccess();
  }

  private static void createScimBaseSetup(KeycloakSession session)
  {
    ScimBaseSetupInitializer scimBaseSetupInitializer = new ScimBaseSetupInitializer(session);
    scimBaseSetupInitializer.initializeResourceTypes();
  }

  /**
   * checks the existing scim realm configurations for invalid values and fixes the invalid values
   */
  private static void repairBrokenConfigEntries(KeycloakSession session)
  {
    DatabaseRestorer databaseRestorer = new DatabaseRestorer(session);
    databaseRestorer.fixBrokenValues();
  }


}
