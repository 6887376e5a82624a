/*
 * Builds a SCIM resource type from per-provider database configuration and returns it as a
 * scim-sdk ResourceType. getResourceType drives the process: it loads the schema mappings for the
 * provider and resource-type name, turns the main and extension schema entities into SCIM schema
 * JSON, and builds the resource-type JSON with a features extension. It then registers all of
 * these through ResourceTypeFactory. Afterwards it copies entity-only settings, such as filter
 * exclusion, default values and custom attribute names, onto the registered schema attributes. The
 * attribute map returned by toSchemaJson is the state shared between building the JSON and that
 * post-processing step.
 */
package de.alrovia.scim.sdk.keycloak.scim.resourceendpoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.entities.ScimRemoteProviderEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimResourceTypeSchemaMapping;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaAttributeEntity;
import de.alrovia.scim.sdk.keycloak.entities.ScimSchemaEntity;
import de.alrovia.scim.sdk.server.schemas.ResourceType;
import de.alrovia.scim.sdk.server.schemas.ResourceTypeFactory;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method is a default method, so an implementing class gets the whole parsing pipeline and
 * can override single steps, such as the features node.
 */
public interface ResourceTypeParser
{

  /**
   * Interface fields are implicitly public static final, so this one logger is shared by every
   * implementation and is used only for trace output of the generated JSON.
   */
  Logger log = LoggerFactory.getLogger(ResourceTypeParser.class);

  /**
   * produces a resource type from the database entities
   *
   * @param entityManager the entity manager
   * @param remoteProvider the remote provider
   * @param scimResourceTypeEntity the resource type to parse
   * @return the parsed resource type
   */
  default ResourceType getResourceType(EntityManager entityManager,
                                       ScimRemoteProviderEntity remoteProvider,
                                       ScimResourceTypeEntity scimResourceTypeEntity)
  {
    // The result holds both the main mapping and its extension mappings; they are told apart below
    // only by isExtension().
    List<ScimResourceTypeSchemaMapping> schemaMappings = getSchemaMappings(entityManager,
                                                                           remoteProvider.getId(),
                                                                           scimResourceTypeEntity.getName());
    // Exactly one non-extension mapping is expected. With none, get() throws
    // NoSuchElementException. With several, findAny picks one arbitrarily and the others are
    // treated as extensions.
    ScimResourceTypeSchemaMapping mainSchemaEntity = schemaMappings.stream()
                                                                   .filter(m -> !m.isExtension())
                                                                   .findAny()
                                                                   .get();
    // The left side of the pair maps each parent attribute to its children and is kept for the
    // post-registration step. The right side is the schema JSON passed to the factory.
    Pair<Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>>, JsonNode> schemaPair = toSchemaJson(mainSchemaEntity.getSchema(),
                                                                                                              entityManager);
    JsonNode mainSchemaJson = schemaPair.getRight();
    // After the main mapping is removed, schemaMappings holds only extensions. Both the
    // resource-type JSON and the extension schema list below depend on this, because each would
    // otherwise list the main schema again as an extension.
    schemaMappings.remove(mainSchemaEntity);

    // The extension mappings supply the schemaExtensions entries with their required flags. The
    // main schema supplies the "schema" URI.
    JsonNode resourceTypeJson = toResourceTypeJson(scimResourceTypeEntity, mainSchemaEntity.getSchema(), schemaMappings);

    // One schema JSON is built per extension mapping, in list order. Each keeps its attribute map
    // so it can be matched to the registered extension later.
    List<Pair<Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>>, JsonNode>> extensionSchemaJsonList = schemaMappings.stream()
                                                                                                                                 .map(mapping -> toSchemaJson(mapping.getSchema(),
                                                                                                                                                              entityManager))
                                                                                                                                 .toList();
    // create the resource type
    ResourceTypeFactory resourceTypeFactory = new ResourceTypeFactory();
    // The factory parses the three JSON parts into a ResourceType; null is passed as its first
    // argument. The extra settings below are set on the object this call returns.
    ResourceType resourceType = resourceTypeFactory.registerResourceType(null,
                                                                         resourceTypeJson,
                                                                         mainSchemaJson,
                                                                         extensionSchemaJsonList.stream()
                                                                                                .map(Pair::getRight)
                                                                                                .toList()
                                                                                                .toArray(new JsonNode[0]));

    // update the resource-type with non-schema extra features which are missing from the rfc
    resourceType.set("scimRemoteUpdateStrategy",
                     new TextNode(scimResourceTypeEntity.getScimClientUpdateStrategy().name()));
    // Like the update strategy above, this is stored as the enum constant's name, so readers of
    // the node get the Java constant name, not a SCIM value.
    resourceType.set("patchAttributeNamingStrategy",
                     new TextNode(scimResourceTypeEntity.getPatchAttributeNamingStrategy().name()));
    // A null assignment in the entity is written as NONE, so the node is always present on the
    // returned resource type.
    if (scimResourceTypeEntity.getResourceAssignment() != null)
    {
      resourceType.set("scimResourceAssignment",
                       new TextNode(scimResourceTypeEntity.getResourceAssignment().name()));
    }
    else
    {
      resourceType.set("scimResourceAssignment", new TextNode(ResourceAssignment.NONE.name()));
    }

    // add additional informations to the resource-type database configuration
    addAdditionalSchemaAttributes(schemaPair.getLeft(), resourceType.getMainSchema());
    // Extension schemas are matched by name because the factory builds its own Schema objects and
    // gives no direct link back to the entity maps.
    for ( Schema extension : resourceType.getAllSchemaExtensions() )
    {
      // The match compares the JSON "name" field with the extension's name, or with null if it has
      // none. If no extension JSON matches, orElseThrow raises NoSuchElementException and no
      // resource type is returned.
      Pair<Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>>, JsonNode> attributeNodePair = extensionSchemaJsonList.stream()
                                                                                                                                 .filter(ext -> ext.getRight()
                                                                                                                                                   .get("name")
                                                                                                                                                   .textValue()
                                                                                                                                                   .equals(extension.getName()
                                                                                                                                                                    .orElse(null)))
                                                                                                                                 .findAny()
                                                                                                                                 .orElseThrow();
      addAdditionalSchemaAttributes(attributeNodePair.getLeft(), extension);
    }
    // At this point the main schema and every extension have been decorated with their
    // database-only attribute settings.
    return resourceType;
  }

  /**
   * fetches all schema-mappings for the provided remote provider and resource-type
   *
   * @param entityManager this is the keycloak entity-manager
   * @param remoteProviderId the id of the remote provider
   * @param resourceTypeName the name of the resource-type
   */
  default List<ScimResourceTypeSchemaMapping> getSchemaMappings(EntityManager entityManager,
                                                                String remoteProviderId,
                                                                String resourceTypeName)
  {
    // The joins follow provider to resource type to mapping. The resource-type name is checked on
    // the mapping's own resourceType, so only mappings of the requested type under this provider
    // are returned.
    final String jpql = """
                        select SRTM from ScimRemoteProviderEntity RP
                        inner join ScimResourceTypeEntity RT on RP.id = RT.scimRemoteProviderId
                        inner join ScimResourceTypeSchemaMapping SRTM on RT.id = SRTM.resourceType.id
                             where RP.id = :remoteProviderId
                               and SRTM.resourceType.name = :resourceTypeName
                        """;
    // Both named parameters must be bound, or the query fails when it runs.
    TypedQuery<ScimResourceTypeSchemaMapping> query = entityManager.createQuery(jpql,
                                                                                ScimResourceTypeSchemaMapping.class)
                                                                   .setParameter("remoteProviderId", remoteProviderId)
                                                                   .setParameter("resourceTypeName", resourceTypeName);
    // An unknown provider or resource-type name gives an empty list. getResourceType then fails
    // when it looks for the main mapping.
    return query.getResultList();
  }

  /**
   * transforms a resource-type entity into its json node representation
   *
   * @param resourceTypeEntity the resource-type entity to transform
   * @return the read resource-type
   */
  default JsonNode toResourceTypeJson(ScimResourceTypeEntity resourceTypeEntity,
                                      ScimSchemaEntity mainSchema,
                                      List<ScimResourceTypeSchemaMapping> extensionSchemas)
  {
    // The node is built in the layout of the SCIM ResourceType representation, which is what
    // ResourceTypeFactory parses.
    ObjectNode resourceTypeNode = new ObjectNode(JsonNodeFactory.instance);

    final ArrayNode schemas = new ArrayNode(JsonNodeFactory.instance);
    schemas.add("urn:ietf:params:scim:schemas:core:2.0:ResourceType");
    resourceTypeNode.set("schemas", schemas);

    // The entity name serves as the id, the name and meta.resourceType, so renaming the entity
    // changes all three.
    resourceTypeNode.set("id", new TextNode(resourceTypeEntity.getName()));
    resourceTypeNode.set("name", new TextNode(resourceTypeEntity.getName()));
    resourceTypeNode.set("description", new TextNode(resourceTypeEntity.getDescription()));
    // Only the schema URI is referenced here. The schema content itself is passed to the factory
    // separately.
    resourceTypeNode.set("schema", new TextNode(mainSchema.getSchemaId()));
    resourceTypeNode.set("endpoint", new TextNode(resourceTypeEntity.getEndpoint()));

    // With no extensions, the schemaExtensions key is left out completely instead of being written
    // as an empty array.
    if (!extensionSchemas.isEmpty())
    {
      final ArrayNode extensions = new ArrayNode(JsonNodeFactory.instance);
      for ( ScimResourceTypeSchemaMapping extensionSchema : extensionSchemas )
      {
        ObjectNode extension = new ObjectNode(JsonNodeFactory.instance);
        // Each entry refers to the extension by its schema URI. Its JSON is registered separately
        // in getResourceType.
        extension.set("schema", new TextNode(extensionSchema.getSchema().getSchemaId()));
        // The required flag is read from the mapping, not from the schema, so the same schema can
        // be required for one resource type and optional for another.
        extension.set("required", BooleanNode.valueOf(extensionSchema.isRequired()));
        extensions.add(extension);
      }
      resourceTypeNode.set("schemaExtensions", extensions);
    }
    // The features object goes under a custom extension URI, because these flags have no place in
    // the standard resource-type attributes.
    ObjectNode resourceTypeFeatures = getResourceTypesFeaturesNode(resourceTypeEntity);
    resourceTypeNode.set("urn:gold:params:scim:schemas:extension:url:2.0:ResourceTypeFeatures", resourceTypeFeatures);

    ObjectNode meta = new ObjectNode(JsonNodeFactory.instance);
    // A missing creation timestamp falls back to the current time. Instant.toString gives ISO-8601
    // UTC text, so an unsaved entity gets a new value on each call.
    String created = Optional.ofNullable(resourceTypeEntity.getCreated())
                             .map(Instant::toString)
                             .orElseGet(() -> Instant.now().toString());
    meta.set("created", new TextNode(created));
    String lastModified = Optional.ofNullable(resourceTypeEntity.getLastModified())
                                  .map(Instant::toString)
                                  .orElseGet(() -> Instant.now().toString());
    meta.set("lastModified", new TextNode(lastModified));
    meta.set("resourceType", new TextNode(resourceTypeEntity.getName()));
    resourceTypeNode.set("meta", meta);

    // The check avoids pretty-printing the whole node when trace logging is off.
    if (log.isTraceEnabled())
    {
      log.trace("Created resource-type from database configuration: \n{}", resourceTypeNode.toPrettyString());
    }
    return resourceTypeNode;
  }

  /**
   * transforms a schema entity into a json-node representation
   *
   * @param schemaEntity the schema to transform
   * @param entityManager this is the keycloak entity-manager
   */
  default Pair<Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>>, JsonNode> toSchemaJson(ScimSchemaEntity schemaEntity,
                                                                                                      EntityManager entityManager)
  {
    // The schema JSON uses the SCIM Schema resource layout: id, name, description and an
    // attributes array.
    ObjectNode schemaNode = new ObjectNode(JsonNodeFactory.instance);

    final ArrayNode schemas = new ArrayNode(JsonNodeFactory.instance);
    schemas.add("urn:ietf:params:scim:schemas:core:2.0:Schema");
    schemaNode.set("schemas", schemas);

    schemaNode.set("id", new TextNode(schemaEntity.getSchemaId()));
    schemaNode.set("name", new TextNode(schemaEntity.getName()));
    // A null description becomes an empty string, so the node never holds a null text value.
    schemaNode.set("description", new TextNode(Optional.ofNullable(schemaEntity.getDescription()).orElse("")));

    // Every attribute of the schema is loaded in one query, at all nesting levels. The tree is
    // rebuilt in memory below.
    final String jpql = "select A from ScimSchemaAttributeEntity A where A.scimSchema.id = :schemaId";
    TypedQuery<ScimSchemaAttributeEntity> query = entityManager.createQuery(jpql, ScimSchemaAttributeEntity.class)
                                                               .setParameter("schemaId", schemaEntity.getId());
    // top-level attributes are grouped under a placeholder parent with this id
    final String noParentId = "does-not-exist";
    // Attributes are grouped by their parent entity. Top-level attributes get a new placeholder
    // key with the marker id, so a null key never enters the map. The loop below treats every key
    // with that id as top level.
    Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>> attributesMap = query.getResultStream()
                                                                                         .collect(Collectors.groupingBy(entity -> Optional.ofNullable(entity.getParentAttribute())
                                                                                                                                          .orElseGet(() -> ScimSchemaAttributeEntity.builder()
                                                                                                                                                                                    .id(noParentId)
                                                                                                                                                                                    .build())));

    ArrayNode attributes = new ArrayNode(JsonNodeFactory.instance);
    schemaNode.set("attributes", attributes);
    // The keys are iterated in the map's own order, which this code does not define, so the order
    // of the attributes array is not guaranteed to be stable.
    for ( ScimSchemaAttributeEntity parentAttribute : attributesMap.keySet() )
    {
      List<ScimSchemaAttributeEntity> groupedAttributeList = attributesMap.get(parentAttribute);
      List<ObjectNode> attributesList = new ArrayList<>();
      for ( ScimSchemaAttributeEntity attributeEntity : groupedAttributeList )
      {
        // Complex attributes are never emitted as children. A complex attribute appears in the
        // JSON only as a map key, and it is a key only if it has at least one child.
        if (Type.COMPLEX.equals(attributeEntity.getType()))
        {
          continue;
        }
        ObjectNode attribute = toJsonSchemaAttributeNode(attributeEntity);
        attributesList.add(attribute);
      }
      // Children of a placeholder key are added directly to the top-level attributes array.
      if (noParentId.equals(parentAttribute.getId()))
      {
        attributesList.forEach(attributes::add);
      }
      else
      {
        // A real parent becomes a node of its own, with its grouped children as subAttributes.
        ObjectNode parentNode = toJsonSchemaAttributeNode(parentAttribute);
        ArrayNode subAttributes = new ArrayNode(JsonNodeFactory.instance);
        attributesList.forEach(subAttributes::add);
        parentNode.set("subAttributes", subAttributes);
        attributes.add(parentNode);
      }
    }
    if (log.isTraceEnabled())
    {
      log.trace("Created resource-schema from database details: \n{}", schemaNode.toPrettyString());
    }
    // The map is returned together with the JSON so that addAdditionalSchemaAttributes can walk
    // the same grouping after registration.
    return Pair.of(attributesMap, schemaNode);
  }

  /**
   * transforms an attributes entity into a json node representation
   *
   * @param attributeEntity the attribute entity to transform
   * @return the read attribute node
   */
  private ObjectNode toJsonSchemaAttributeNode(ScimSchemaAttributeEntity attributeEntity)
  {
    // A null entity gives a null node instead of an exception.
    if (attributeEntity == null)
    {
      return null;
    }
    ObjectNode attribute = new ObjectNode(JsonNodeFactory.instance);

    attribute.set("name", new TextNode(attributeEntity.getName()));
    attribute.set("description", new TextNode(Optional.ofNullable(attributeEntity.getDescription()).orElse("")));

    // Type, mutability, returned and uniqueness are written as the SCIM string values of their
    // enums, not as the Java constant names.
    attribute.set("type", new TextNode(attributeEntity.getType().getValue()));
    attribute.set("mutability", new TextNode(attributeEntity.getMutability().getValue()));
    attribute.set("returned", new TextNode(attributeEntity.getReturned().getValue()));
    attribute.set("uniqueness", new TextNode(attributeEntity.getUniqueness().getValue()));

    attribute.set("multiValued", BooleanNode.valueOf(attributeEntity.isMultivalued()));
    attribute.set("required", BooleanNode.valueOf(attributeEntity.isRequired()));
    attribute.set("caseExact", BooleanNode.valueOf(attributeEntity.isCaseExact()));

    // A blank default value is left out, so "  " and "" both produce no defaultValue key.
    if (StringUtils.isNotBlank(attributeEntity.getDefaultValue()))
    {
      attribute.set("defaultValue", new TextNode(attributeEntity.getDefaultValue()));
    }

    // Blank entries are dropped. If every entry is blank, the key is left out, just as for a
    // missing list. For example, ["a", " ", ""] gives ["a"].
    if (attributeEntity.getCanonicalValues() != null && !attributeEntity.getCanonicalValues().isEmpty())
    {
      final ArrayNode canonicalValues = new ArrayNode(JsonNodeFactory.instance);
      attributeEntity.getCanonicalValues().forEach(canonicalValue -> {
        if (StringUtils.isNotBlank(canonicalValue))
        {
          canonicalValues.add(new TextNode(canonicalValue));
        }
      });
      // This check prevents an empty canonicalValues array when all the values were blank.
      if (!canonicalValues.isEmpty())
      {
        attribute.set("canonicalValues", canonicalValues);
      }
    }

    // Reference types are written only for attributes of type REFERENCE. Values stored on other
    // types are ignored.
    if (Type.REFERENCE.equals(attributeEntity.getType()) && attributeEntity.getReferenceTypes() != null
        && !attributeEntity.getReferenceTypes().isEmpty())
    {
      final ArrayNode referenceTypes = new ArrayNode(JsonNodeFactory.instance);
      attributeEntity.getReferenceTypes()
                     .forEach(reference -> referenceTypes.add(new TextNode(reference.getValue())));
      if (!referenceTypes.isEmpty())
      {
        attribute.set("referenceTypes", referenceTypes);
      }
    }

    // Each constraint below is added only when it is non-null. Lengths and item counts become
    // integer nodes, while minimum, maximum and multipleOf become double nodes.
    Optional.ofNullable(attributeEntity.getMinLength())
            .ifPresent(minLength -> attribute.set("minLength", new IntNode(minLength)));
    Optional.ofNullable(attributeEntity.getMaxLength())
            .ifPresent(maxLength -> attribute.set("maxLength", new IntNode(maxLength)));
    Optional.ofNullable(attributeEntity.getMinItems())
            .ifPresent(minItems -> attribute.set("minItems", new IntNode(minItems)));
    Optional.ofNullable(attributeEntity.getMaxItems())
            .ifPresent(maxItems -> attribute.set("maxItems", new IntNode(maxItems)));
    Optional.ofNullable(attributeEntity.getMinimum())
            .ifPresent(minimum -> attribute.set("minimum", new DoubleNode(minimum)));
    Optional.ofNullable(attributeEntity.getMaximum())
            .ifPresent(maximum -> attribute.set("maximum", new DoubleNode(maximum)));
    Optional.ofNullable(attributeEntity.getMultipleOf())
            .ifPresent(multipleOf -> attribute.set("multipleOf", new DoubleNode(multipleOf)));
    // Date bounds are written with their toString form. For Instant values that is ISO-8601 text.
    Optional.ofNullable(attributeEntity.getNotBefore())
            .ifPresent(notBefore -> attribute.set("notBefore", new TextNode(notBefore.toString())));
    Optional.ofNullable(attributeEntity.getNotAfter())
            .ifPresent(notAfter -> attribute.set("notAfter", new TextNode(notAfter.toString())));
    Optional.ofNullable(attributeEntity.getPattern())
            .ifPresent(pattern -> attribute.set("pattern", new TextNode(pattern)));
    return attribute;
  }

  /**
   * creates the keycloak extension of the scim resource type
   *
   * @param resourceTypeEntity the scim resource type
   * @return the scim resource type extension
   */
  default ObjectNode getResourceTypesFeaturesNode(ScimResourceTypeEntity resourceTypeEntity)
  {
    // The entity stores an enabled flag, while the node holds its inverse, so an enabled entity
    // gives "disabled": false.
    ObjectNode resourceTypeFeatures = new ObjectNode(JsonNodeFactory.instance);
    // Every boolean below is always written, whatever its value, unlike the role arrays.
    resourceTypeFeatures.set("disabled", BooleanNode.valueOf(!resourceTypeEntity.isEnabled()));
    resourceTypeFeatures.set("autoFiltering", BooleanNode.valueOf(resourceTypeEntity.isAutoFiltering()));
    resourceTypeFeatures.set("autoSorting", BooleanNode.valueOf(resourceTypeEntity.isAutoSorting()));

    ObjectNode eTagsNode = new ObjectNode(JsonNodeFactory.instance);
    eTagsNode.set("enabled", BooleanNode.valueOf(resourceTypeEntity.isEtagEnabled()));
    resourceTypeFeatures.set("etag", eTagsNode);

    ObjectNode authorization = new ObjectNode(JsonNodeFactory.instance);
    authorization.set("authenticated", BooleanNode.valueOf(resourceTypeEntity.isRequireAuthentication()));
    authorization.set("useOrOnRoles", BooleanNode.valueOf(resourceTypeEntity.isOrOnRoles()));

    // A role array is added only for a non-null, non-empty list, and only the role names are kept.
    // For example, endpoint roles admin and viewer give "roles": ["admin", "viewer"].
    BiConsumer<List<RoleEntity>, String> addRoles = (roleEntities, attribute) -> {
      if (roleEntities != null && !roleEntities.isEmpty())
      {
        ArrayNode rolesArray = new ArrayNode(JsonNodeFactory.instance);
        roleEntities.stream().map(RoleEntity::getName).forEach(rolesArray::add);
        authorization.set(attribute, rolesArray);
      }
    };
    // "roles" covers the endpoint as a whole. The other five keys belong to single operations.
    addRoles.accept(resourceTypeEntity.getEndpointRoles(), "roles");
    addRoles.accept(resourceTypeEntity.getCreateRoles(), "rolesCreate");
    addRoles.accept(resourceTypeEntity.getGetRoles(), "rolesGet");
    addRoles.accept(resourceTypeEntity.getListRoles(), "rolesList");
    addRoles.accept(resourceTypeEntity.getUpdateRoles(), "rolesUpdate");
    addRoles.accept(resourceTypeEntity.getDeleteRoles(), "rolesDelete");

    ObjectNode endpointControl = new ObjectNode(JsonNodeFactory.instance);
    endpointControl.set("disableCreate", BooleanNode.valueOf(resourceTypeEntity.isDisableCreate()));
    endpointControl.set("disableGet", BooleanNode.valueOf(resourceTypeEntity.isDisableGet()));
    endpointControl.set("disableList", BooleanNode.valueOf(resourceTypeEntity.isDisableList()));
    endpointControl.set("disableUpdate", BooleanNode.valueOf(resourceTypeEntity.isDisableUpdate()));
    endpointControl.set("disableDelete", BooleanNode.valueOf(resourceTypeEntity.isDisableDelete()));

    // The authorization node is attached only after all role arrays have been added, although
    // adding them later would also reach it, because it is the same object.
    resourceTypeFeatures.set("endpointControl", endpointControl);
    resourceTypeFeatures.set("authorization", authorization);

    return resourceTypeFeatures;
  }

  /**
   * this method adds additional information to the schema description of the resource-type which could not be
   * transferred by the rfc
   *
   * @param schemaJsonPair the parsed schema objects
   * @param scimSchema the schema object that is initialized with the scim-sdk
   */
  default void addAdditionalSchemaAttributes(Map<ScimSchemaAttributeEntity, List<ScimSchemaAttributeEntity>> schemaJsonPair,
                                             Schema scimSchema)
  {
    // The map comes from toSchemaJson, so each key is a parent entity or a top-level placeholder,
    // and each value holds its direct children.
    schemaJsonPair.forEach((scimSchemaAttributeEntity, scimSchemaAttributeEntities) -> {
      // An empty child list makes the key itself the attribute to decorate. Otherwise each child
      // is looked up and decorated, but the parent key is not.
      if (scimSchemaAttributeEntities.isEmpty())
      {
        SchemaAttribute attribute = scimSchema.getSchemaAttribute(scimSchemaAttributeEntity.getScimNodeName());
        attribute.set("ignoreInFilterExpressions",
                      BooleanNode.valueOf(scimSchemaAttributeEntity.isIgnoreInFilterExpressions()));
        Optional.ofNullable(scimSchemaAttributeEntity.getDefaultValue()).ifPresent(attribute::setDefaultValue);
        Optional.ofNullable(scimSchemaAttributeEntity.getCustomAttributeName())
                .ifPresent(value -> attribute.set("customAttributeName", new TextNode(value)));
      }
      else
      {
        // Attributes are found by their SCIM node name in the schema that was built. This links
        // the database entities to the attributes the factory created.
        for ( ScimSchemaAttributeEntity schemaAttributeEntity : scimSchemaAttributeEntities )
        {
          SchemaAttribute attribute = scimSchema.getSchemaAttribute(schemaAttributeEntity.getScimNodeName());
          // complex attributes without children are not emitted into the schema json
          if (attribute == null)
          {
            continue;
          }
          attribute.set("ignoreInFilterExpressions",
                        BooleanNode.valueOf(schemaAttributeEntity.isIgnoreInFilterExpressions()));
          Optional.ofNullable(schemaAttributeEntity.getDefaultValue()).ifPresent(attribute::setDefaultValue);
          Optional.ofNullable(schemaAttributeEntity.getCustomAttributeName())
                  .ifPresent(value -> attribute.set("customAttributeName", new TextNode(value)));
        }
      }
    });
  }

}
