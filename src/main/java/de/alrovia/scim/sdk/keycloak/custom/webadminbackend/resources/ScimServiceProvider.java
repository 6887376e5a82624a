/*
 * Holds the settings of one SCIM service provider bound to a realm, as a SCIM resource whose whole
 * state lives in the JSON tree inherited from ResourceNode rather than in Java fields. Each setter
 * writes a named attribute and each getter reads it back, so what is stored is exactly what gets
 * serialized. Flag getters read a missing attribute as false. Nested config getters hand out a
 * fresh default object when the attribute is missing, and their setters never store null. The
 * realm-infos setter keeps the schemas list in step with that extension's content.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import de.alrovia.scim.sdk.common.resources.complex.BulkConfig;
import de.alrovia.scim.sdk.common.resources.complex.ChangePasswordConfig;
import de.alrovia.scim.sdk.common.resources.complex.ETagConfig;
import de.alrovia.scim.sdk.common.resources.complex.FilterConfig;
import de.alrovia.scim.sdk.common.resources.complex.Meta;
import de.alrovia.scim.sdk.common.resources.complex.SortConfig;
import de.alrovia.scim.sdk.keycloak.custom.resources.KeycloakPatchConfig;
import lombok.Builder;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class ScimServiceProvider extends ResourceNode
{

  /**
   * Starts the schemas list with only the core schema URN, so even an empty instance declares its
   * resource type.
   */
  public ScimServiceProvider()
  {
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
  }

  /**
   * The builder funnels every value through the public setters, so defaults and schema handling
   * match later updates. The meta passed in is attached last, so it is not present while the
   * config setters run, and its lastModified is not touched by those setters during construction.
   */
  @Builder
  public ScimServiceProvider(String id,
                             Realm realm,
                             boolean active,
                             boolean userStorageProviderInUse,
                             boolean caseInsensitiveValidation,
                             String tableListStrategy,
                             boolean useDefaultValuesOnRequest,
                             boolean useDefaultValuesOnResponse,
                             boolean useOrganizations,
                             boolean ignoreRequiredAttributeOnResponse,
                             boolean ignoreRequiredExtensionOnResponse,
                             boolean limitClientAccess,
                             KeycloakPatchConfig patchConfig,
                             ETagConfig eTagConfig,
                             BulkConfig bulkConfig,
                             FilterConfig filterConfig,
                             ChangePasswordConfig changePasswordConfig,
                             SortConfig sortConfig,
                             List<AuthorizedClient> authorizedClients,
                             RealmInfos realmInfos,
                             RemoteAuthTokenConfig remoteAuthToken,
                             Meta meta)
  {
    this();

    // Schemas are reset to only the core URN before setRealmInfos runs. That call may then add the
    // extension URN, so the final list reflects the realmInfos passed in.
    setSchemas(Arrays.asList(FieldNames.SCHEMA));
    setId(id);
    setRealm(realm);
    // Primitive flags are boxed when stored. A builder that leaves a flag unset passes false,
    // which the is* getters cannot tell apart from a missing attribute.
    setActive(active);
    setUserStorageProviderInUse(userStorageProviderInUse);
    setCaseInsensitiveValidation(caseInsensitiveValidation);
    setTableListStrategy(tableListStrategy);
    setUseDefaultValuesOnRequest(useDefaultValuesOnRequest);
    setUseDefaultValuesOnResponse(useDefaultValuesOnResponse);
    setUseOrganizations(useOrganizations);
    setIgnoreRequiredAttributeOnResponse(ignoreRequiredAttributeOnResponse);
    setIgnoreRequiredExtensionOnResponse(ignoreRequiredExtensionOnResponse);
    setLimitClientAccess(limitClientAccess);
    setPatchConfig(patchConfig);
    setChangePasswordConfig(changePasswordConfig);
    setSortConfig(sortConfig);
    setETagConfig(eTagConfig);
    setFilterConfig(filterConfig);
    setBulkConfig(bulkConfig);
    setAuthorizedClients(authorizedClients);
    setRealmInfos(realmInfos);
    // The parameter is named remoteAuthToken, but it lands under the remoteAuthTokenConfig
    // attribute.
    setRemoteAuthTokenConfig(remoteAuthToken);
    setMeta(meta);
  }

  /**
   * Empty when no realm object has been stored.
   */
  public Optional<Realm> getRealm()
  {
    return getObjectAttribute(FieldNames.REALM, Realm.class);
  }

  public void setRealm(Realm realm)
  {
    this.setAttribute(FieldNames.REALM, realm);
  }

  public boolean isActive()
  {
    // A missing attribute reads as false, so a fresh instance from the no-argument constructor
    // reports every flag as off.
    return getBooleanAttribute(FieldNames.ACTIVE).orElse(false);
  }

  public void setActive(boolean active)
  {
    setAttribute(FieldNames.ACTIVE, active);
  }

  public boolean isUserStorageProviderInUse()
  {
    return getBooleanAttribute(FieldNames.USER_STORAGE_PROVIDER_IN_USE).orElse(false);
  }

  /**
   * Takes a boxed Boolean, unlike setActive. The getter still answers false whenever no boolean
   * value can be read.
   */
  public void setUserStorageProviderInUse(Boolean userStorageProviderInUse)
  {
    setAttribute(FieldNames.USER_STORAGE_PROVIDER_IN_USE, userStorageProviderInUse);
  }

  public boolean isCaseInsensitiveValidation()
  {
    return getBooleanAttribute(FieldNames.CASE_INSENSITIVE_VALIDATION).orElse(false);
  }

  public void setCaseInsensitiveValidation(boolean active)
  {
    setAttribute(FieldNames.CASE_INSENSITIVE_VALIDATION, active);
  }

  /**
   * Stored as a free-form string with no check against allowed values here.
   */
  public Optional<String> getTableListStrategy()
  {
    return getStringAttribute(FieldNames.TABLELISTSTRATEGY);
  }

  public void setTableListStrategy(String tableListStrategy)
  {
    setAttribute(FieldNames.TABLELISTSTRATEGY, tableListStrategy);
  }

  public boolean isUseDefaultValuesOnRequest()
  {
    return getBooleanAttribute(FieldNames.USEDEFAULTVALUESONREQUEST).orElse(false);
  }

  public void setUseDefaultValuesOnRequest(Boolean useDefaultValuesOnRequest)
  {
    setAttribute(FieldNames.USEDEFAULTVALUESONREQUEST, useDefaultValuesOnRequest);
  }

  public boolean isUseDefaultValuesOnResponse()
  {
    return getBooleanAttribute(FieldNames.USEDEFAULTVALUESONRESPONSE).orElse(false);
  }

  public void setUseDefaultValuesOnResponse(Boolean useDefaultValuesOnResponse)
  {
    setAttribute(FieldNames.USEDEFAULTVALUESONRESPONSE, useDefaultValuesOnResponse);
  }

  public boolean isUseOrganizations()
  {
    return getBooleanAttribute(FieldNames.USEORGANIZATIONS).orElse(false);
  }

  public void setUseOrganizations(Boolean useOrganizations)
  {
    setAttribute(FieldNames.USEORGANIZATIONS, useOrganizations);
  }

  public boolean isIgnoreRequiredAttributeOnResponse()
  {
    return getBooleanAttribute(FieldNames.IGNOREREQUIREDATTRIBUTEONRESPONSE).orElse(false);
  }

  public void setIgnoreRequiredAttributeOnResponse(Boolean ignoreRequiredAttributeOnResponse)
  {
    setAttribute(FieldNames.IGNOREREQUIREDATTRIBUTEONRESPONSE, ignoreRequiredAttributeOnResponse);
  }

  public boolean isIgnoreRequiredExtensionOnResponse()
  {
    return getBooleanAttribute(FieldNames.IGNOREREQUIREDEXTENSIONONRESPONSE).orElse(false);
  }

  public void setIgnoreRequiredExtensionOnResponse(Boolean ignoreRequiredExtensionOnResponse)
  {
    setAttribute(FieldNames.IGNOREREQUIREDEXTENSIONONRESPONSE, ignoreRequiredExtensionOnResponse);
  }

  public boolean isLimitClientAccess()
  {
    return getBooleanAttribute(FieldNames.LIMITCLIENTACCESS).orElse(false);
  }

  public void setLimitClientAccess(Boolean limitClientAccess)
  {
    setAttribute(FieldNames.LIMITCLIENTACCESS, limitClientAccess);
  }

  /**
   * The config getters and setters use literal attribute keys such as "patch" and "bulk" instead
   * of FieldNames constants, so a getter and its setter must keep the same literal. When the
   * attribute is missing, the default returned is not attached to this node. Changes to that
   * default only persist if it is passed back to the setter.
   */
  public KeycloakPatchConfig getPatchConfig()
  {
    return getObjectAttribute("patch", KeycloakPatchConfig.class).orElseGet(KeycloakPatchConfig::new);
  }

  public void setPatchConfig(KeycloakPatchConfig patchConfig)
  {
    // Null is replaced by a default instance, so the "patch" attribute always holds an object
    // after this call. The cast to ObjectNode selects the setAttribute overload that stores a JSON
    // subtree.
    setAttribute("patch", (ObjectNode)Optional.ofNullable(patchConfig).orElseGet(KeycloakPatchConfig::new));
    // Runs only when meta is already present. It stamps local wall-clock time, which has no zone,
    // and it stamps even if the new config equals the old one.
    getMeta().ifPresent(meta -> meta.setLastModified(LocalDateTime.now()));
  }

  public BulkConfig getBulkConfig()
  {
    return getObjectAttribute("bulk", BulkConfig.class).orElseGet(BulkConfig::new);
  }

  public void setBulkConfig(BulkConfig bulkConfig)
  {
    // Same null-to-default rule as setPatchConfig. For example, setBulkConfig(null) leaves a bulk
    // attribute holding a default BulkConfig.
    setAttribute("bulk", (ObjectNode)Optional.ofNullable(bulkConfig).orElseGet(BulkConfig::new));
    getMeta().ifPresent(meta -> meta.setLastModified(LocalDateTime.now()));
  }

  public FilterConfig getFilterConfig()
  {
    return getObjectAttribute("filter", FilterConfig.class).orElseGet(FilterConfig::new);
  }

  public void setFilterConfig(FilterConfig filterConfig)
  {
    setAttribute("filter", (ObjectNode)Optional.ofNullable(filterConfig).orElseGet(FilterConfig::new));
    getMeta().ifPresent(meta -> meta.setLastModified(LocalDateTime.now()));
  }

  public ChangePasswordConfig getChangePasswordConfig()
  {
    return getObjectAttribute("changePassword", ChangePasswordConfig.class).orElseGet(ChangePasswordConfig::new);
  }

  public void setChangePasswordConfig(ChangePasswordConfig changePasswordConfig)
  {
    setAttribute("changePassword",
                 (ObjectNode)Optional.ofNullable(changePasswordConfig).orElseGet(ChangePasswordConfig::new));
    getMeta().ifPresent(meta -> meta.setLastModified(LocalDateTime.now()));
  }

  public SortConfig getSortConfig()
  {
    return getObjectAttribute("sort", SortConfig.class).orElseGet(SortConfig::new);
  }

  public void setSortConfig(SortConfig sortConfig)
  {
    setAttribute("sort", (ObjectNode)Optional.ofNullable(sortConfig).orElseGet(SortConfig::new));
    getMeta().ifPresent(meta -> meta.setLastModified(LocalDateTime.now()));
  }

  public ETagConfig getETagConfig()
  {
    return getObjectAttribute("etag", ETagConfig.class).orElseGet(ETagConfig::new);
  }

  public void setETagConfig(ETagConfig eTagConfig)
  {
    setAttribute("etag", (ObjectNode)Optional.ofNullable(eTagConfig).orElseGet(ETagConfig::new));
    getMeta().ifPresent(meta -> meta.setLastModified(LocalDateTime.now()));
  }

  /**
   * Each array element is read as an AuthorizedClient node under the authorizedClients key.
   */
  public List<AuthorizedClient> getAuthorizedClients()
  {
    return getArrayAttribute(FieldNames.AUTHORZIZEDCLIENTS, AuthorizedClient.class);
  }

  public void setAuthorizedClients(List<AuthorizedClient> authorizedClients)
  {
    this.setAttribute(FieldNames.AUTHORZIZEDCLIENTS, authorizedClients);
  }

  /**
   * Stored under its extension URN as the attribute key, which is how a SCIM extension object
   * appears in the resource JSON.
   */
  public Optional<RealmInfos> getRealmInfos()
  {
    return getObjectAttribute("urn:goldfish:params:scim:schemas:core:2.0:KeycloakRealmInfos", RealmInfos.class);
  }

  public void setRealmInfos(RealmInfos realmInfos)
  {
    // the extension schema is only listed while the extension carries data
    if (realmInfos != null && !realmInfos.isEmpty())
    {
      addSchema("urn:goldfish:params:scim:schemas:core:2.0:KeycloakRealmInfos");
    }
    else
    {
      removeSchema("urn:goldfish:params:scim:schemas:core:2.0:KeycloakRealmInfos");
    }
    // The attribute is written after the schema update either way. For example, an empty
    // RealmInfos removes the URN from schemas but is still stored under that key.
    setAttribute("urn:goldfish:params:scim:schemas:core:2.0:KeycloakRealmInfos", realmInfos);
  }

  public Optional<RemoteAuthTokenConfig> getRemoteAuthTokenConfig()
  {
    // Empty when no remote token settings were stored.
    return getObjectAttribute(FieldNames.REMOTEAUTHTOKENCONFIG, RemoteAuthTokenConfig.class);
  }

  public void setRemoteAuthTokenConfig(RemoteAuthTokenConfig remoteAuthTokenConfig)
  {
    this.setAttribute(FieldNames.REMOTEAUTHTOKENCONFIG, remoteAuthTokenConfig);
  }

  /**
   * Realm reference as a small JSON object with id and name. Unlike most outer getters, its
   * getters return null rather than Optional when a value is missing.
   */
  public static class Realm extends ScimObjectNode
  {

    public Realm()
    {
    }

    @Builder
    public Realm(String id, String name)
    {
      setId(id);
      setName(name);
    }

    public String getId()
    {
      return getStringAttribute(FieldNames.ID).orElse(null);
    }

    public void setId(String id)
    {
      setAttribute(FieldNames.ID, id);
    }

    public String getName()
    {
      return getStringAttribute(FieldNames.NAME).orElse(null);
    }

    public void setName(String name)
    {
      setAttribute(FieldNames.NAME, name);
    }
  }


  /**
   * One element of the authorizedClients array, pairing an id with a clientId.
   */
  public static class AuthorizedClient extends ScimObjectNode
  {

    public AuthorizedClient()
    {
    }

    @Builder
    public AuthorizedClient(String id, String clientId)
    {
      setId(id);
      setClientId(clientId);
    }

    /**
     * Reads the same "id" key name as Realm, but within this element's own object.
     */
    public String getId()
    {
      return getStringAttribute(FieldNames.ID).orElse(null);
    }

    public void setId(String id)
    {
      setAttribute(FieldNames.ID, id);
    }

    public String getClientId()
    {
      return getStringAttribute(FieldNames.CLIENTID).orElse(null);
    }

    public void setClientId(String clientId)
    {
      setAttribute(FieldNames.CLIENTID, clientId);
    }
  }


  /**
   * Settings for validating remote auth tokens, all kept as plain strings. Issuer and audience sit
   * alongside the key sources jwkUrl, jwk, publicKey and certificate. Nothing here decides which
   * source applies or checks that any is set.
   */
  public static class RemoteAuthTokenConfig extends ScimObjectNode
  {

    public RemoteAuthTokenConfig()
    {
    }

    @Builder
    public RemoteAuthTokenConfig(String issuer, String audience, String jwkUrl, String jwk, String publicKey,
                                 String certificate)
    {
      setIssuer(issuer);
      setAudience(audience);
      setJwkUrl(jwkUrl);
      setJwk(jwk);
      setPublicKey(publicKey);
      setCertificate(certificate);
    }

    /**
     * Empty when no issuer has been stored. The other getters of this class follow the same
     * pattern.
     */
    public Optional<String> getIssuer()
    {
      return getStringAttribute(FieldNames.ISSUER);
    }

    public void setIssuer(String issuer)
    {
      setAttribute(FieldNames.ISSUER, issuer);
    }

    public Optional<String> getAudience()
    {
      return getStringAttribute(FieldNames.AUDIENCE);
    }

    public void setAudience(String audience)
    {
      setAttribute(FieldNames.AUDIENCE, audience);
    }

    public Optional<String> getJwkUrl()
    {
      return getStringAttribute(FieldNames.JWKURL);
    }

    public void setJwkUrl(String jwkUrl)
    {
      setAttribute(FieldNames.JWKURL, jwkUrl);
    }

    public Optional<String> getJwk()
    {
      return getStringAttribute(FieldNames.JWK);
    }

    public void setJwk(String jwk)
    {
      setAttribute(FieldNames.JWK, jwk);
    }

    public Optional<String> getPublicKey()
    {
      return getStringAttribute(FieldNames.PUBLICKEY);
    }

    public void setPublicKey(String publicKey)
    {
      setAttribute(FieldNames.PUBLICKEY, publicKey);
    }

    public Optional<String> getCertificate()
    {
      return getStringAttribute(FieldNames.CERTIFICATE);
    }

    public void setCertificate(String certificate)
    {
      setAttribute(FieldNames.CERTIFICATE, certificate);
    }

  }

  /**
   * JSON attribute names shared by the outer resource and its nested node types. Renaming a value
   * changes the serialized field name and breaks reading of data stored under the old name.
   */
  public static class FieldNames
  {

    /**
     * The core schema URN that the constructors put into the schemas list.
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:KeycloakServiceProviderConfig";

    public static final String REALM = "realm";

    public static final String ID = "id";

    public static final String NAME = "name";

    /**
     * The constant name is spelled AUTHORZIZEDCLIENTS, but its value is the key
     * "authorizedClients".
     */
    public static final String AUTHORZIZEDCLIENTS = "authorizedClients";

    public static final String CLIENTID = "clientId";

    public static final String ACTIVE = "active";

    public static final String USER_STORAGE_PROVIDER_IN_USE = "userStorageProviderInUse";

    public static final String CASE_INSENSITIVE_VALIDATION = "caseInsensitiveValidation";

    public static final String TABLELISTSTRATEGY = "tableListStrategy";

    public static final String USEDEFAULTVALUESONREQUEST = "useDefaultValuesOnRequest";

    public static final String USEDEFAULTVALUESONRESPONSE = "useDefaultValuesOnResponse";

    public static final String USEORGANIZATIONS = "useOrganizations";

    public static final String IGNOREREQUIREDATTRIBUTEONRESPONSE = "ignoreRequiredAttributeOnResponse";

    public static final String IGNOREREQUIREDEXTENSIONONRESPONSE = "ignoreRequiredExtensionOnResponse";

    public static final String LIMITCLIENTACCESS = "limitClientAccess";

    public static final String PATCHRETURNRESOURCES = "patchReturnResources";

    /**
     * Key of the nested RemoteAuthTokenConfig object in the outer resource.
     */
    public static final String REMOTEAUTHTOKENCONFIG = "remoteAuthTokenConfig";

    public static final String ISSUER = "issuer";

    public static final String AUDIENCE = "audience";

    public static final String JWKURL = "jwkUrl";

    public static final String JWK = "jwk";

    public static final String PUBLICKEY = "publicKey";

    public static final String CERTIFICATE = "certificate";

  }

}
