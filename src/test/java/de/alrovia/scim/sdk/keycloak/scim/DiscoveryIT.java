package de.alrovia.scim.sdk.keycloak.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import org.junit.jupiter.api.Test;

/**
 * the discovery endpoints of a realm's SCIM server answer from the realm's stored configuration
 */
public class DiscoveryIT
{

  @Test
  public void testDiscoveryFromStoredConfiguration() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("discovery-it");
    realm.enableScim();

    // these answers come from the configuration that enableScim stored: filtering is supported,
    // the three resource types include RealmRoles, and the User schema is found by its urn.
    assertTrue(realm.scim("GET", "/ServiceProviderConfig", null, 200).at("/filter/supported").asBoolean());
    String resourceTypes = realm.scim("GET", "/ResourceTypes", null, 200).get("Resources").toString();
    for ( String name : new String[]{"\"User\"", "\"Group\"", "\"RealmRoles\""} )
    {
      assertTrue(resourceTypes.contains(name), resourceTypes);
    }
    assertEquals("User",
                 realm.scim("GET", "/Schemas/urn:ietf:params:scim:schemas:core:2.0:User", null, 200)
                      .get("name")
                      .asText());
  }
}
