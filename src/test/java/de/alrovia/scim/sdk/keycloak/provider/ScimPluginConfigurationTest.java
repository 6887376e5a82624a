package de.alrovia.scim.sdk.keycloak.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alrovia.scim.sdk.keycloak.administration.hostname.AdminHostCheckType;

import org.junit.jupiter.api.Test;
import org.keycloak.Config;

/**
 * the plugin settings are read from keycloak's configuration and the licence is checked in a plain start
 */
public class ScimPluginConfigurationTest
{

  @Test
  public void testSettingsAreReadAndLicenceIsRefused()
  {
    // the scope with prefix "scimtest." reads these system properties as the plugin's settings;
    // they stay set for the rest of the JVM.
    System.setProperty("scimtest.update-retry-attempts", "9");
    System.setProperty("scimtest.accept-admin-cli-login", "true");
    System.setProperty("scimtest.license-key", "any-key");
    // init stores the settings in static fields that the static getters read.
    new ScimPluginConfiguration(new Config.SystemPropertiesScope("scimtest.")).init();

    assertEquals(9, ScimPluginConfiguration.getUpdateRetryAttempts());
    assertTrue(ScimPluginConfiguration.isAcceptAdminCliForLogin());
    // settings that are not given fall back to their defaults: no database repair and the strict
    // host check.
    assertFalse(ScimPluginConfiguration.isRepairDatabase());
    assertEquals(AdminHostCheckType.STRICT, ScimPluginConfiguration.getAdminHostCheckType());
    // without an offset setting the delay is 100 plus a random offset below 50, so it lies between
    // 100 and 149.
    int delay = ScimPluginConfiguration.getUpdateRetryDelay();
    assertTrue(delay >= 100 && delay < 150, String.valueOf(delay));
    // no random offset gives the fixed delay
    System.setProperty("scimtest.update-retry-delay-random-offset", "0");
    new ScimPluginConfiguration(new Config.SystemPropertiesScope("scimtest.")).init();
    assertEquals(100, ScimPluginConfiguration.getUpdateRetryDelay());
    // the licence stand-in refuses every key, so SCIM stays dormant
    assertFalse(ScimPluginConfiguration.isLicenseKeyValid());
  }
}
