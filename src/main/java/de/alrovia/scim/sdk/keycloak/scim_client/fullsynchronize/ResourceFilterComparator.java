/*
 * Matches resources from the base side against resources fetched from a remote system, using a
 * configurable identifier attribute, and sorts the base resources into three outcomes.
 * splitByExistsAndNot indexes the remote list by identifier and looks up each base resource. It
 * compares each matched pair while leaving out the given attributes, and copies the remote id onto
 * the matched base resource as its externalId. getResourceValue supplies the identifier for both
 * sides. It reads either a simple attribute or the "value" of the single or primary entry of a
 * multivalued complex attribute. The base resources are modified in place.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.fullsynchronize;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.common.utils.ResourceComparator;
import de.alrovia.scim.sdk.server.schemas.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * comparator that is able to filter the different scenarios
 */
public interface ResourceFilterComparator<T extends ResourceNode>
{

  /**
   * Logs base resources that lack the identifier and are skipped during matching.
   */
  static final Logger log = LoggerFactory.getLogger(ResourceFilterComparator.class);

  /**
   * splits the resources into 3 groups:
   * <ul>
   * <li>only on base side</li>
   * <li>existing and non-identical resources on base and remote side</li>
   * <li>existing resources on base remote side, but identical to each other</li>
   * </ul>
   * 
   *
   * @return a triple with those 3 resource lists
   */
  default Triple<List<T>, List<T>, Map<T, String>> splitByExistsAndNot(List<T> baseList,
                                                                       List<T> compareList,
                                                                       ResourceType resourceType,
                                                                       List<SchemaAttribute> attributesToIgnoreInComparison,
                                                                       SchemaAttribute identifierAttribute)
  {
    // all resources that exist on both systems, but the attributes are not identical
    List<T> existingButUnequalResources = Collections.synchronizedList(new ArrayList<>());
    // all resources that exist on both systems but are identical
    Map<T, String> resourcesToIgnore = Collections.synchronizedMap(new HashMap<>());

    // Indexes remote resources by identifier value, falling back to the remote id when a resource
    // has no identifier. The orElse argument is evaluated eagerly, so getId().get() runs for every
    // remote resource. Collectors.toMap throws IllegalStateException if two remote resources
    // produce the same key.
    final Map<String, T> identifierCompareMap = compareList.stream()
                                                           .collect(Collectors.toMap(r -> this.getResourceValue(r,
                                                                                                                identifierAttribute)
                                                                                              .orElse(r.getId().get()),
                                                                                     r -> r));
    // One comparator is built per call and reused for every pair. It is configured with the main
    // schema, all extensions of the resource type, and the attribute list with EXCLUDE handling.
    ResourceComparator resourceComparator = new ResourceComparator(resourceType.getMainSchema(),
                                                                   resourceType.getAllSchemaExtensions(),
                                                                   attributesToIgnoreInComparison,
                                                                   ResourceComparator.AttributeHandlingType.EXCLUDE);
    for ( int i = 0 ; i < baseList.size() ; i++ )
    {
      T baseResource = baseList.get(i);
      String baseResourceId = baseResource.getId().get();
      Optional<String> baseUniqueIdentifier = getResourceValue(baseResource, identifierAttribute);
      // A base resource without an identifier is added to neither result list, so the subtraction
      // at the end places it among the not-existing resources.
      if (baseUniqueIdentifier.isEmpty())
      {
        log.warn("Cannot synchronize resource with id '{}' of type '{}' for missing identifierAttribute '{}'",
                 baseResourceId,
                 identifierAttribute.getSchema().getName().orElse(null),
                 identifierAttribute.getName());
        continue;
      }
      T compareResource = identifierCompareMap.get(baseUniqueIdentifier.get());
      if (compareResource != null)
      {
        String externalId = compareResource.getId().get();
        Optional<String> compareUniqueIdentifier = getResourceValue(compareResource, identifierAttribute);
        boolean isUniqueIdentifierEqual = StringUtils.equals(baseUniqueIdentifier.get(),
                                                             compareUniqueIdentifier.get());
        // externalId is set only when the identifiers read from both sides are equal.
        if (isUniqueIdentifierEqual)
        {
          boolean isResourceEqual = resourceComparator.equals(baseResource, compareResource);
          if (isResourceEqual)
          {
            resourcesToIgnore.put(baseResource, "Resource is identical to resource on remote system");
          }
          else
          {
            existingButUnequalResources.add(baseResource);
          }
          // Both identical and differing matches receive the remote id, so later updates can
          // address the remote resource.
          baseResource.setExternalId(externalId);
        }
      }
    }
    // Not-existing resources are the base list minus both matched groups, using T's equals. For
    // example, if base is [A, B, C], A matches identically, B matches with differences and C has
    // no remote counterpart, the result is ([B], [C], {A: message}). The first element holds
    // differing matches and the second holds unmatched resources.
    List<T> notExistingResources = new ArrayList<>(baseList);
    notExistingResources.removeAll(existingButUnequalResources);
    notExistingResources.removeAll(new ArrayList<>(resourcesToIgnore.keySet()));
    return Triple.of(existingButUnequalResources, notExistingResources, resourcesToIgnore);
  }

  /**
   * gets the resources uniqueIdentifier
   * 
   * @param resource the resource containing the attribute
   * @param identifierAttribute the attribute to check
   * @return the value of this attribute
   */
  default Optional<String> getResourceValue(T resource, SchemaAttribute identifierAttribute)
  {
    if (identifierAttribute.isMultivaluedComplexAttribute())
    {
      ArrayNode arrayNode = (ArrayNode)resource.get(identifierAttribute.getName());
      // A missing or empty array means there is no identifier.
      if (arrayNode == null || arrayNode.isEmpty())
      {
        return Optional.empty();
      }
      // A single entry is used as the identifier whatever its primary flag says.
      ObjectNode primaryNode = arrayNode.size() == 1 ? (ObjectNode)arrayNode.get(0) : null;
      SchemaAttribute valueAttribute = identifierAttribute.getSubAttribute("value");
      SchemaAttribute primaryAttribute = identifierAttribute.getSubAttribute("primary");
      if (primaryNode == null)
      {
        for ( JsonNode complexNode : arrayNode )
        {
          // A missing primary field, or one that is not a boolean node, counts as false because
          // booleanValue returns false for non-boolean nodes.
          boolean isPrimary = Optional.ofNullable(complexNode.get(primaryAttribute.getName()))
                                      .map(JsonNode::booleanValue)
                                      .orElse(false);
          if (isPrimary)
          {
            // The first entry marked primary wins. A missing or non-text value gives an empty
            // Optional, because textValue returns null and Optional.map turns that into empty.
            return Optional.ofNullable(complexNode.get(valueAttribute.getName())).map(JsonNode::textValue);
          }
        }
        // several entries but none of them is marked as primary
        return Optional.empty();
      }
      return Optional.ofNullable(primaryNode.get(valueAttribute.getName())).map(JsonNode::textValue);
    }
    else
    {
      // For a simple attribute, the attribute's text value is the identifier. A missing or
      // non-text node gives an empty result.
      return Optional.ofNullable(resource.get(identifierAttribute.getName())).map(JsonNode::textValue);
    }
  }
}
