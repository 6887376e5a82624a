package de.alrovia.scim.sdk.keycloak.scim_client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * the backend configures a remote SCIM provider of a realm: here the SCIM server of a second realm, reached with a
 * client-credentials token of that realm
 */
public class RemoteProviderIT
{

  /**
   * Placeholders in order: name, base url, realm id, testConfiguration,
   * useDefaultScimConfiguration and token endpoint. Authentication is always a client-credentials
   * grant with the fixed client of the remote realm.
   */
  private static final String PROVIDER = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:ScimRemoteProvider\"],"
                                         + "\"name\":\"%s\",\"enabled\":true,\"baseUrl\":\"%s\","
                                         + "\"assignedRealm\":{\"realmId\":\"%s\"},\"testConfiguration\":%s,"
                                         + "\"useDefaultScimConfiguration\":%s,\"authenticationList\":[{"
                                         + "\"authenticationType\":\"CLIENT_CREDENTIALS_GRANT\",\"clientId\":\"scim-client\","
                                         + "\"clientSecret\":\"scim-secret\",\"tokenEndpoint\":\"%s\"}]}";

  /**
   * Placeholders in order: name, base url, extra fields, realm id and the entries of the
   * authentication list. The extra fields must end with a comma or be empty. The list may be
   * empty.
   */
  private static final String AUTH_PROVIDER = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:ScimRemoteProvider\"],"
                                              + "\"name\":\"%s\",\"enabled\":true,\"baseUrl\":\"%s\",%s"
                                              + "\"assignedRealm\":{\"realmId\":\"%s\"},\"testConfiguration\":true,"
                                              + "\"authenticationList\":[%s]}";

  /**
   * counts the resource types that belong to the given remote provider
   */
  private long countRemoteTypes(ScimTestRealm local, String id) throws Exception
  {
    // Types of other providers and local types are skipped. path() gives a missing node instead of
    // null where a type has no scimRemoteProviderId.
    JsonNode resourceTypes = KeycloakTestServer.MAPPER.readTree(local.backend("GET", "/KeycloakResourceTypes", null)
                                                                     .body());
    long remoteTypes = 0;
    for ( JsonNode resourceType : resourceTypes.get("Resources") )
    {
      remoteTypes += id.equals(resourceType.path("scimRemoteProviderId").asText()) ? 1 : 0;
    }
    return remoteTypes;
  }

  /**
   * counts the users of the remote through the push's count-only mode, which sends the provider's authentication
   */
  private HttpResponse<String> countRemoteUsers(ScimTestRealm local, String id) throws Exception
  {
    // getCountsOnly makes the push only count, so the response carries resourceCounts and no
    // remote user is changed.
    String count = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:RemoteSynchroResource\"],\"id\":\"" + id
                   + "\",\"resourceType\":\"USERS\",\"synchroStrategy\":\"SEARCH_AND_BULK_STRATEGY\","
                   + "\"resourceCounts\":{\"getCountsOnly\":true}}";
    return local.backend("PUT", "/RemoteSynchronization/" + id, count);
  }

  /**
   * the remote's /v2 accepts only bearer tokens of its realm: its users are counted where the provider sends such a
   * token as API key or bearer token, and not with basic credentials. A mutual TLS keystore is checked and stored
   */
  @Test
  public void testAuthenticationTypesReloadAndUpdate() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm remote = new ScimTestRealm("remote-auth-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("local-auth-it");
    String localId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/local-auth-it", null).body())
                                              .get("id")
                                              .asText();
    String baseUrl = server.baseUrl() + "/realms/remote-auth-it/scim/v2";

    Path keystore = server.home().resolve("client.p12");
    // A fresh keystore on every run, because keytool fails if the alias already exists in an old
    // file.
    Files.deleteIfExists(keystore);
    // The JDK's own keytool is used, so the test does not depend on the PATH.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                                         "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-storetype", "PKCS12",
                                         "-keystore", keystore.toString(), "-storepass", "secret123", "-dname",
                                         "CN=scim-client").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The keystore password is the only format placeholder. The bearer token goes in as an API key
    // header, the second of two entries.
    String authentications = "{\"authenticationType\":\"MUTUAL_TLS_CLIENT_AUTH\",\"keystoreType\":\"PKCS12\","
                             + "\"keystorePassword\":\"%s\",\"keystoreBytes\":\""
                             + Base64.getEncoder().encodeToString(Files.readAllBytes(keystore)) + "\"},"
                             + "{\"authenticationType\":\"API_KEY\",\"apiKeyHeaderName\":\"Authorization\","
                             + "\"authenticationToken\":\"Bearer " + remote.clientToken() + "\"}";
    // The keystore cannot be opened with a wrong password, so the provider is rejected.
    HttpResponse<String> wrongPassword = local.backend("POST", "/RemoteScimProviderConfig", AUTH_PROVIDER.formatted(
      "tls", baseUrl, "", localId, authentications.formatted("wrong")));
    assertEquals(400, wrongPassword.statusCode(), wrongPassword.body());
    HttpResponse<String> created = local.backend("POST", "/RemoteScimProviderConfig", AUTH_PROVIDER.formatted(
      "tls", baseUrl, "", localId, authentications.formatted("secret123")));
    assertEquals(201, created.statusCode(), created.body());
    JsonNode provider = KeycloakTestServer.MAPPER.readTree(created.body());
    // The subject is read back from the stored keystore and equals the dname given to keytool.
    assertEquals("CN=scim-client", provider.at("/authenticationList/0/keystoreCertificateSubject").asText(), created.body());
    String id = provider.get("id").asText();

    // The update has an empty authentication list, yet the count below is expected to succeed with
    // the stored authentications.
    String reload = AUTH_PROVIDER.formatted("tls", baseUrl, "\"reloadConfiguration\":true,", localId, "");
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id, reload).statusCode());
    // Reloading is expected to create three resource types for this provider.
    assertEquals(3, countRemoteTypes(local, id));
    HttpResponse<String> count = countRemoteUsers(local, id);
    assertEquals(200, count.statusCode(), count.body());

    String bearer = "{\"authenticationType\":\"BEARER\",\"authenticationToken\":\"" + remote.clientToken() + "\"}";
    // This update replaces the two stored authentications with the single bearer entry, as checked
    // below.
    String renamed = AUTH_PROVIDER.formatted("renamed", baseUrl, "\"requestTimeout\":7,", localId, bearer);
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id, renamed).statusCode());
    JsonNode updated = KeycloakTestServer.MAPPER.readTree(local.backend("GET", "/RemoteScimProviderConfig/" + id, null)
                                                               .body());
    assertEquals("renamed", updated.get("name").asText());
    assertEquals(7, updated.get("requestTimeout").asInt());
    assertEquals(1, updated.get("authenticationList").size(), updated.toString());
    count = countRemoteUsers(local, id);
    // With asInt(-1), a missing count fails the test instead of passing as 0.
    assertEquals(0, KeycloakTestServer.MAPPER.readTree(count.body()).at("/resourceCounts/remoteResourceCount").asInt(-1),
                 count.body());

    String basic = "{\"authenticationType\":\"BASIC\",\"clientId\":\"scim-client\",\"clientSecret\":\"scim-secret\"}";
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id,
                                    AUTH_PROVIDER.formatted("basic", baseUrl, "", localId, basic)).statusCode());
    count = countRemoteUsers(local, id);
    // The remote /v2 accepts no basic credentials, so the push answers 412.
    assertEquals(412, count.statusCode(), count.body());
  }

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

    // The realm "none" has no SCIM server. Since testConfiguration is true, the connection is
    // tested and creation fails.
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
    // A local user that exists before the provider's resource types are switched to the defaults.
    HttpResponse<String> user = server.adminApi("POST", "/local-provider-it/users", "{\"username\":\"before-types\"}");
    assertEquals(201, user.statusCode(), user.body());

    // testConfiguration is now off and the default SCIM configuration is on. Two resource types
    // are then expected for the provider.
    String withDefaults = PROVIDER.formatted("remote", remoteUrl + "/scim/v2", localId, false, true, tokenEndpoint);
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id, withDefaults).statusCode());
    assertEquals(2, countRemoteTypes(local, id));

    assertEquals(204, local.backend("DELETE", "/RemoteScimProviderConfig/" + id, null).statusCode());
    // After deletion, the configuration can no longer be read.
    assertEquals(404, local.backend("GET", "/RemoteScimProviderConfig/" + id, null).statusCode());
  }
}
