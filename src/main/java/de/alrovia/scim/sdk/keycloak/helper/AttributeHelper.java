package de.alrovia.scim.sdk.keycloak.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.alrovia.scim.sdk.common.constants.enums.Returned;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;
import de.alrovia.scim.sdk.keycloak.custom.constants.ScimConstants;
import de.alrovia.scim.sdk.keycloak.entities.ScimExternalResourceMapping;
import de.alrovia.scim.sdk.keycloak.scim_client.provider.ScimClientProviderConfig;
import de.alrovia.scim.sdk.server.filter.AttributePathRoot;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * helps with the names under which SCIM attributes are stored in keycloak's attribute tables, with the attribute
 * selection of a request and with the ids that the users and groups have at remote SCIM providers
 */
public interface AttributeHelper
{

  /**
   * the name of the attribute in the database is its configured custom name or else its full name, e.g.
   * "urn:ietf:params:scim:schemas:core:2.0:User:name.givenName"
   *
   * @param schemaAttribute the attribute definition
   * @return the name under which the values of the attribute are stored
   */
  default String getDatabaseAttributeMappingName(SchemaAttribute schemaAttribute)
  {
    // A missing, blank or non-text custom name falls back to the full name: textValue gives null
    // for a non-text node, and the map then yields an empty optional. For example, a custom name
    // of " " gives the full resource name.
    return Optional.ofNullable(schemaAttribute.get(ScimConstants.AttributeNames.CUSTOM_ATTRIBUTE_NAME))
                   .map(customName -> customName.textValue())
                   .filter(StringUtils::isNotBlank)
                   .orElseGet(schemaAttribute::getFullResourceName);
  }

  /**
   * tells if an attribute belongs into a resource with the "attributes" and "excludedAttributes" parameters of a
   * request (RFC 7644 section 3.4.2.5)
   *
   * @param schemaAttribute the attribute to check
   * @param attributes the attributes the client asked for, empty or null for all
   * @param excludedAttributes the attributes the client does not want, may be null
   * @return true if the attribute is to be added to the resource
   */
  default boolean includeAttribute(SchemaAttribute schemaAttribute,
                                   List<SchemaAttribute> attributes,
                                   List<SchemaAttribute> excludedAttributes)
  {
    // Attributes returned "always" are added even if the client excluded them or asked for other
    // attributes.
    if (Returned.ALWAYS.equals(schemaAttribute.getReturned()))
    {
      return true;
    }
    // When attributes are given, excludedAttributes is ignored. An attribute matches if it was
    // asked for, if its parent was asked for ("name" brings "name.givenName"), or if one of its
    // sub-attributes was asked for ("name.givenName" brings "name" as its container).
    if (attributes != null && !attributes.isEmpty())
    {
      return attributes.stream()
                       .anyMatch(attribute -> attribute.equals(schemaAttribute)
                                              || attribute.equals(schemaAttribute.getParent())
                                              || schemaAttribute.equals(attribute.getParent()));
    }
    // Exclusion reaches the attribute and its direct sub-attributes only: excluding "name" drops
    // "name.givenName", but excluding "name.givenName" keeps "name".
    return excludedAttributes == null
           || excludedAttributes.stream()
                                .noneMatch(attribute -> attribute.equals(schemaAttribute)
                                                        || attribute.equals(schemaAttribute.getParent()));
  }

  /**
   * reads an attribute path like "name.givenName" or "emails[type eq \"work\"].value"
   *
   * @param resourceType the resource type the path belongs to
   * @param path the path
   * @return the parsed path or an empty optional if the path does not name an attribute of the resource type
   */
  default Optional<AttributePathRoot> parsePath(ResourceType resourceType, String path)
  {
    try
    {
      // Only a BadRequestException from parsing becomes an empty optional. Any other exception
      // still reaches the caller.
      return Optional.of(new AttributePathRoot(resourceType, path));
    }
    catch (BadRequestException ex)
    {
      return Optional.empty();
    }
  }

  /**
   * converts a value that is stored as text into a json value of the type of the attribute
   *
   * @param schemaAttribute the attribute definition
   * @param value the value as text, may be null
   * @return the json value
   */
  default JsonNode parseToJsonNode(SchemaAttribute schemaAttribute, String value)
  {
    // A missing stored value becomes a json null, not the text "null".
    if (value == null)
    {
      return NullNode.getInstance();
    }
    return switch (schemaAttribute.getType())
    {
      // Any text but "true" in any letter case gives false, e.g. "yes" gives false.
      case BOOLEAN -> BooleanNode.valueOf(Boolean.parseBoolean(value));
      // Text that is not a whole number, such as "1.5", throws a NumberFormatException that is not
      // caught here.
      case INTEGER -> LongNode.valueOf(Long.parseLong(value));
      // Accepts forms like "1e3", which gives 1000.0. Text that is not a number throws a
      // NumberFormatException.
      case DECIMAL -> DoubleNode.valueOf(Double.parseDouble(value));
      // All other attribute types keep the stored text as it is.
      default -> new TextNode(value);
    };
  }

  /**
   * @return the id the user of the given realm has at the remote SCIM provider
   */
  default Optional<String> getExternalUserId(KeycloakSession keycloakSession,
                                             String remoteProviderId,
                                             String realmId,
                                             String userId)
  {
    // The lookup is limited to the given realm.
    return findExternalResourceMapping(keycloakSession, remoteProviderId, realmId, ResourceAssignment.USERS, userId)
      .map(ScimExternalResourceMapping::getExternalResourceId);
  }

  /**
   * @return the id the user has at the remote SCIM provider
   */
  default Optional<String> getExternalUserId(KeycloakSession keycloakSession,
                                             String remoteProviderId,
                                             UserModel userModel)
  {
    // The realm is passed as null, so a mapping in any realm matches. This relies on local ids
    // being unique over all realms.
    return findExternalResourceMapping(keycloakSession,
                                       remoteProviderId,
                                       null,
                                       ResourceAssignment.USERS,
                                       userModel.getId())
      .map(ScimExternalResourceMapping::getExternalResourceId);
  }

  /**
   * @return the id the group of the given realm has at the remote SCIM provider
   */
  default Optional<String> getExternalGroupId(KeycloakSession keycloakSession,
                                              String remoteProviderId,
                                              String realmId,
                                              String groupId)
  {
    return findExternalResourceMapping(keycloakSession, remoteProviderId, realmId, ResourceAssignment.GROUPS, groupId)
      .map(ScimExternalResourceMapping::getExternalResourceId);
  }

  /**
   * @return the id the group has at the remote SCIM provider
   */
  default Optional<String> getExternalGroupId(KeycloakSession keycloakSession,
                                              String remoteProviderId,
                                              GroupModel groupModel)
  {
    return findExternalResourceMapping(keycloakSession,
                                       remoteProviderId,
                                       null,
                                       ResourceAssignment.GROUPS,
                                       groupModel.getId())
      .map(ScimExternalResourceMapping::getExternalResourceId);
  }

  /**
   * stores the id the user has at the remote SCIM provider
   */
  default void addExternalIdAttribute(KeycloakSession keycloakSession,
                                      ScimClientProviderConfig scimClientConfig,
                                      RealmModel realmModel,
                                      UserModel userModel,
                                      String externalId)
  {
    addExternalIdAttribute(keycloakSession,
                           scimClientConfig,
                           realmModel.getId(),
                           ResourceAssignment.USERS,
                           userModel.getId(),
                           externalId);
  }

  /**
   * stores the id the group has at the remote SCIM provider
   */
  default void addExternalIdAttribute(KeycloakSession keycloakSession,
                                      ScimClientProviderConfig scimClientConfig,
                                      RealmModel realmModel,
                                      GroupModel groupModel,
                                      String externalId)
  {
    addExternalIdAttribute(keycloakSession,
                           scimClientConfig,
                           realmModel.getId(),
                           ResourceAssignment.GROUPS,
                           groupModel.getId(),
                           externalId);
  }

  /**
   * stores the id a local user or group has at the remote SCIM provider, replacing the one stored before
   */
  default void addExternalIdAttribute(KeycloakSession keycloakSession,
                                      ScimClientProviderConfig scimClientConfig,
                                      String realmId,
                                      ResourceAssignment resourceAssignment,
                                      String localResourceId,
                                      String externalId)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // Reuses the stored mapping or persists a new one. Both are managed by the entity manager, so
    // setting the external id afterwards is written at flush without a merge.
    ScimExternalResourceMapping mapping = findExternalResourceMapping(keycloakSession,
                                                                      scimClientConfig.getId(),
                                                                      realmId,
                                                                      resourceAssignment,
                                                                      localResourceId)
      .orElseGet(() -> {
        ScimExternalResourceMapping newMapping = ScimExternalResourceMapping.builder()
                                                                            .scimRemoteProviderId(scimClientConfig.getId())
                                                                            .realmId(realmId)
                                                                            .resourceAssignment(resourceAssignment)
                                                                            .localResourceId(localResourceId)
                                                                            .build();
        entityManager.persist(newMapping);
        return newMapping;
      });
    mapping.setExternalResourceId(externalId);
  }

  /**
   * removes the id a local user or group has at the remote SCIM provider
   */
  default void deleteExternalId(KeycloakSession keycloakSession,
                                ScimClientProviderConfig scimClientConfig,
                                String realmId,
                                ResourceAssignment resourceAssignment,
                                String localResourceId)
  {
    EntityManager entityManager = keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
    // Without a stored mapping nothing happens. The found mapping comes from the session's entity
    // manager, so it can be removed directly.
    findExternalResourceMapping(keycloakSession, scimClientConfig.getId(), realmId, resourceAssignment, localResourceId)
      .ifPresent(entityManager::remove);
  }

  /**
   * @param realmId the realm of the resource or null for any, the local ids are unique over all realms
   * @return the stored mapping of the local resource to its remote resource
   */
  private Optional<ScimExternalResourceMapping> findExternalResourceMapping(KeycloakSession keycloakSession,
                                                                            String remoteProviderId,
                                                                            String realmId,
                                                                            ResourceAssignment resourceAssignment,
                                                                            String localResourceId)
  {
    // ":realmId is null" makes the realm condition optional. There is no ordering, so if several
    // rows match, which one findFirst returns is not defined.
    String jpql = """
                  select M from ScimExternalResourceMapping M
                   where M.scimRemoteProviderId = :remoteProviderId
                     and (:realmId is null or M.realmId = :realmId)
                     and M.resourceAssignment = :resourceAssignment
                     and M.localResourceId = :localResourceId
                  """;
    // No matching row gives an empty optional rather than an exception.
    return keycloakSession.getProvider(JpaConnectionProvider.class)
                          .getEntityManager()
                          .createQuery(jpql, ScimExternalResourceMapping.class)
                          .setParameter("remoteProviderId", remoteProviderId)
                          .setParameter("realmId", realmId)
                          .setParameter("resourceAssignment", resourceAssignment)
                          .setParameter("localResourceId", localResourceId)
                          .getResultStream()
                          .findFirst();
  }
}
