package de.alrovia.scim.sdk.keycloak;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * a realm of the running test server whose SCIM server is enabled through the admin backend, with a confidential
 * client "scim-client" whose client-credentials token is used on the realm's "/v2"
 */
public class ScimTestRealm
{

  public static final String SERVICE_PROVIDER_SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:KeycloakServiceProviderConfig";

  private final KeycloakTestServer server = KeycloakTestServer.get();

  private final String realm;

  public ScimTestRealm(String realm) throws IOException, InterruptedException
  {
    this.realm = realm;
    server.createRealm(realm);
    // the client is confidential with only service accounts and no standard flow, so its id and
    // secret serve the client-credentials grant in clientToken.
    server.adminApi("POST",
                    "/" + realm + "/clients",
                    "{\"clientId\":\"scim-client\",\"secret\":\"scim-secret\",\"publicClient\":false,"
                                               + "\"serviceAccountsEnabled\":true,\"standardFlowEnabled\":false}");
  }

  /**
   * @return a token of the bootstrap admin, who holds the role 'scim-admin' of the master realm
   */
  public String scimAdminToken() throws IOException, InterruptedException
  {
    // the master realm's user "admin" is looked up by name, and the first search hit is taken as
    // that user.
    String userId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/master/users?username=admin", null)
                                                             .body())
                                             .get(0)
                                             .get("id")
                                             .asText();
    String role = server.adminApi("GET", "/master/roles/scim-admin", null).body();
    // the role mapping is posted on every call, and the token is fetched only after it, so the
    // token carries 'scim-admin'.
    server.adminApi("POST", "/master/users/" + userId + "/role-mappings/realm", "[" + role + "]");
    return server.adminToken();
  }

  /**
   * enables the SCIM server of the realm with all its features through the admin backend
   */
  public JsonNode enableScim() throws IOException, InterruptedException
  {
    String body = "{\"schemas\":[\"" + SERVICE_PROVIDER_SCHEMA + "\"],\"active\":true,"
                  + "\"patch\":{\"supported\":true},\"filter\":{\"supported\":true,\"maxResults\":50},"
                  + "\"sort\":{\"supported\":true},\"etag\":{\"supported\":true},\"changePassword\":{\"supported\":true},"
                  + "\"bulk\":{\"supported\":true,\"maxOperations\":10,\"maxPayloadSize\":2097152}}";
    HttpResponse<String> response = backend("POST", "/KeycloakServiceProviderConfig", body);
    // anything but 201 stops the test, with the server's answer as the message.
    if (response.statusCode() != 201)
    {
      throw new IllegalStateException(response.body());
    }
    return KeycloakTestServer.MAPPER.readTree(response.body());
  }

  /**
   * calls the admin backend of this realm as a SCIM admin
   */
  public HttpResponse<String> backend(String method, String path, String json) throws IOException, InterruptedException
  {
    // every backend call fetches a fresh admin token, which also posts the role mapping again.
    return server.send(method, "/realms/" + realm + "/scim/admin/backend" + path, scimAdminToken(), json);
  }

  /**
   * @return a client-credentials token of the client "scim-client" of this realm
   */
  public String clientToken() throws IOException, InterruptedException
  {
    return server.token(realm,
                        Map.of("grant_type", "client_credentials", "client_id", "scim-client", "client_secret",
                               "scim-secret"));
  }

  /**
   * calls the SCIM server of this realm with the token of the client "scim-client"
   */
  public HttpResponse<String> scim(String method, String path, String json) throws IOException, InterruptedException
  {
    // every call fetches a fresh client-credentials token.
    return server.send(method, "/realms/" + realm + "/scim/v2" + path, clientToken(), json);
  }

  /**
   * calls the SCIM server and reads the JSON answer after checking its status
   */
  public ObjectNode scim(String method, String path, String json, int expectedStatus)
    throws IOException, InterruptedException
  {
    HttpResponse<String> response = scim(method, path, json);
    if (response.statusCode() != expectedStatus)
    {
      throw new AssertionError(method + " " + path + " gave " + response.statusCode() + ": " + response.body());
    }
    // an empty body, as with 204, gives null instead of a parse error; a JSON body that is not an
    // object fails the cast.
    return response.body().isEmpty() ? null : (ObjectNode)KeycloakTestServer.MAPPER.readTree(response.body());
  }

  public String getRealm()
  {
    return realm;
  }
}
