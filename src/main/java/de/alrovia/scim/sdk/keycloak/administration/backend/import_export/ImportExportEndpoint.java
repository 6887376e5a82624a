package de.alrovia.scim.sdk.keycloak.administration.backend.import_export;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.keycloak.scim.resourceendpoint.ResourceEndpointProvider;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;

/**
 * this endpoint can handle export requests and import requests
 */
@RequiredArgsConstructor
public class ImportExportEndpoint
{

  /**
   * the keycloak session
   */
  private final KeycloakSession keycloakSession;

  /**
   * the keycloak auth details that represent the authenticated user
   */
  private final Pair<Boolean, Set<String>> authenticationDetails;


  @GET
  @Path("/export")
  @Produces(MediaType.APPLICATION_JSON)
  public Response handleExport()
  {
    // Paging and password export are controlled by the startIndex, count and exportPasswords query
    // parameters.
    final ExportHandler exportHandler = new ExportHandler(keycloakSession, authenticationDetails);
    final JsonNode export = exportHandler.getScimConfigExport();
    return Response.status(200).entity(export).build();
  }

  @SneakyThrows
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Path("/import")
  @Produces(MediaType.APPLICATION_JSON)
  public Response handleImport(@FormParam("file") InputStream file)
  {
    final ImportHandler importHandler = new ImportHandler(keycloakSession, authenticationDetails, false);
    // The bytes are decoded with the platform default charset, so non-ASCII content depends on the
    // JVM settings.
    final String jsonImport = new String(file.readAllBytes());

    final JsonNode importResponse = importHandler.importConfiguration(jsonImport);
    // The import changes the stored configuration, so the endpoint provider is told to reload it.
    // Skipping this leaves the old configuration active.
    ResourceEndpointProvider.getResourceEndpointProvider().configChange(keycloakSession);
    return Response.status(200).entity(importResponse).build();
  }
}
