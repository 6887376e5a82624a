/*
 * Checks a remote SCIM provider's authentication settings and truststore, and writes every problem
 * into the shared ValidationContext instead of throwing. The constructor groups the provider's
 * authentications by type into five lists, and a type that is absent becomes an empty list.
 * validateAuthenticationTypes then runs the list-size, API-key, Authorization-header and
 * mutual-TLS checks in that order. It stops after the first step that leaves errors in the
 * context. validateTruststore is a separate public entry point and does not depend on the
 * authentication checks.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider;

import de.alrovia.scim.sdk.client.keys.KeyStoreSupporter;
import de.alrovia.scim.sdk.client.keys.KeyStoreWrapper;
import de.alrovia.scim.sdk.keycloak.custom.constants.AuthenticationType;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider.Authentication;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationValidator
{

  private static final Logger log = LoggerFactory.getLogger(AuthenticationValidator.class);

  private final ValidationContext validationContext;

  /**
   * Null when the provider has no truststore, in which case validateTruststore returns without
   * checking anything.
   */
  private final ScimRemoteProvider.Truststore truststore;

  private final List<Authentication> basicAuth;

  private final List<Authentication> apiKeyAuth;

  private final List<Authentication> bearerAuth;

  private final List<Authentication> clientCredentialsAuth;

  private final List<Authentication> mutualTlsClientAuth;

  public AuthenticationValidator(ValidationContext validationContext, ScimRemoteProvider scimRemoteProvider)
  {
    this.validationContext = validationContext;
    this.truststore = scimRemoteProvider.getTruststore().orElse(null);

    // groupingBy only creates keys for types that occur, so get returns null for a missing type;
    // the lines below replace that null with an empty list.
    Map<AuthenticationType, List<Authentication>> authenticationMap = scimRemoteProvider.getAuthenticationList()
                                                                                        .stream()
                                                                                        .collect(Collectors.groupingBy(Authentication::getAuthenticationType));
    this.basicAuth = Optional.ofNullable(authenticationMap.get(AuthenticationType.BASIC)).orElseGet(Collections::emptyList);
    this.apiKeyAuth = Optional.ofNullable(authenticationMap.get(AuthenticationType.API_KEY)).orElseGet(Collections::emptyList);
    this.bearerAuth = Optional.ofNullable(authenticationMap.get(AuthenticationType.BEARER)).orElseGet(Collections::emptyList);
    this.clientCredentialsAuth = Optional.ofNullable(authenticationMap.get(AuthenticationType.CLIENT_CREDENTIALS_GRANT))
                                         .orElseGet(Collections::emptyList);
    this.mutualTlsClientAuth = Optional.ofNullable(authenticationMap.get(AuthenticationType.MUTUAL_TLS_CLIENT_AUTH))
                                       .orElseGet(Collections::emptyList);
  }

  /**
   * Runs the checks in order, so later checks can rely on earlier ones, such as each non-API-key
   * list holding at most one entry.
   */
  public void validateAuthenticationTypes()
  {
    boolean listSizesAreValid = validateListSizes();
    if (!listSizesAreValid)
    {
      return;
    }
    boolean apiKeyAuthenticationValid = validateApiKeyAuthentication();
    if (!apiKeyAuthenticationValid)
    {
      return;
    }
    boolean authorizationHeaderAuthsHaveNoConflict = validatAuthorizationHeaderAuthentications();
    if (!authorizationHeaderAuthsHaveNoConflict)
    {
      return;
    }
    validateMutualTlsClientAuth();
  }

  /**
   * the lists may only contain one element. Only API-KEY is able to hold several entries
   */
  private boolean validateListSizes()
  {
    // API-key entries are not counted here, so any number of them passes this step. All four
    // checks run, so several size errors can be reported at once.
    if (basicAuth.size() > 1)
    {
      validationContext.addError("Basic authentication may only be present once");
    }
    if (bearerAuth.size() > 1)
    {
      validationContext.addError("BearerToken authentication may only be present once");
    }
    if (clientCredentialsAuth.size() > 1)
    {
      validationContext.addError("ClientCredentialsGrant authentication may only be present once");
    }
    if (mutualTlsClientAuth.size() > 1)
    {
      validationContext.addError("Mutual TLS client authentication may only be present once");
    }
    // Reflects every error in the context, including any added before this validator ran, so
    // earlier errors also stop the chain in validateAuthenticationTypes.
    return !validationContext.hasErrors();
  }

  /**
   * validates that all api-key authentications have different header names and that it doesn't conflict with any
   * authorization header authentication
   */
  private boolean validateApiKeyAuthentication()
  {
    if (apiKeyAuth.isEmpty())
    {
      return true;
    }

    Map<String, String> apiKeyHeaders = new HashMap<>();

    for (Authentication apiKeyAuthentication : apiKeyAuth)
    {
      // An absent or blank header name stops the check at the first bad entry; for example,
      // entries [X-Key, blank] report only the missing header of the second.
      if (apiKeyAuthentication.getApiKeyHeaderName().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("API-KEY authentication must contain an HTTP header name");
        return false;
      }
      if (apiKeyAuthentication.getAuthenticationToken().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("API-KEY authentication must contain a value");
        return false;
      }
      // Both Optionals are known to be present here, because the checks above return for absent or
      // blank values.
      String apiAuthKeyHeader = apiKeyAuthentication.getApiKeyHeaderName().get();
      String apiKeyToken = apiKeyAuthentication.getAuthenticationToken().get();
      // Duplicate detection is an exact, case-sensitive map lookup, so 'X-Key' and 'x-key' both
      // pass, while the Authorization match below ignores case.
      if (apiKeyHeaders.containsKey(apiAuthKeyHeader))
      {
        validationContext.addError(String.format("Found duplicate HTTP-Header name for API-KEY authentication '%s'",
                                                 apiAuthKeyHeader));
        return false;
      }
      apiKeyHeaders.put(apiAuthKeyHeader, apiKeyToken);
      // For example, header 'authorization' with a Bearer entry configured adds the Bearer
      // conflict error; all three conflicts are checked before the return below.
      if (StringUtils.equalsIgnoreCase("Authorization", apiAuthKeyHeader))
      {
        if (!basicAuth.isEmpty())
        {
          validationContext.addError("Found conflicting header name in API-KEY authentication. "
                                     + "'Authorization' is already used for Basic authentication");
        }
        if (!clientCredentialsAuth.isEmpty())
        {
          validationContext.addError("Found conflicting header name in API-KEY authentication. "
                                     + "'Authorization' is already used for ClientCredentialsGrant authentication");
        }
        if (!bearerAuth.isEmpty())
        {
          validationContext.addError("Found conflicting header name in API-KEY authentication. "
                                     + "'Authorization' is already used for Bearer token authentication");
        }
      }
      if (validationContext.hasErrors())
      {
        return false;
      }
    }
    return !validationContext.hasErrors();
  }

  /**
   * validates that only one of the following authentication types uses the "Authorization"-header, otherwise they
   * could conflict with each other:
   * <ul>
   *   <li>basic</li>
   *   <li>clientCredentialsGrant</li>
   *   <li>bearer</li>
   * </ul>
   */
  private boolean validatAuthorizationHeaderAuthentications()
  {
    // validateListSizes has already passed, so each list holds at most one entry and get(0) is the
    // only one.
    Authentication basicAuthentication = basicAuth.isEmpty() ? null : basicAuth.get(0);
    if (basicAuthentication != null)
    {
      // Basic authentication keeps the username in clientId and the password in clientSecret.
      if (basicAuthentication.getClientId().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("Basic authentication is incomplete. Username is required.");
      }
      if (basicAuthentication.getClientSecret().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("Basic authentication is incomplete. Password is required.");
      }
    }

    Authentication clientCredentialsGrantAuthentication = clientCredentialsAuth.isEmpty() ? null : clientCredentialsAuth.get(0);
    if (clientCredentialsGrantAuthentication != null)
    {
      if (clientCredentialsGrantAuthentication.getClientId().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("ClientCredentialsGrant authentication is incomplete. ClientId is required.");
      }
      if (clientCredentialsGrantAuthentication.getClientSecret().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("ClientCredentialsGrant authentication is incomplete. ClientSecret is required.");
      }
      if (clientCredentialsGrantAuthentication.getTokenEndpoint().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("ClientCredentialsGrant authentication is incomplete. TokenEndpoint is required.");
      }
    }

    Authentication bearerTokenAuthentication = bearerAuth.isEmpty() ? null : bearerAuth.get(0);
    if (bearerTokenAuthentication != null)
    {
      if (bearerTokenAuthentication.getAuthenticationToken().map(StringUtils::isBlank).orElse(true))
      {
        validationContext.addError("BearerToken authentication is incomplete. Token is required.");
      }
    }

    // Collecting the non-null entries counts how many Authorization-header types are configured;
    // for example, Basic plus Bearer leaves two entries and reports [BASIC, BEARER].
    List<Authentication> authenticationList = new ArrayList<>();
    authenticationList.add(basicAuthentication);
    authenticationList.add(clientCredentialsGrantAuthentication);
    authenticationList.add(bearerTokenAuthentication);
    authenticationList.removeIf(Objects::isNull);

    // Completeness errors above and this conflict error are all collected before the result is
    // returned, so one call can report several of them.
    if (authenticationList.size() > 1)
    {
      validationContext.addError(String.format("Found authentication conflict. Several authentications want to use the "
                                               + "'Authorization'-HTTP-header: %s",
                                               authenticationList.stream()
                                                                 .map(auth -> auth.getAuthenticationType().name())
                                                                 .toList()));
    }
    return !validationContext.hasErrors();
  }

  /**
   * mutualTls authentication without an id, needs a keystore
   */
  private boolean validateMutualTlsClientAuth()
  {
    Authentication mutualTlsClientAuthentication = mutualTlsClientAuth.isEmpty() ? null : mutualTlsClientAuth.get(0);
    if (mutualTlsClientAuthentication == null)
    {
      return true;
    }
    if (mutualTlsClientAuthentication.getId().isPresent())
    {
      // when used by an existing authentication-type then the keystore does not have to be validated
      return true;
    }

    // All three fields are checked before returning, so every missing one is reported together.
    if (mutualTlsClientAuthentication.getKeystoreBytes().isEmpty())
    {
      validationContext.addError("Keystore must be present");
    }
    if (mutualTlsClientAuthentication.getKeystorePassword().isEmpty())
    {
      validationContext.addError("KeystorePassword must be present");
    }
    if (mutualTlsClientAuthentication.getKeystoreType().isEmpty())
    {
      validationContext.addError("KeystoreType must be present.");
    }
    if (validationContext.hasErrors())
    {
      return false;
    }

    // The stored type string is turned into the enum by its exact constant name.
    KeyStoreSupporter.KeyStoreType keyStoreType = mutualTlsClientAuthentication.getKeystoreType()
                                                                               .map(KeyStoreSupporter.KeyStoreType::valueOf)
                                                                               .orElse(null);
    String keystorePassword = mutualTlsClientAuthentication.getKeystorePassword().get();
    final KeyStoreWrapper keyStoreWrapper;
    try (InputStream inputStream = new ByteArrayInputStream(mutualTlsClientAuthentication.getKeystoreBytes().get()))
    {

      // JCEKS key stores are requested from the SunJCE provider; every other type is requested
      // from SUN.
      String provider = switch (keyStoreType)
      {
        case JCEKS -> "SunJCE";
        default -> "SUN";
      };

      KeyStore keyStore = KeyStore.getInstance(keyStoreType.name(), provider);
      keyStore.load(inputStream, keystorePassword.toCharArray());
      keyStoreWrapper = new KeyStoreWrapper(keyStore, mutualTlsClientAuthentication.getKeystorePassword().get());
    }
    catch (Exception ex)
    {
      // A wrong password, corrupt bytes or an unsupported type all end here and are reported as
      // one load error carrying the exception message.
      log.info(ex.getMessage(), ex);
      validationContext.addError(String.format("Failed to load KeyStore: %s", ex.getMessage()));
      return false;
    }

    List<String> aliases = keyStoreWrapper.getAliasesAsList();
    if (aliases.isEmpty())
    {
      validationContext.addError("Empty KeyStore cannot be used for mutual TLS client authentication");
      return false;
    }

    // Every alias must yield a private key with the keystore password; the first alias that fails
    // stops the check and reports the exception's message.
    for (var alias : aliases)
    {
      try
      {
        keyStoreWrapper.getPrivateKey(alias, keyStoreWrapper.getKeystorePassword());
      }
      catch (Exception ex)
      {
        validationContext.addError(ex.getMessage());
        return false;
      }
    }
    return true;
  }


  /**
   * Validates an uploaded truststore and reports errors tied to fields under the keys
   * 'truststore.truststoreBytes' and 'truststore.truststorePassword'.
   */
  @SneakyThrows
  public void validateTruststore()
  {
    if (truststore == null || truststore.isEmpty())
    {
      return;
    }

    if (truststore.size() == 1 && !truststore.getTruststoreEntries().isEmpty())
    {
      // the truststore entry is already part of the key-store. therefore we don't have to check it
      return;
    }

    if (truststore.getTruststoreBytes().isEmpty())
    {
      validationContext.addError(String.format("%s.%s", "truststore", "truststoreBytes"), "No file was uploaded");
    }
    if (truststore.getTruststorePassword().isEmpty())
    {
      validationContext.addError(String.format("%s.%s", "truststore", "truststorePassword"),
                                 "Missing truststore password");
    }
    // Also true for errors added by earlier checks on the same context, and in that case the
    // truststore is not loaded.
    if (validationContext.hasErrors())
    {
      return;
    }

    KeyStoreSupporter.KeyStoreType keyStoreType = truststore.getTruststoreType()
                                                                             .map(KeyStoreSupporter.KeyStoreType::valueOf)
                                                                             .orElse(null);
    String keystorePassword = truststore.getTruststorePassword().get();
    final KeyStoreWrapper keyStoreWrapper;
    try (InputStream inputStream = new ByteArrayInputStream(truststore.getTruststoreBytes().get()))
    {

      String provider = switch (keyStoreType)
      {
        case JCEKS -> "SunJCE";
        default -> "SUN";
      };

      KeyStore keyStore = KeyStore.getInstance(keyStoreType.name(), provider);
      keyStore.load(inputStream, keystorePassword.toCharArray());
      keyStoreWrapper = new KeyStoreWrapper(keyStore, truststore.getTruststorePassword().get());
    }
    catch (Exception ex)
    {
      log.info(ex.getMessage(), ex);
      validationContext.addError(String.format("Failed to load KeyStore: %s", ex.getMessage()));
      return;
    }

    List<String> aliases = keyStoreWrapper.getAliasesAsList();
    if (aliases.isEmpty())
    {
      validationContext.addError("Truststore does not contain any entries");
      return;
    }

    // Unlike the key store check, this loop continues past a failure and reports each key-entry
    // alias, so a store with two key entries yields two errors.
    for (var alias : aliases)
    {
      boolean isKeyEntry = keyStoreWrapper.getKeyStore().isKeyEntry(alias);
      if (isKeyEntry)
      {
        validationContext.addError(String.format("%s.%s", "truststore", "truststoreBytes"),
                                   String.format("Entry under alias '%s' is a key entry. A truststore should only "
                                                 + "contain certificates", alias));
      }
    }
  }

}
