package de.alrovia.scim.sdk.keycloak.scim_client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * the backend configures a remote SCIM provider of a realm: here the SCIM server of a second realm, reached with a
 * client-credentials token of that realm
 */
public class RemoteProviderIT
{

  private static final String PROVIDER = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:ScimRemoteProvider\"],"
                                         + "\"name\":\"%s\",\"enabled\":true,\"baseUrl\":\"%s\","
                                         + "\"assignedRealm\":{\"realmId\":\"%s\"},\"testConfiguration\":%s,"
                                         + "\"useDefaultScimConfiguration\":%s,\"authenticationList\":[{"
                                         + "\"authenticationType\":\"CLIENT_CREDENTIALS_GRANT\",\"clientId\":\"scim-client\","
                                         + "\"clientSecret\":\"scim-secret\",\"tokenEndpoint\":\"%s\"}]}";

  @Test
  public void testRemoteProviderLifecycle() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm remote = new ScimTestRealm("remote-provider-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("local-provider-it");
    String localId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/local-provider-it", null).body())
                                              .get("id")
                                              .asText();
    String remoteUrl = server.baseUrl() + "/realms/remote-provider-it";
    String tokenEndpoint = remoteUrl + "/protocol/openid-connect/token";

    HttpResponse<String> unreachable = local.backend("POST",
                                                     "/RemoteScimProviderConfig",
                                                     PROVIDER.formatted("unreachable",
                                                                        server.baseUrl() + "/realms/none/scim/v2",
                                                                        localId,
                                                                        true,
                                                                        false,
                                                                        tokenEndpoint));
    assertEquals(400, unreachable.statusCode(), unreachable.body());

    String provider = PROVIDER.formatted("remote", remoteUrl + "/scim/v2", localId, true, false, tokenEndpoint);
    HttpResponse<String> created = local.backend("POST", "/RemoteScimProviderConfig", provider);
    assertEquals(201, created.statusCode(), created.body());
    String id = KeycloakTestServer.MAPPER.readTree(created.body()).get("id").asText();

    String withDefaults = PROVIDER.formatted("remote", remoteUrl + "/scim/v2", localId, false, true, tokenEndpoint);
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id, withDefaults).statusCode());
    JsonNode resourceTypes = KeycloakTestServer.MAPPER.readTree(local.backend("GET", "/KeycloakResourceTypes", null)
                                                                     .body());
    long remoteTypes = 0;
    for ( JsonNode resourceType : resourceTypes.get("Resources") )
    {
      remoteTypes += id.equals(resourceType.path("scimRemoteProviderId").asText()) ? 1 : 0;
    }
    assertEquals(2, remoteTypes, resourceTypes.toString());

    assertEquals(204, local.backend("DELETE", "/RemoteScimProviderConfig/" + id, null).statusCode());
    assertEquals(404, local.backend("GET", "/RemoteScimProviderConfig/" + id, null).statusCode());
  }
}
