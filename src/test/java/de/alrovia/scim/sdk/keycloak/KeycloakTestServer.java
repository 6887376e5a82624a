package de.alrovia.scim.sdk.keycloak;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodExitRequest;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * the real Keycloak of the dist zip with the plugin jar, started once per test run on 127.0.0.1 with its H2 dev-file
 * database under target/. The licence flag is set by this test's own debugger call as soon as the plugin's licence
 * check returns, so that the SCIM functions can be tested behind the refusing licence stand-in.
 */
public final class KeycloakTestServer
{

  public static final String ADMIN_USER = "admin";

  public static final String ADMIN_PASSWORD = "admin-password";

  /**
   * the plugin settings of the whole test run
   */
  private static final Map<String, String> PLUGIN_SETTINGS = Map.of("update-retry-attempts", "5",
                                                                    "accept-admin-cli-login", "true",
                                                                    "repair-database", "true",
                                                                    "import-scim-config", "true",
                                                                    "legacy-migration-enabled", "true");

  public static final String DB_USER = "sa";

  public static final String DB_PASSWORD = "password";

  private static KeycloakTestServer instance;

  public static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  private final Path home;

  private final Path logFile;

  private Process process;

  private int httpPort;

  private KeycloakTestServer()
  {
    this.home = Path.of(System.getProperty("keycloak.home", "target/it/keycloak-26.4.7"));
    this.logFile = home.resolve("keycloak-test.log");
  }


  /**
   * @return the running server, started on the first call
   */
  public static synchronized KeycloakTestServer get()
  {
    if (instance == null)
    {
      KeycloakTestServer server = new KeycloakTestServer();
      try
      {
        server.start();
      }
      catch (Exception ex)
      {
        server.stop();
        throw new IllegalStateException("Keycloak did not start, see " + server.logFile, ex);
      }
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      instance = server;
    }
    return instance;
  }

  private void start() throws Exception
  {
    Path pluginJar = Path.of(System.getProperty("plugin.jar"));
    Files.copy(pluginJar, home.resolve("providers").resolve("scim-for-keycloak.jar"),
               StandardCopyOption.REPLACE_EXISTING);
    FileUtils.deleteDirectory(home.resolve("data").toFile());
    Files.deleteIfExists(logFile);
    Files.createDirectories(home.resolve("data/import/scim"));
    Path importData = Path.of("src/test/resources/import/scim");
    if (Files.isDirectory(importData))
    {
      FileUtils.copyDirectory(importData.toFile(), home.resolve("data/import/scim").toFile());
    }
    List<String> buildArguments = new ArrayList<>(List.of("build", "--db=dev-file"));
    // keycloak takes the plugin's "...-enabled" settings for build time options
    PLUGIN_SETTINGS.forEach((key, value) -> buildArguments.add("--spi-realm-restapi-extension-scim-" + key + "=" + value));
    run(buildArguments, false).waitFor();

    httpPort = freePort();
    int debugPort = freePort();
    List<String> arguments = new ArrayList<>(List.of("start",
                                                     "--optimized",
                                                     "--http-enabled=true",
                                                     "--hostname-strict=false",
                                                     "--http-host=127.0.0.1",
                                                     "--http-port=" + httpPort,
                                                     "--db-username=" + DB_USER,
                                                     "--db-password=" + DB_PASSWORD,
                                                     "--debug",
                                                     "127.0.0.1:" + debugPort));
    PLUGIN_SETTINGS.forEach((key, value) -> arguments.add("--spi-realm-restapi-extension-scim-" + key + "=" + value));
    process = run(arguments, true);
    setLicenseFlagOnceChecked(debugPort);
    waitUntilReady();
  }

  private Process run(List<String> arguments, boolean debug) throws IOException
  {
    List<String> command = new ArrayList<>();
    command.add(home.resolve("bin/kc.sh").toString());
    command.addAll(arguments);
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                                                        .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));
    builder.environment().put("KC_BOOTSTRAP_ADMIN_USERNAME", ADMIN_USER);
    builder.environment().put("KC_BOOTSTRAP_ADMIN_PASSWORD", ADMIN_PASSWORD);
    if (debug)
    {
      builder.environment().put("DEBUG_SUSPEND", "y");
    }
    return builder.start();
  }

  /**
   * attaches to the suspended Keycloak, lets it run until the plugin's licence check returns, then sets the licence
   * flag and detaches
   */
  private void setLicenseFlagOnceChecked(int debugPort) throws Exception
  {
    String configurationClass = "de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration";
    VirtualMachine vm = attach(debugPort);
    ClassPrepareRequest classPrepareRequest = vm.eventRequestManager().createClassPrepareRequest();
    classPrepareRequest.addClassFilter(configurationClass);
    classPrepareRequest.setSuspendPolicy(EventRequest.SUSPEND_ALL);
    classPrepareRequest.enable();
    vm.resume();
    long deadline = System.currentTimeMillis() + 180_000;
    while (System.currentTimeMillis() < deadline)
    {
      EventSet eventSet = vm.eventQueue().remove(1000);
      if (eventSet == null)
      {
        continue;
      }
      for ( Event event : eventSet )
      {
        if (event instanceof ClassPrepareEvent classPrepareEvent)
        {
          MethodExitRequest exitRequest = vm.eventRequestManager().createMethodExitRequest();
          exitRequest.addClassFilter(classPrepareEvent.referenceType());
          exitRequest.setSuspendPolicy(EventRequest.SUSPEND_ALL);
          exitRequest.enable();
        }
        else if (event instanceof MethodExitEvent exitEvent
                 && exitEvent.method().name().equals("validateLicenseKey"))
        {
          ClassType type = (ClassType)exitEvent.method().declaringType();
          type.setValue(type.fieldByName("isLicenseKeyValid"), vm.mirrorOf(true));
          vm.eventRequestManager().deleteEventRequests(vm.eventRequestManager().methodExitRequests());
          eventSet.resume();
          vm.dispose();
          return;
        }
      }
      eventSet.resume();
    }
    vm.dispose();
    throw new IllegalStateException("the licence check of the plugin was not reached");
  }

  private static VirtualMachine attach(int debugPort) throws Exception
  {
    AttachingConnector connector = Bootstrap.virtualMachineManager()
                                            .attachingConnectors()
                                            .stream()
                                            .filter(c -> c.name().equals("com.sun.jdi.SocketAttach"))
                                            .findFirst()
                                            .orElseThrow();
    Map<String, Connector.Argument> connectorArguments = connector.defaultArguments();
    connectorArguments.get("hostname").setValue("127.0.0.1");
    connectorArguments.get("port").setValue(String.valueOf(debugPort));
    long deadline = System.currentTimeMillis() + 60_000;
    while (true)
    {
      try
      {
        return connector.attach(connectorArguments);
      }
      catch (IOException ex)
      {
        if (System.currentTimeMillis() > deadline)
        {
          throw ex;
        }
        Thread.sleep(250);
      }
    }
  }

  private void waitUntilReady() throws Exception
  {
    long deadline = System.currentTimeMillis() + 180_000;
    while (System.currentTimeMillis() < deadline)
    {
      if (!process.isAlive())
      {
        throw new IllegalStateException("Keycloak stopped");
      }
      try
      {
        if (get("/realms/master", null).statusCode() == 200)
        {
          return;
        }
      }
      catch (IOException ex)
      {
        // not listening yet
      }
      Thread.sleep(500);
    }
    throw new IllegalStateException("Keycloak did not answer in time");
  }

  private static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  public void stop()
  {
    if (process != null)
    {
      process.descendants().forEach(ProcessHandle::destroy);
      process.destroy();
      try
      {
        process.waitFor();
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * @return all that Keycloak has logged so far
   */
  public String log() throws IOException
  {
    return Files.readString(logFile);
  }

  public Path home()
  {
    return home;
  }

  public String baseUrl()
  {
    return "http://127.0.0.1:" + httpPort;
  }

  public HttpResponse<String> get(String path, String token) throws IOException, InterruptedException
  {
    return send(request(path, token).GET().build());
  }

  public HttpResponse<String> send(String method, String path, String token, String json)
    throws IOException, InterruptedException
  {
    HttpRequest.BodyPublisher body = json == null ? HttpRequest.BodyPublishers.noBody()
      : HttpRequest.BodyPublishers.ofString(json);
    return send(request(path, token).header("Content-Type", "application/scim+json").method(method, body).build());
  }

  public HttpRequest.Builder request(String path, String token)
  {
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(Duration.ofSeconds(60));
    if (token != null)
    {
      builder.header("Authorization", "Bearer " + token);
    }
    return builder;
  }

  public HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException
  {
    return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
  }

  /**
   * @return an access token of the token endpoint of the given realm
   */
  public String token(String realm, Map<String, String> form) throws IOException, InterruptedException
  {
    String body = form.entrySet()
                      .stream()
                      .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                      .collect(Collectors.joining("&"));
    HttpResponse<String> response = send(request("/realms/" + realm + "/protocol/openid-connect/token", null)
                                                                                                          .header("Content-Type",
                                                                                                                  "application/x-www-form-urlencoded")
                                                                                                          .POST(HttpRequest.BodyPublishers.ofString(body))
                                                                                                          .build());
    JsonNode json = MAPPER.readTree(response.body());
    if (!json.has("access_token"))
    {
      throw new IllegalStateException("no token: " + response.body());
    }
    return json.get("access_token").asText();
  }

  /**
   * @return an admin-cli token of the bootstrap admin of the master realm
   */
  public String adminToken() throws IOException, InterruptedException
  {
    return token("master",
                 Map.of("grant_type", "password", "client_id", "admin-cli", "username", ADMIN_USER, "password",
                        ADMIN_PASSWORD));
  }

  /**
   * calls keycloak's admin REST API under "/admin/realms" as the bootstrap admin
   */
  public HttpResponse<String> adminApi(String method, String path, String json) throws IOException, InterruptedException
  {
    HttpRequest.BodyPublisher body = json == null ? HttpRequest.BodyPublishers.noBody()
      : HttpRequest.BodyPublishers.ofString(json);
    return send(request("/admin/realms" + path, adminToken()).header("Content-Type", "application/json")
                                                             .method(method, body)
                                                             .build());
  }

  /**
   * creates a realm with the given name unless it exists
   */
  public void createRealm(String realm) throws IOException, InterruptedException
  {
    if (adminApi("GET", "/" + realm, null).statusCode() == 404)
    {
      adminApi("POST", "", "{\"realm\":\"" + realm + "\",\"enabled\":true}");
    }
  }

  /**
   * opens a copy of keycloak's database, whose file keycloak holds locked, after its last writes had time to land
   */
  public Connection openDatabaseCopy() throws IOException, SQLException, InterruptedException
  {
    Thread.sleep(1500);
    Path copy = Files.createTempDirectory("scim-db");
    Files.copy(home.resolve("data/h2/keycloakdb.mv.db"), copy.resolve("keycloakdb.mv.db"));
    return DriverManager.getConnection("jdbc:h2:file:" + copy.resolve("keycloakdb").toAbsolutePath(),
                                       DB_USER,
                                       DB_PASSWORD);
  }

  /**
   * @return the files below the data directory of Keycloak
   */
  public File dataDir()
  {
    return home.resolve("data").toFile();
  }
}
