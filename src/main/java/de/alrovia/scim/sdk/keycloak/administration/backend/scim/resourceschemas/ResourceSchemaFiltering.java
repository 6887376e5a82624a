/*
 * Narrows the inherited filtering to ScimSchemaEntity rows. Paging (startIndex, count), the filter
 * node and the sort settings are passed unchanged to the superclass. This class decides only three
 * things: the base selection, the missing realm clause, and how raw results are typed.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractFiltering;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;
import de.alrovia.scim.sdk.server.filter.FilterNode;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.models.KeycloakSession;

/**
 * filtering implementation for resource schemas
 */
class ResourceSchemaFiltering extends AbstractFiltering<ScimSchemaEntity>
{

  public ResourceSchemaFiltering(KeycloakSession keycloakSession,
                                 ResourceSchemaAttributeMapping attributeMapping,
                                 long startIndex,
                                 int count,
                                 FilterNode filterNode,
                                 SchemaAttribute sortBy,
                                 SortOrder sortOrder)
  {
    super(keycloakSession, attributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
  }

  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    // Uses the same entity reference as ResourceSchemaAttributeMapping, so filter attributes and
    // selected rows refer to one entity.
    return new JpqlSimpleJoin(JpaEntityReferences.RESOURCE_SCHEMA_ENTITY);
  }

  @Override
  protected String getRealmRestrictionClause()
  {
    // Returns null instead of a clause, so this class adds no realm condition of its own.
    return null;
  }

  @Override
  protected List<ScimSchemaEntity> parseResultStream(Stream<Object> resultStream)
  {
    // Each row is cast directly. A row that is not a ScimSchemaEntity raises ClassCastException.
    // Collecting in stream order keeps the query's sort order.
    return resultStream.map(object -> (ScimSchemaEntity)object).collect(Collectors.toList());
  }



}
