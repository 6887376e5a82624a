package de.alrovia.scim.sdk.keycloak.scim.roles;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import java.util.List;
import java.util.stream.Stream;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * class encapsulating all functionality to parse {@link FilterNode} instances and converting it to valid JPQL queries
 */
public class RealmRoleFiltering extends AbstractRealmRoleFiltering
{

  /**
   * All arguments are forwarded unchanged. The realm comes from the superclass field realmModel.
   */
  public RealmRoleFiltering(KeycloakSession keycloakSession,
                            AbstractAttributeMapping attributeMapping,
                            long startIndex,
                            int count,
                            FilterNode filterNode,
                            SchemaAttribute sortBy,
                            SortOrder sortOrder)
  {
    super(keycloakSession, attributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
  }

  /**
   * @return the base table selection
   */
  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    // Selects directly from the role entity with no extra join.
    return new JpqlSimpleJoin(JpaEntityReferences.ROLE_ENTITY);
  }

  /**
   * @return a simple where clause that will restrict the select to the results only within the current keycloak realm
   */
  @Override
  protected String getRealmRestrictionClause()
  {
    String tableShortcut = JpaEntityReferences.ROLE_ENTITY.getIdentifier();
    // Limits results to roles of the current realm and excludes client roles. For example, with
    // identifier "r" and realm id "abc" this gives: r.realmId = 'abc' and r.clientRole = false.
    return String.format("%1$s.realmId = '%2$s' and %1$s.clientRole = false",
                         tableShortcut,
                         realmModel.getId());
  }

  /**
   * simple conversion of the result stream into a valid list of results
   */
  @Override
  protected List<RoleEntity> parseResultStream(Stream<Object> resultStream)
  {
    // Every result row is expected to be a RoleEntity. Any other type fails with
    // ClassCastException.
    return resultStream.map(object -> (RoleEntity)object).toList();
  }
}
