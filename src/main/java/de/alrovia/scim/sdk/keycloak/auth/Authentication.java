package de.alrovia.scim.sdk.keycloak.auth;

import de.alrovia.scim.sdk.keycloak.administration.hostname.AdminHostCheckType;
import de.alrovia.scim.sdk.keycloak.administration.hostname.AdminHostRecord;
import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;
import de.alrovia.scim.sdk.keycloak.provider.initializer.ScimRolesInitializerHandler;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAuthorizedException;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.Config;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.models.Constants;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.urls.UrlType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * verifies the bearer tokens of the requests with keycloak's own token verification
 */
public class Authentication
{

  private static final Logger log = LoggerFactory.getLogger(Authentication.class);

  /**
   * verifies an access token that was issued by the realm of the current request
   *
   * @param keycloakSession the session of the current request
   * @param tokenString the access token
   * @return the user, client and token of a valid access token or null if the token is not valid
   */
  public AuthenticationManager.AuthResult authenticate(KeycloakSession keycloakSession, String tokenString)
  {
    // Only the realm of the request context verifies the token. A token of any other realm fails
    // here and null is returned.
    return authenticate(keycloakSession, keycloakSession.getContext().getRealm(), tokenString);
  }

  /**
   * authenticates an administrator of the SCIM configuration by the bearer token of the current request. The token
   * may be issued by any realm, its user must hold the realm role 'scim-admin': in the master realm for all realms,
   * in another realm for that realm. Tokens of the client "admin-cli" are only accepted if the setting
   * "accept-admin-cli-login" is switched on, and the request must be made to the admin URL as the setting
   * "admin-url-check" demands
   *
   * @param keycloakSession the session of the current request
   * @return left: true if the user holds the role 'scim-admin' of the master realm, right: the ids of the realms
   *         the user may administer
   * @throws NotAuthorizedException if the request has no valid bearer token
   * @throws ForbiddenException if the request is not made to the admin URL or the user does not hold the role
   */
  public Pair<Boolean, Set<String>> authenticateScimAdmin(KeycloakSession keycloakSession)
  {
    KeycloakContext context = keycloakSession.getContext();
    // The URL check runs before the token is read, so a request to the wrong host gets 403 even
    // without a token.
    checkAdminUrl(context);
    // A missing or non-bearer Authorization header gives 401 with the challenge "Bearer".
    String tokenString = Optional.ofNullable(AppAuthManager.extractAuthorizationHeaderToken(context.getRequestHeaders()))
                                 .orElseThrow(() -> new NotAuthorizedException("Bearer"));
    // The issuer is read from the token before its signature is checked. It only chooses which
    // realm verifies the token; the authenticator below does the actual check.
    RealmModel tokenRealm = getIssuingRealm(keycloakSession, tokenString);
    RealmModel requestRealm = context.getRealm();
    AuthenticationManager.AuthResult authResult;
    try
    {
      // Verification runs with the token's realm as the context realm. The finally block restores
      // the request realm even if verification throws, so the rest of the request still sees its
      // own realm.
      context.setRealm(tokenRealm);
      authResult = authenticate(keycloakSession, tokenRealm, tokenString);
    }
    finally
    {
      context.setRealm(requestRealm);
    }
    if (authResult == null)
    {
      throw new NotAuthorizedException("Bearer");
    }
    // The issued-for value is the client the token was issued to. Its tokens are refused with 401
    // unless the setting allows them.
    boolean isAdminCli = Constants.ADMIN_CLI_CLIENT_ID.equals(authResult.getToken().getIssuedFor());
    if (isAdminCli && !ScimPluginConfiguration.isAcceptAdminCliForLogin())
    {
      log.info("Access denied: tokens of '{}' are not accepted", Constants.ADMIN_CLI_CLIENT_ID);
      throw new NotAuthorizedException("Bearer");
    }
    UserModel user = authResult.getUser();
    // A realm without the role gives null, which counts as not holding it. The token itself is
    // valid, so the answer is 403 rather than 401.
    RoleModel scimAdminRole = tokenRealm.getRole(ScimRolesInitializerHandler.SCIM_ADMIN_ROLE);
    if (scimAdminRole == null || !user.hasRole(scimAdminRole))
    {
      log.info("Access denied: user '{}' does not hold the role '{}'",
               user.getUsername(),
               ScimRolesInitializerHandler.SCIM_ADMIN_ROLE);
      throw new ForbiddenException();
    }
    // Only a token of the admin realm grants every realm. The realm ids are collected at call
    // time, so a realm created later is not in the set.
    boolean hasMasterScimAdminRole = Config.getAdminRealm().equals(tokenRealm.getName());
    Set<String> authorizedRealmIds = hasMasterScimAdminRole
      ? keycloakSession.realms().getRealmsStream().map(RealmModel::getId).collect(Collectors.toSet())
      : Set.of(tokenRealm.getId());
    return Pair.of(hasMasterScimAdminRole, authorizedRealmIds);
  }

  private AuthenticationManager.AuthResult authenticate(KeycloakSession keycloakSession,
                                                        RealmModel realm,
                                                        String tokenString)
  {
    KeycloakContext context = keycloakSession.getContext();
    return new AppAuthManager.BearerTokenAuthenticator(keycloakSession).setRealm(realm)
                                                                      .setUriInfo(context.getUri())
                                                                      .setConnection(context.getConnection())
                                                                      .setHeaders(context.getRequestHeaders())
                                                                      .setTokenString(tokenString)
                                                                      .authenticate();
  }

  /**
   * @return the realm named by the issuer of the token
   */
  private RealmModel getIssuingRealm(KeycloakSession keycloakSession, String tokenString)
  {
    try
    {
      AccessToken token = new JWSInput(tokenString).readJsonContent(AccessToken.class);
      String issuer = Optional.ofNullable(token.getIssuer()).orElseThrow(() -> new NotAuthorizedException("Bearer"));
      String realmName = issuer.substring(issuer.lastIndexOf('/') + 1);
      return Optional.ofNullable(keycloakSession.realms().getRealmByName(realmName))
                     .orElseThrow(() -> new NotAuthorizedException("Bearer"));
    }
    catch (JWSInputException ex)
    {
      // A token that cannot be parsed is treated like a missing one: 401.
      throw new NotAuthorizedException("Bearer");
    }
  }

  /**
   * checks the url of the request against keycloak's admin url as the setting "admin-url-check" demands
   */
  private void checkAdminUrl(KeycloakContext context)
  {
    URI adminBaseUri = context.getUri(UrlType.ADMIN).getBaseUri();
    AdminHostRecord adminHostRecord = new AdminHostRecord(adminBaseUri.toString(),
                                                          adminBaseUri.getScheme() + "://"
                                                                                   + adminBaseUri.getRawAuthority());
    String requestUrl = context.getHttpRequest().getUri().getRequestUri().toString();
    AdminHostCheckType adminHostCheckType = ScimPluginConfiguration.getAdminHostCheckType();
    if (!adminHostCheckType.isAccessAllowed(adminHostRecord, requestUrl))
    {
      log.info("Access denied: the request url '{}' does not start with '{}'",
               requestUrl,
               adminHostCheckType.getExpectedUrl(adminHostRecord));
      throw new ForbiddenException();
    }
  }
}
