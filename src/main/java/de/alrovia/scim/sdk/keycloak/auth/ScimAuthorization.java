package de.alrovia.scim.sdk.keycloak.auth;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteAuthTokenConfigEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimServiceProviderEntity;
import de.alrovia.scim.sdk.keycloak.helper.KeycloakSessionHelper;
import de.alrovia.scim.sdk.server.auth.Authorization;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.common.util.PemUtils;
import org.keycloak.jose.jwk.JSONWebKeySet;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKParser;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.utils.RoleUtils;
import org.keycloak.protocol.oidc.utils.JWKSHttpUtils;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.resources.admin.AdminAuth;
import org.keycloak.util.JsonSerialization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tells the SCIM endpoint who sends a request to the SCIM server of a realm. A request is authenticated by an access
 * token of the realm or, if the SCIM service provider of the realm has a configuration for a remote issuer, by an
 * access token of that issuer. The client roles of the authorization are the names of the realm roles of the user of
 * the token; the roles of the resource types are checked against them
 */
public class ScimAuthorization implements Authorization, KeycloakSessionHelper
{

  private static final Logger log = LoggerFactory.getLogger(ScimAuthorization.class);

  private final KeycloakSession keycloakSession;

  private final Authentication authentication;

  /**
   * gets the authentication details of a request that was authenticated by an access token of the realm
   */
  private Consumer<AdminAuth> adminAuthConsumer = adminAuth -> {};

  /**
   * the SCIM configuration of the realm, read on first use
   */
  private Optional<ScimServiceProviderEntity> scimServiceProviderEntity;

  /**
   * the client the access token was issued for
   */
  private String clientId;

  /**
   * the client of the realm the access token was issued for, if the realm knows it
   */
  private ClientModel authenticatedClient;

  /**
   * the names of the realm roles of the user of the access token
   */
  private Set<String> clientRoles = Collections.emptySet();

  public ScimAuthorization(KeycloakSession keycloakSession, Authentication authentication)
  {
    this.keycloakSession = keycloakSession;
    this.authentication = authentication;
  }

  /**
   * @return the SCIM configuration of the current realm or null if the realm has none
   */
  public ScimServiceProviderEntity getScimServiceProviderEntity()
  {
    // null means not yet looked up, while an empty Optional means looked up and none found. So a
    // realm without configuration is queried once per instance. The realm is taken at the first
    // call; later context changes are not seen.
    if (scimServiceProviderEntity == null)
    {
      String jpql = "select S from ScimServiceProviderEntity S where S.realmId = :realmId";
      // Only the first match is used if several entries share the realm id.
      scimServiceProviderEntity = getEntityManager(keycloakSession).createQuery(jpql, ScimServiceProviderEntity.class)
                                                                   .setParameter("realmId",
                                                                                 keycloakSession.getContext()
                                                                                                .getRealm()
                                                                                                .getId())
                                                                   .getResultStream()
                                                                   .findFirst();
    }
    return scimServiceProviderEntity.orElse(null);
  }

  /**
   * @param adminAuthConsumer gets the authentication details once a request was authenticated by an access token of
   *          the realm
   */
  public void setAdminAuthConsumer(Consumer<AdminAuth> adminAuthConsumer)
  {
    // The consumer is called only for tokens of the realm, never for remote tokens, so remote
    // requests create no AdminAuth.
    this.adminAuthConsumer = adminAuthConsumer;
  }

  /**
   * @return the client of the realm the access token of the authenticated request was issued for
   */
  public Optional<ClientModel> getAuthenticatedClient()
  {
    return Optional.ofNullable(authenticatedClient);
  }

  @Override
  public String getClientId()
  {
    return clientId;
  }

  @Override
  public Set<String> getClientRoles()
  {
    return clientRoles;
  }

  /**
   * authenticates the request by its bearer token
   *
   * @return true if the token is valid and its client may access the SCIM endpoint
   */
  @Override
  public boolean authenticate(Map<String, String> httpHeaders, Map<String, String> queryParams)
  {
    String authorizationHeader = httpHeaders.get("Authorization");
    // The prefix is compared ignoring case, so "bearer abc" is accepted. Whitespace around the
    // token is trimmed.
    if (authorizationHeader == null || !StringUtils.startsWithIgnoreCase(authorizationHeader, "Bearer "))
    {
      log.debug("The request has no bearer token");
      return false;
    }
    String tokenString = authorizationHeader.substring("Bearer ".length()).trim();
    AuthenticationManager.AuthResult authResult = authentication.authenticate(keycloakSession, tokenString);
    // A valid realm token whose client is not authorized returns false without trying the remote
    // issuer. Only a token the realm rejects falls through to the remote check.
    if (authResult != null)
    {
      return authenticateRealmToken(authResult);
    }
    return authenticateRemoteToken(tokenString);
  }

  private boolean authenticateRealmToken(AuthenticationManager.AuthResult authResult)
  {
    ClientModel client = authResult.getClient();
    if (!isAuthorizedClient(client))
    {
      return false;
    }
    // The fields are set only after the client check, so a rejected request leaves them at their
    // previous values.
    this.clientId = client.getClientId();
    this.authenticatedClient = client;
    // Effective realm roles, including those reached through groups and composite roles, are kept.
    // Client roles are dropped because only realm role names are compared with the roles of the
    // resource types.
    this.clientRoles = RoleUtils.getDeepUserRoleMappings(authResult.getUser())
                                .stream()
                                .filter(role -> !role.isClientRole())
                                .map(RoleModel::getName)
                                .collect(Collectors.toSet());
    RealmModel realm = keycloakSession.getContext().getRealm();
    // Built with the context realm, so admin events are recorded in the realm of the request.
    adminAuthConsumer.accept(new AdminAuth(realm, authResult.getToken(), authResult.getUser(), client));
    return true;
  }

  /**
   * verifies the token with the configuration of the remote issuer of the SCIM service provider
   */
  private boolean authenticateRemoteToken(String tokenString)
  {
    // the remote token configuration of a service provider is stored with the id of the service provider
    ScimRemoteAuthTokenConfigEntity tokenConfig = Optional.ofNullable(getScimServiceProviderEntity())
                                                          .map(serviceProvider -> getEntityManager(keycloakSession).find(ScimRemoteAuthTokenConfigEntity.class,
                                                                                                                         serviceProvider.getId()))
                                                          .filter(config -> StringUtils.isNotBlank(config.getIssuer()))
                                                          .orElse(null);
    // No service provider, no remote configuration, or a blank issuer means no remote check, and
    // the request is rejected.
    if (tokenConfig == null)
    {
      log.debug("The access token is not valid");
      return false;
    }
    AccessToken accessToken;
    try
    {
      // The issuer must equal the configured one. The type check is off, so tokens whose "typ" is
      // not "Bearer" can pass.
      TokenVerifier<AccessToken> verifier = TokenVerifier.create(tokenString, AccessToken.class)
                                                         .withDefaultChecks()
                                                         .checkTokenType(false)
                                                         .realmUrl(tokenConfig.getIssuer());
      // The audience is checked only if one is configured.
      if (StringUtils.isNotBlank(tokenConfig.getAudience()))
      {
        verifier.audience(tokenConfig.getAudience());
      }
      // The key id comes from the token header before verification and only selects the key.
      // verify() then checks the signature and the claims. Any exception here, including a missing
      // key, yields false.
      verifier.publicKey(getRemotePublicKey(tokenConfig, verifier.getHeader().getKeyId()));
      accessToken = verifier.verify().getToken();
    }
    catch (Exception ex)
    {
      log.debug("The access token of the remote issuer '{}' is not valid: {}", tokenConfig.getIssuer(), ex.getMessage());
      return false;
    }
    // The client is looked up in the current realm by the issued-for value. An unknown client
    // gives null, which passes only if the service provider authorizes no particular clients, so
    // authenticatedClient may stay null.
    ClientModel client = keycloakSession.getContext().getRealm().getClientByClientId(accessToken.getIssuedFor());
    if (!isAuthorizedClient(client))
    {
      return false;
    }
    this.clientId = accessToken.getIssuedFor();
    this.authenticatedClient = client;
    // Roles come from the remote token's realm_access claim, not from a keycloak user. A missing
    // claim means no roles.
    this.clientRoles = Optional.ofNullable(accessToken.getRealmAccess())
                               .map(AccessToken.Access::getRoles)
                               .orElse(Collections.emptySet());
    return true;
  }

  /**
   * @return the key that signs the tokens of the remote issuer: the configured public key or certificate, or the key
   *         of the configured JSON web key (set) or of the set behind the configured url that has the given key id
   */
  private PublicKey getRemotePublicKey(ScimRemoteAuthTokenConfigEntity tokenConfig, String keyId) throws Exception
  {
    // The first non-blank source wins, in this order: public key, certificate, JWK value, JWK url.
    if (StringUtils.isNotBlank(tokenConfig.getPublicKey()))
    {
      return PemUtils.decodePublicKey(tokenConfig.getPublicKey());
    }
    if (StringUtils.isNotBlank(tokenConfig.getCertificate()))
    {
      return PemUtils.decodeCertificate(tokenConfig.getCertificate()).getPublicKey();
    }
    List<JWK> keys;
    if (StringUtils.isNotBlank(tokenConfig.getJwk()))
    {
      // A JSON value with a "keys" member is read as a key set, otherwise as a single key. The
      // text is parsed twice.
      boolean isKeySet = JsonSerialization.readValue(tokenConfig.getJwk(), Map.class).containsKey("keys");
      keys = isKeySet ? Arrays.asList(JsonSerialization.readValue(tokenConfig.getJwk(), JSONWebKeySet.class).getKeys())
        : List.of(JsonSerialization.readValue(tokenConfig.getJwk(), JWK.class));
    }
    else
    {
      // The key set is fetched from the url on every call of this method.
      keys = Arrays.asList(JWKSHttpUtils.sendJwksRequest(keycloakSession, tokenConfig.getJwkUrl()).getKeys());
    }
    // A token without a key id takes the first key. No match throws, which the caller turns into
    // false.
    JWK key = keys.stream()
                  .filter(jwk -> keyId == null || keyId.equals(jwk.getKeyId()))
                  .findFirst()
                  .orElseThrow(() -> new IllegalStateException("No key with id " + keyId));
    return JWKParser.create(key).toPublicKey();
  }

  /**
   * @return true if the SCIM service provider authorizes no particular clients or the given client is one of them
   */
  private boolean isAuthorizedClient(ClientModel client)
  {
    List<ClientEntity> authorizedClients = Optional.ofNullable(getScimServiceProviderEntity())
                                                   .map(ScimServiceProviderEntity::getAuthorizedClients)
                                                   .orElse(Collections.emptyList());
    // An empty list authorizes every client, even a null one. && binds tighter than ||, so the
    // null check guards only the list lookup.
    boolean isAuthorized = authorizedClients.isEmpty()
                           || client != null
                              && authorizedClients.stream().anyMatch(entity -> entity.getId().equals(client.getId()));
    if (!isAuthorized)
    {
      log.debug("Client '{}' is not authorized to access the SCIM endpoint",
                Optional.ofNullable(client).map(ClientModel::getClientId).orElse(null));
    }
    return isAuthorized;
  }
}
