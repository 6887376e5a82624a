package de.alrovia.scim.sdk.keycloak.administration.backend.scim.schemaattributes;

import de.alrovia.scim.sdk.common.constants.enums.SortOrder;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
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
 * filtering implementation for the attributes of resource schemas
 */
class SchemaAttributesFiltering extends AbstractFiltering<ScimSchemaAttributeEntity>
{

  /**
   * the paging, filter and sort values go to the base class unchanged; this class only supplies
   * the entity-specific parts
   */
  public SchemaAttributesFiltering(KeycloakSession keycloakSession,
                                   SchemaAttributesMapping attributeMapping,
                                   long startIndex,
                                   int count,
                                   FilterNode filterNode,
                                   SchemaAttribute sortBy,
                                   SortOrder sortOrder)
  {
    super(keycloakSession, attributeMapping, startIndex, count, filterNode, sortBy, sortOrder);
  }

  /**
   * the query starts from the schema attribute entity alone, with no further joins
   */
  @Override
  protected JpqlTableJoin getBaseSelection()
  {
    return new JpqlSimpleJoin(JpaEntityReferences.SCHEMA_ATTRIBUTE_ENTITY);
  }

  /**
   * schema attributes belong to no realm
   */
  @Override
  protected String getRealmRestrictionClause()
  {
    // no realm clause is added, so results span all realms
    return null;
  }

  /**
   * each row holds exactly one schema attribute entity because the base selection names only that
   * entity
   */
  @Override
  protected List<ScimSchemaAttributeEntity> parseResultStream(Stream<Object> resultStream)
  {
    return resultStream.map(object -> (ScimSchemaAttributeEntity)object).collect(Collectors.toList());
  }
}
