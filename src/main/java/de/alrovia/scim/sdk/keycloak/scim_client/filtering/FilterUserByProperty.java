package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.FED_USER_ENTITY;
import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.USER_ENTITY;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.TableListStrategy;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

import lombok.extern.slf4j.Slf4j;

/**
 * this class will filter users by some of their properties. This will only apply to the properties: <br />
 * <ul>
 * <li>name</li>
 * <li>username</li>
 * <li>email</li>
 * </ul>
 * <br />
 * Please notice that the name-attribute will always apply to the username in keycloak
 */
@Slf4j
class FilterUserByProperty extends PropertyFilter<UserModel>
{

  public FilterUserByProperty(ScimRemoteProviderEntity remoteProvider,
                              boolean invertFilterRule,
                              String propertyName,
                              Comparator comparator,
                              String propertyValue)
  {
    // the user entity holds the name of a user in its username field
    super(remoteProvider,
          invertFilterRule,
          "name".equalsIgnoreCase(propertyName) ? "username" : propertyName,
          comparator,
          propertyValue);
  }

  @Override
  public boolean doesFilterMatch_(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel)
  {
    boolean doesValueMatch = true;
    // "name" and "username" are both compared against the username; any other property name leaves
    // the match at true.
    if ("name".equalsIgnoreCase(propertyName) || "username".equalsIgnoreCase(propertyName))
    {
      doesValueMatch = doesValueMatch(userModel.getUsername());
    }
    else if ("email".equalsIgnoreCase(propertyName))
    {
      doesValueMatch = doesValueMatch(userModel.getEmail());
    }
    log.debug("User '{}' filter '{} {} \"{}\"' does match: {}",
              userModel.getUsername(),
              propertyName,
              comparator,
              propertyValue,
              doesValueMatch);
    // Inversion is applied after logging, so the debug line shows the raw comparison result.
    if (invertFilterRule)
    {
      return !doesValueMatch;
    }
    else
    {
      return doesValueMatch;
    }
  }

  @Override
  public String getExtendedFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    // The jpql is built purely from the property, comparator and value, so session and realm are
    // not needed here.
    return getExtendedFilteringSql_();
  }

  @Override
  protected String getResourceIdentifier()
  {
    // Any strategy other than USER_ENTITY selects the federated user entity alias.
    if (TableListStrategy.USER_ENTITY.equals(remoteProvider.getTableListStrategy()))
    {
      return USER_ENTITY.getIdentifier();
    }
    else
    {
      return FED_USER_ENTITY.getIdentifier();
    }
  }

}
