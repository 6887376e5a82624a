package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import static de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences.GROUPS_ENTITY;

import de.alrovia.scim.sdk.common.constants.enums.Comparator;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * this class will filter groups by their name
 */
@Slf4j
public class FilterGroupByProperty extends PropertyFilter<GroupModel> implements RemoteGroupFiltering
{

  /**
   * the filter of the users, which also applies to the user members of the groups
   */
  private final RemoteResourceFiltering userResourceFiltering;

  public FilterGroupByProperty(ScimRemoteProviderEntity remoteProvider,
                               boolean invertFilterRule,
                               String propertyName,
                               Comparator comparator,
                               String propertyValue,
                               RemoteResourceFiltering userResourceFiltering)
  {
    super(remoteProvider, invertFilterRule, propertyName, comparator, propertyValue);
    this.userResourceFiltering = userResourceFiltering;
  }

  @Override
  public Optional<RemoteResourceFiltering> getUserResourceFilteringExtension()
  {
    // Empty if no user filter was given.
    return Optional.ofNullable(userResourceFiltering);
  }

  @Override
  protected boolean doesFilterMatch_(KeycloakSession keycloakSession, RealmModel realmModel, GroupModel groupModel)
  {
    // only the name of a group can be compared, any other property leaves the match at true
    boolean doesValueMatch = !"name".equalsIgnoreCase(propertyName) || doesValueMatch(groupModel.getName());
    log.debug("Group '{}' filter '{} {} \"{}\"' does match: {}",
              groupModel.getName(),
              propertyName,
              comparator,
              propertyValue,
              doesValueMatch);
    return invertFilterRule ? !doesValueMatch : doesValueMatch;
  }

  @Override
  public String getExtendedFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel)
  {
    // The SQL depends only on this filter's own property, comparator and value, not on the session
    // or realm.
    return getExtendedFilteringSql_();
  }

  @Override
  protected String getResourceIdentifier()
  {
    return GROUPS_ENTITY.getIdentifier();
  }
}
