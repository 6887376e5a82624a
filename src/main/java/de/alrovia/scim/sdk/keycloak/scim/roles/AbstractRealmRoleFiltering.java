/*
 * Abstract base for filtering realm roles stored as RoleEntity rows. It adds no behaviour of its
 * own and only passes the query settings to AbstractFiltering, so role filtering implementations
 * share one common type.
 */
package de.alrovia.scim.sdk.keycloak.scim.roles;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractFiltering;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.RoleEntity;

/**
 * class encapsulating all functionality to parse {@link FilterNode} instances and converting it to valid JPQL queries
 */
public abstract class AbstractRealmRoleFiltering extends AbstractFiltering<RoleEntity>
{

  /**
   * All seven arguments go to the superclass unchanged and in the same order, so paging, filtering
   * and sorting are all handled in AbstractFiltering.
   */
  public AbstractRealmRoleFiltering(KeycloakSession keycloakSession,
                                    AbstractAttributeMapping attributeMapping,
                                    long startIndex,
                                    int count,
                                    FilterNode filterNode,
                                    SchemaAttribute sortBy,
                                    SortOrder sortOrder)
  {
    super(keycloakSession, attributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
  }

}
