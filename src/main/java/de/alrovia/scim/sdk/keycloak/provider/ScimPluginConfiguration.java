package de.alrovia.scim.sdk.keycloak.provider;

import de.alrovia.scim.sdk.keycloak.LicenseKeyValidator;
import de.alrovia.scim.sdk.keycloak.administration.hostname.AdminHostCheckType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Random;
import java.util.ServiceLoader;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.Config;

/**
 * The configuration for the SCIM plugin
 */
@Slf4j
public class ScimPluginConfiguration
{

  /**
   * the time of the last license key check
   */
  private static Instant lastLicenseCheck;

  /**
   * a flag to indicate if the defined license key is correct
   */
  private static boolean isLicenseKeyValid = false;

  /**
   * if this is set to true then a feature to check the consistency of the database can be applied
   */
  private static boolean isRepairDatabase = false;

  /**
   * Accept admin-cli AccessTokens for login on SCIM backend administration console
   */
  private static boolean acceptAdminCliForLogin = false;

  /**
   * import the configuration of SCIM automatically when starting keycloak
   */
  private static boolean importScimConfig = false;

  /**
   * how the URL of the backend administration console is compared with the URL of the request
   */
  private static AdminHostCheckType adminHostCheckType = AdminHostCheckType.STRICT;

  /**
   * the number of retries if the update of a resource fails due to specific database exceptions
   */
  private static int updateRetryAttempts = 3;

  /**
   * The guaranteed delay before the next update retry is started in milliseconds
   */
  private static int updateRetryDelay = 200;

  /**
   * A random offset to create a retry delay in between the update delay and (update delay + offset)
   */
  private static int updateRetryDelayRandomOffset = 300;

  /**
   * The variable is set to 'true' if the legacy migration feature should be enabled. This feature is disabled by default
   */
  private static boolean activateLegacyMigration = false;

  /**
   * This setting indicates if the full authorization header should be visible to SCIM for client applications
   */
  private static boolean exposeAuthorizationDetails = false;

  /**
   * the keycloak plugin configuration
   */
  private final Config.Scope pluginConfiguration;

  /**
   * the license key that must be validated
   */
  private String licenseKey;

  public ScimPluginConfiguration(Config.Scope pluginConfiguration)
  {
    this.pluginConfiguration = pluginConfiguration;
  }

  /**
   * @return the duration before the update is retried in milliseconds in between a given range
   */
  public static int getUpdateRetryDelay()
  {
    // A new Random is created on every call. Nothing is kept between calls, so the method can be
    // called concurrently without sharing state.
    Random random = new Random();
    // Random.nextInt requires a positive bound, so an offset of zero or below adds no random part
    // and the guaranteed delay is returned as is. With the init defaults of 100 and 50 the result
    // lies in 100..149 milliseconds; the bound itself is never reached.
    if (updateRetryDelayRandomOffset <= 0)
    {
      return updateRetryDelay;
    }
    return updateRetryDelay + random.nextInt(updateRetryDelayRandomOffset);
  }

  /**
   * @return true if the SCIM legacy migration has been activated
   */
  public static boolean isLegacyMigrationEnabled()
  {
    return activateLegacyMigration;
  }

  /**
   * validates the license key at most once a day. The result will be saved in the field {@link #isLicenseKeyValid}
   */
  public boolean validateLicenseKey()
  {
    // Once a check has run and failed, every later call returns false straight away, even after a
    // day has passed. Only a successful result is ever checked again.
    if (lastLicenseCheck != null && !isLicenseKeyValid)
    {
      log.error("SCIM for keycloak is not being initialized because the license-key is invalid.");
      return false;
    }
    // we will make this check on a daily basis
    if (lastLicenseCheck == null || Instant.now().isAfter(lastLicenseCheck.plus(1, ChronoUnit.DAYS)))
    {
      // This throws NoSuchElementException if no LicenseKeyValidator implementation is registered
      // with the ServiceLoader. The first one found is used.
      LicenseKeyValidator licenseKeyValidator = ServiceLoader.load(LicenseKeyValidator.class).findFirst().orElseThrow();
      // The result and the timestamp are static, so they are shared by every instance of this
      // class. Either value may be null or stale if the key is missing from the configuration.
      isLicenseKeyValid = licenseKeyValidator.validateLicenseKey(licenseKey);
      // The timestamp is written only after the validator returns. If the validator throws,
      // lastLicenseCheck stays unchanged and the next call checks again.
      lastLicenseCheck = Instant.now();
      if (!isLicenseKeyValid)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * reads all configured SCIM-configuration-properties from the keycloak config
   */
  public void init()
  {
    // All settings are written into static fields, so calling init again with another scope
    // replaces the values for the whole plugin. The license key is the only value kept per
    // instance.
    licenseKey = this.pluginConfiguration.get("license-key");
    isRepairDatabase = this.pluginConfiguration.getBoolean("repair-database", false);
    acceptAdminCliForLogin = this.pluginConfiguration.getBoolean("accept-admin-cli-login", false);
    importScimConfig = this.pluginConfiguration.getBoolean("import-scim-config", false);
    // The raw string may be null when the property is absent. How null is mapped is decided by
    // AdminHostCheckType.getByString.
    adminHostCheckType = AdminHostCheckType.getByString(this.pluginConfiguration.get("admin-url-check"));
    exposeAuthorizationDetails = this.pluginConfiguration.getBoolean("expose-auth-header", false);
    // These defaults differ from the static field initialisers (3, 200, 300). After init these
    // defaults apply whenever a property is unset, and they are also printed in the log below.
    final int defaultRetries = 3;
    final int defaultRetryDelay = 100;
    final int defaultRetryDelayRandomOffset = 50;
    updateRetryAttempts = this.pluginConfiguration.getInt("update-retry-attempts", defaultRetries);
    updateRetryDelay = this.pluginConfiguration.getInt("update-retry-delay", defaultRetryDelay);
    updateRetryDelayRandomOffset = this.pluginConfiguration.getInt("update-retry-delay-random-offset",
                                                                   defaultRetryDelayRandomOffset);
    activateLegacyMigration = this.pluginConfiguration.getBoolean("legacy-migration-enabled", false);

    // Validation must run after licenseKey has been read, or the validator would receive null. The
    // boolean result is ignored here; callers read isLicenseKeyValid afterwards.
    validateLicenseKey();

    // The positional indexes are not in argument order. For example, %9$s is the default offset,
    // %11$s the default retry count and %12$s the default delay, so they must stay aligned with
    // the argument list at the end.
    log.info(String.format("Reading SCIM configuration properties. Accepted properties are:" + "\n\n"
             + "environment: KC_SPI_THEME_WELCOME_THEME = scim" + "\n" + "property   :    spi-theme-welcome-theme = scim"
             + "\n" + "default    :" + "\n" + "[this property MUST be present with the value \"scim\"!]" + "\n\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_REPAIR_DATABASE = %1$s" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-repair-database = %1$s" + "\n"
             + "[try to fix broken database entries. This can be used in case that the SCIM configuration is broken.]"
             + "\n\n" + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_ACCEPT_ADMIN_CLI_LOGIN = %2$s" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-accept-admin-cli-login = %2$s" + "\n"
             + "[accept admin-cli AccessTokens for login on SCIM backend administration console]" + "\n\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_IMPORT_SCIM_CONFIG = %3$s" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-import-scim-config = %3$s" + "\n" + "default    :" + "\n"
             + "[import SCIM configuration from \"${kc.home}/data/import/scim\"]" + "\n\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_LICENSE_KEY" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-license-key" + "\n" + "default    :" + "\n"
             + "[required for the free version to activate the SCIM functionality]" + "\n\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_ADMIN_URL_CHECK = %4$s" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-admin-url-check = %4$s" + "\n" + "values     : %5$s"
             + "\n" + "default    : strict" + "\n"
             + "description: strict          -> request URL and configured Keycloak URL must match exactly." + "\n"
             + "             no-context-path -> only http-scheme (http or https), hostname and port need to match the request URL."
             + "\n" + "\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_UPDATE_RETRY_ATTEMPTS = %6$s" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-update-retry-attempts = %6$s" + "\n"
             + "default    : %11$s"
             + "\n"
             + "[The number of retry attempts if some specific database exceptions prevent the update from succeeding]"
             + "\n" + "\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_UPDATE_RETRY_DELAY = %7$s" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-update-retry-delay = %7$s" + "\n"
             + "default    : %12$s [this unit is in milliseconds]" + "\n"
             + "[The guaranteed delay after a retry after a failed database update]" + "\n" + "\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_UPDATE_RETRY_DELAY_RANDOM_OFFSET = %8$s" + "\n"
             + "property   :    spi-realm-restapi-extension-scim-update-retry-delay-random-offset = %8$s" + "\n"
             + "default    : %9$s [this unit is in milliseconds]" + "\n"
             + "[An additional random offset to add to the guaranteed delay after a retry after a failed database update. The random value will be between 0 and the configured value]"
             + "\n\n"
             + "environment: KC_SPI_REALM_RESTAPI_EXTENSION_SCIM_LEGACY_MIGRATION_ENABLED = %10$s"
             + "\n"
             + "property   :    spi-realm-restapi-extension-scim-legacy-migration-enabled = %10$s"
             + "\n"
             + "default    : false"
             + "\n"
             + "[The legacy SCIM migration from the old OpenSource project will be enabled in the UI if this property is set to true]]"
             + "\n\n"
             + "having some troubles? You can find some common problems and their solutions here: https://identity-plugin.example/faq"
             + "\n", isRepairDatabase, acceptAdminCliForLogin, importScimConfig, adminHostCheckType.getValue(),
             Arrays.stream(AdminHostCheckType.values()).map(AdminHostCheckType::getValue).toList(), updateRetryAttempts,
             updateRetryDelay, updateRetryDelayRandomOffset, defaultRetryDelayRandomOffset, activateLegacyMigration,
             defaultRetries, defaultRetryDelay));
  }

  /**
   * @return the valid status of the license key
   */
  public static boolean isLicenseKeyValid()
  {
    return isLicenseKeyValid;
  }

  /**
   * @return true if the database operations should be repaired, false otherwise
   */
  public static boolean isRepairDatabase()
  {
    return isRepairDatabase;
  }

  /**
   * @return true if the keycloak login for the SCIM administration console should be able to accept admin-cli
   *         AccessTokens, false else
   */
  public static boolean isAcceptAdminCliForLogin()
  {
    return ScimPluginConfiguration.acceptAdminCliForLogin;
  }

  /**
   * @return true if the keycloak provider has been configured to import the user configurations as soon as keycloak
   *         starts up
   */
  public static boolean isImportScimConfig()
  {
    return ScimPluginConfiguration.importScimConfig;
  }

  /**
   * @return the type how the URL of the scim keycloak administration console is verified with the URL the request
   *         occurs
   */
  public static AdminHostCheckType getAdminHostCheckType()
  {
    return adminHostCheckType;
  }

  /**
   * @return the number of retries after a failed update request that fails due to a database exception which can be
   *         retried
   */
  public static int getUpdateRetryAttempts()
  {
    return updateRetryAttempts;
  }

  /**
   * @return true if the full authorization header should be visible to the SCIM API
   */
  public static boolean isExposeAuthorizationDetails()
  {
    return exposeAuthorizationDetails;
  }
}
