package de.alrovia.scim.sdk.keycloak.scim_client.filtering;

import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleMapperModel;
import org.keycloak.models.RoleModel;

/**
 * This class defines a filtering rule that will filter out entries by using some meta-data from an entity to decide
 * if it should be part of the sync to the remote SCIM-Server. Since these meta-data might contain information that
 * is not part of the UserModel all implementations of this class should guarantee that their data have been
 * preloaded or that their {@link #doesFilterMatch_(KeycloakSession, RealmModel, Object)} method does provide the
 * data necessary for the filtering.
 */
public abstract class RemoteResourceFiltering<T>
{

  public static final String AND_SEPARATOR = "&&";

  public static final String OR_SEPARATOR = "||";

  /**
   * the remote provider from which the filter-data must be loaded
   */
  protected final ScimRemoteProviderEntity remoteProvider;

  /**
   * if true then the filter will be inverted, if false then the filter will be applied as expected
   */
  protected final boolean invertFilterRule;

  /**
   * will prepare the keycloak session in case it does not contain a realm and then performs the filter
   */
  public boolean doesFilterMatch(KeycloakSession keycloakSession, RealmModel realmModel, T resource)
  {
    // Only fills in a missing realm; an existing realm in the context is never replaced.
    if (keycloakSession.getContext().getRealm() == null)
    {
      keycloakSession.getContext().setRealm(realmModel);
    }
    return doesFilterMatch_(keycloakSession, realmModel, resource);
  }

  /**
   * verifies if some user should be part of this filter
   */
  protected abstract boolean doesFilterMatch_(KeycloakSession keycloakSession, RealmModel realmModel, T resource);

  /**
   * determine if the given user or group must be updated to the target system after it has received a role. Only
   * role filters depend on roles
   */
  public boolean shouldBeUpdatedAfterRoleGrant(KeycloakSession keycloakSession,
                                               RoleMapperModel roleMapperModel,
                                               RoleModel role)
  {
    return false;
  }

  /**
   * determine if the given user or group must be deleted from the target system after it has lost a role. Only role
   * filters depend on roles
   */
  public boolean shouldBeDeletedAfterRoleRemove(KeycloakSession keycloakSession,
                                                RoleMapperModel roleMapperModel,
                                                RoleModel role)
  {
    return false;
  }

  /**
   * method will be used to create a jpql part to filter out the necessary users or groups at the keycloak database
   * level
   * 
   * @return a jpql part that starts with a 'and'-condition
   */
  public abstract String getExtendedFilteringSql(KeycloakSession keycloakSession, RealmModel realmModel);

  /**
   * splits the rule eg: testVal1||testVal2&&testVal3 into
   * 
   * <pre>
   * {@code
   *    testVal1 => orVal
   *    testVal2 => orVal
   *    testVal3 => andVal
   * }
   * </pre>
   *
   * @param ruleValue the rule-value that was read from the properties of the remote provider
   * @return a left pair that represents all filter-roles that must be given as well as a right pair that contains
   *         all or filter-roles
   */
  protected Pair<Set<String>, Set<String>> splitRuleValue(String ruleValue)
  {
    // Splits on "&&" first, so "a||b&&c" yields the parts "a||b" and "c" before "||" is examined.
    List<String> tmpAndRules = new ArrayList<>(Arrays.asList(ruleValue.split(Pattern.quote(AND_SEPARATOR))));
    Set<String> andRules = new HashSet<>();
    Set<String> orRules = new HashSet<>();
    for ( String andRule : tmpAndRules )
    {
      String[] orRuleArray = andRule.split(Pattern.quote(OR_SEPARATOR));
      // A part without "||" is a required role; every value of a part containing "||" goes to the
      // or-set, so "a||b&&c" gives and={c}, or={a,b}.
      if (orRuleArray.length == 1)
      {
        andRules.add(orRuleArray[0].trim());
      }
      else
      {
        for ( int i = 0 ; i < orRuleArray.length ; i++ )
        {
          orRules.add(orRuleArray[i].trim());
        }
      }
    }
    // Sets drop duplicate names; left holds the and-rules, right the or-rules.
    return new ImmutablePair<>(andRules, orRules);
  }

  /**
   * will concat the given expressions into a valid statement if necessary
   */
  protected String concatExpressions(String andConditions, String orConditions)
  {
    if (StringUtils.isBlank(andConditions) && StringUtils.isBlank(orConditions))
    {
      // no conditions are required so we will return an empty string
      return "";
    }
    else
    {
      // Each non-blank side is wrapped in parentheses, and the two are joined by " and " only when
      // both exist, e.g. " and (x) and (y)".
      return " and "
             + Optional.of(andConditions)
                       .map(StringUtils::stripToNull)
                       .map(jpql -> String.format("(%s)", jpql))
                       .orElse("")
             + (StringUtils.isNotBlank(andConditions) && StringUtils.isNotBlank(orConditions) ? " and " : "")
             + Optional.of(orConditions).map(StringUtils::stripToNull).map(jpql -> String.format("(%s)", jpql)).orElse("");
    }
  }

  public RemoteResourceFiltering(ScimRemoteProviderEntity remoteProvider, boolean invertFilterRule)
  {
    this.remoteProvider = remoteProvider;
    this.invertFilterRule = invertFilterRule;
  }

  public ScimRemoteProviderEntity getRemoteProvider()
  {
    return this.remoteProvider;
  }

  public boolean isInvertFilterRule()
  {
    return this.invertFilterRule;
  }
}
