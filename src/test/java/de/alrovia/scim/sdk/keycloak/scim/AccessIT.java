package de.alrovia.scim.sdk.keycloak.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * the SCIM server of a realm admits the realm's bearer tokens only, limits the clients to their own resources if the
 * service provider says so, and records admin events of its changes
 */
public class AccessIT
{

  /**
   * %s is the group's displayName.
   */
  private static final String GROUP = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],"
                                      + "\"displayName\":\"%s\"}";

  @Test
  public void testTokensOfTheRealmOnly() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("access-it");
    realm.enableScim();
    // no token gives 401, and so does a token of the master realm; only the realm's own client
    // token gets 200.
    assertEquals(401, server.get("/realms/access-it/scim/v2/Users", null).statusCode());
    assertEquals(401, server.get("/realms/access-it/scim/v2/Users", server.adminToken()).statusCode());
    assertEquals(200, realm.scim("GET", "/Users", null).statusCode());
  }

  @Test
  public void testTokensOfTheConfiguredRemoteIssuer() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm issuer = new ScimTestRealm("issuer-it");
    ScimTestRealm realm = new ScimTestRealm("remote-token-it");
    // issuer and jwk url point to another realm, so its client tokens are accepted here while
    // master's admin token is still refused.
    String issuerUrl = server.baseUrl() + "/realms/issuer-it";
    String body = "{\"schemas\":[\"" + ScimTestRealm.SERVICE_PROVIDER_SCHEMA + "\"],\"active\":true,"
                  + "\"remoteAuthTokenConfig\":{\"issuer\":\"" + issuerUrl + "\",\"jwkUrl\":\"" + issuerUrl
                  + "/protocol/openid-connect/certs\"}}";
    assertEquals(201, realm.backend("POST", "/KeycloakServiceProviderConfig", body).statusCode());
    assertEquals(200,
                 server.get("/realms/remote-token-it/scim/v2/Users", issuer.clientToken()).statusCode());
    assertEquals(401, server.get("/realms/remote-token-it/scim/v2/Users", server.adminToken()).statusCode());
  }

  @Test
  public void testLimitedClientAccessAndAdminEvents() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("limited-it");
    // admin events with details must be on, or the group event checked at the end would not be
    // recorded.
    server.adminApi("PUT", "/limited-it", "{\"adminEventsEnabled\":true,\"adminEventsDetailsEnabled\":true}");
    // limitClientAccess lets a client change only the resources it created itself.
    String body = "{\"schemas\":[\"" + ScimTestRealm.SERVICE_PROVIDER_SCHEMA + "\"],\"active\":true,"
                  + "\"limitClientAccess\":true}";
    assertEquals(201, realm.backend("POST", "/KeycloakServiceProviderConfig", body).statusCode());
    server.adminApi("POST",
                    "/limited-it/clients",
                    "{\"clientId\":\"other-client\",\"secret\":\"other-secret\",\"publicClient\":false,"
                                           + "\"serviceAccountsEnabled\":true,\"standardFlowEnabled\":false}");
    // a second client of the same realm gets its token through the client credentials grant.
    String otherToken = server.token("limited-it",
                                     Map.of("grant_type", "client_credentials", "client_id", "other-client",
                                            "client_secret", "other-secret"));

    // the realm's SCIM client creates the group, so its own PUT passes while the other client's
    // PUT gets 403.
    String id = realm.scim("POST", "/Groups", GROUP.formatted("owned"), 201).get("id").asText();
    assertEquals(200, realm.scim("PUT", "/Groups/" + id, GROUP.formatted("still-owned")).statusCode());
    assertEquals(403,
                 server.send("PUT", "/realms/limited-it/scim/v2/Groups/" + id, otherToken, GROUP.formatted("taken"))
                       .statusCode());

    // the created group's id must appear among the realm's admin events of type GROUP.
    String events = server.adminApi("GET", "/limited-it/admin-events?resourceTypes=GROUP", null).body();
    assertTrue(events.contains(id), events);
  }

  /**
   * a user created through SCIM joins the organizations named by the client's attribute, else by the header, else by
   * the query parameter
   */
  @Test
  public void testOrganizationsFromClientAttributeHeaderOrQuery() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("organizations-it");
    server.adminApi("PUT", "/organizations-it", "{\"organizationsEnabled\":true}");
    for ( String alias : List.of("acme", "beta", "gamma") )
    {
      server.adminApi("POST",
                      "/organizations-it/organizations",
                      "{\"name\":\"%s\",\"alias\":\"%s\",\"domains\":[{\"name\":\"%s.example\"}]}".formatted(alias,
                                                                                                                alias,
                                                                                                                alias));
    }
    String body = "{\"schemas\":[\"" + ScimTestRealm.SERVICE_PROVIDER_SCHEMA + "\"],\"active\":true,"
                  + "\"useOrganizations\":true}";
    assertEquals(201, realm.backend("POST", "/KeycloakServiceProviderConfig", body).statusCode());

    // employee is created without a query, so only the header names acme; contractor gets the
    // query naming beta and no header.
    assertEquals(201, createOrganizationUser(realm, "", "employee").statusCode());
    assertEquals(201, createOrganizationUser(realm, "?kc.organizationAliases=beta", "contractor").statusCode());
    // the update url needs the client's internal id, not its clientId.
    String clientId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET",
                                                                         "/organizations-it/clients?clientId=scim-client",
                                                                         null)
                                                               .body())
                                               .get(0)
                                               .get("id")
                                               .asText();
    // from now on the client attribute names gamma, while partner is still sent with the header
    // acme.
    server.adminApi("PUT",
                    "/organizations-it/clients/" + clientId,
                    "{\"attributes\":{\"kc.organizationAliases\":\"gamma\"}}");
    assertEquals(201, createOrganizationUser(realm, "", "partner").statusCode());

    Map<String, String> members = new HashMap<>();
    for ( JsonNode organization : KeycloakTestServer.MAPPER.readTree(server.adminApi("GET",
                                                                                    "/organizations-it/organizations",
                                                                                    null)
                                                                          .body()) )
    {
      members.put(organization.get("alias").asText(),
                  server.adminApi("GET",
                                  "/organizations-it/organizations/" + organization.get("id").asText() + "/members",
                                  null)
                        .body());
    }
    // partner must be in gamma and not in acme, so the client attribute takes precedence over the
    // header.
    assertTrue(members.get("acme").contains("\"employee\"") && !members.get("acme").contains("\"partner\""),
               members.toString());
    assertTrue(members.get("beta").contains("\"contractor\""), members.toString());
    assertTrue(members.get("gamma").contains("\"partner\""), members.toString());
  }

  /**
   * creates a user through SCIM, with the organization header "acme" if no query is given
   */
  private static HttpResponse<String> createOrganizationUser(ScimTestRealm realm, String query, String userName)
    throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    HttpRequest.Builder request = server.request("/realms/organizations-it/scim/v2/Users" + query,
                                                 realm.clientToken())
                                        .header("Content-Type", "application/scim+json")
                                        .POST(HttpRequest.BodyPublishers.ofString("{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],"
                                                                                  + "\"userName\":\"" + userName
                                                                                  + "\"}"));
    // the header is sent only without a query, so the query case has no header competing with it.
    if (query.isEmpty())
    {
      request.header("KC-Organization-Aliases", "acme");
    }
    return server.send(request.build());
  }

  @Test
  public void testRolesOfTheResourceType() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("type-roles-it");
    // all resource types of all service providers are listed; only the Group type of this realm's
    // service provider is updated.
    String serviceProviderId = realm.enableScim().get("id").asText();
    server.adminApi("POST", "/type-roles-it/roles", "{\"name\":\"scim-writer\"}");
    String role = server.adminApi("GET", "/type-roles-it/roles/scim-writer", null).body();
    String roleId = KeycloakTestServer.MAPPER.readTree(role).get("id").asText();
    for ( JsonNode type : KeycloakTestServer.MAPPER.readTree(realm.backend("GET", "/KeycloakResourceTypes", null).body())
                                                   .get("Resources") )
    {
      if (type.get("name").asText().equals("Group") && serviceProviderId.equals(type.path("serviceProviderId").asText()))
      {
        ObjectNode groupType = (ObjectNode)type;
        // meta is dropped and createRoles set to the single role scim-writer before the type is
        // written back.
        groupType.remove("meta");
        groupType.putArray("createRoles").addObject().put("id", roleId).put("name", "scim-writer");
        assertEquals(200, realm.backend("PUT", "/KeycloakResourceTypes/" + type.get("id").asText(), groupType.toString())
                               .statusCode());
      }
    }
    // creating a group now requires scim-writer, which the client lacks, so the answer is 403.
    assertEquals(403, realm.scim("POST", "/Groups", GROUP.formatted("refused")).statusCode());

    String clientId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/type-roles-it/clients?clientId=scim-client", null)
                                                               .body())
                                               .get(0)
                                               .get("id")
                                               .asText();
    String serviceAccount = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET",
                                                                               "/type-roles-it/clients/" + clientId
                                                                                      + "/service-account-user",
                                                                               null)
                                                                     .body())
                                                     .get("id")
                                                     .asText();
    // the role goes to the client's service account user; the body is the full role representation
    // wrapped in an array.
    server.adminApi("POST", "/type-roles-it/users/" + serviceAccount + "/role-mappings/realm", "[" + role + "]");
    // with the role mapped, the same kind of create gives 201.
    assertEquals(201, realm.scim("POST", "/Groups", GROUP.formatted("allowed")).statusCode());
  }

  /**
   * concurrent password changes of one user collide on its stored credential; the collisions are retried, so every
   * request succeeds
   */
  @Test
  public void testConcurrentChangesAreRetried() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("retry-it");
    realm.enableScim();
    String id = realm.scim("POST",
                           "/Users",
                           "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"busy\","
                                     + "\"password\":\"Secret123!\"}",
                           201)
                     .get("id")
                     .asText();
    String token = realm.clientToken();
    // rounds of 8 parallel patches run until the log shows a failed attempt for this user, at most
    // 5 rounds; each patch sets its own password, e.g. round 2 and request 3 give "Secret23!".
    for ( int round = 0 ; round < 5 && !server.log().contains("/Users/" + id + "' failed in attempt") ; round++ )
    {
      List<CompletableFuture<HttpResponse<String>>> responses = new ArrayList<>();
      for ( int i = 0 ; i < 8 ; i++ )
      {
        String patch = "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[{\"op\":"
                       + "\"replace\",\"path\":\"password\",\"value\":\"Secret" + round + i + "!\"}]}";
        responses.add(CompletableFuture.supplyAsync(() -> {
          try
          {
            return server.send("PATCH", "/realms/retry-it/scim/v2/Users/" + id, token, patch);
          }
          catch (Exception ex)
          {
            // the supplier cannot throw checked exceptions, so they are wrapped; get() below then
            // fails with an ExecutionException.
            throw new IllegalStateException(ex);
          }
        }));
      }
      for ( CompletableFuture<HttpResponse<String>> response : responses )
      {
        // every response must be below 300, so collisions were retried rather than returned to the
        // client.
        assertTrue(response.get().statusCode() < 300, response.get().body());
      }
    }
    // at least one collision must have happened within the 5 rounds, otherwise the retry path was
    // not exercised.
    assertTrue(server.log().contains("/Users/" + id + "' failed in attempt"));
  }

  /**
   * parallel creations by a client that is new to the realm each find its access role missing; the requests that
   * lose the race to create it are retried and find it. A user name that is really taken still gives a SCIM conflict
   */
  @Test
  public void testParallelCreationsOfANewClientAreRetried() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("new-client-it");
    realm.enableScim();
    // one token is shared by all 8 requests, so they all come from the same client, which is new
    // to the realm.
    String token = realm.clientToken();
    String user = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"%s\"}";
    List<CompletableFuture<HttpResponse<String>>> responses = new ArrayList<>();
    for ( int i = 0 ; i < 8 ; i++ )
    {
      String body = user.formatted("parallel-" + i);
      responses.add(CompletableFuture.supplyAsync(() -> {
        try
        {
          return server.send("POST", "/realms/new-client-it/scim/v2/Users", token, body);
        }
        catch (Exception ex)
        {
          throw new IllegalStateException(ex);
        }
      }));
    }
    for ( CompletableFuture<HttpResponse<String>> response : responses )
    {
      // every request must get 201 even though they race to create the client's access role.
      assertEquals(201, response.get().statusCode(), response.get().body());
    }
    // a name that is really taken is not retried into success: it gives 409 with the SCIM error
    // schema.
    HttpResponse<String> taken = realm.scim("POST", "/Users", user.formatted("parallel-0"));
    assertEquals(409, taken.statusCode());
    assertTrue(taken.body().contains("urn:ietf:params:scim:api:messages:2.0:Error"), taken.body());
  }
}
