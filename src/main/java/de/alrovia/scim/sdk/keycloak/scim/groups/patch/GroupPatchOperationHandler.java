package de.alrovia.scim.sdk.keycloak.scim.groups.patch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.resources.Group;
import de.alrovia.scim.sdk.common.resources.multicomplex.Member;
import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.scim.groups.AbstractGroupConverterScimToDatabase;
import de.alrovia.scim.sdk.keycloak.scim.patch.AbstractPatchOperationHandler;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.filter.FilterResourceResolver;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.PatchOperation;
import de.alrovia.scim.sdk.server.patch.operations.SimpleAttributeOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.keycloak.models.GroupModel;

/**
 * handles the patch-operations for a single group. The name and the members are fields and relations of the keycloak
 * group, all other attributes are stored in the group attributes
 */
public class GroupPatchOperationHandler extends AbstractPatchOperationHandler<Group>
{

  /**
   * the group db object for patch handling
   */
  private final AbstractGroupConverterScimToDatabase groupConverter;

  public GroupPatchOperationHandler(ResourceHandler<Group> resourceHandler,
                                    AbstractGroupConverterScimToDatabase groupConverter,
                                    Context context)
  {
    super(resourceHandler, context);
    this.groupConverter = groupConverter;
  }

  @Override
  protected Map<String, List<String>> getAttributes()
  {
    return groupConverter.getGroupModel().getAttributes();
  }

  @Override
  protected void setAttribute(String attributeName, List<String> attributeValues)
  {
    groupConverter.getGroupModel().setAttribute(attributeName, attributeValues);
  }

  @Override
  protected void removeAttribute(String attributeName)
  {
    groupConverter.getGroupModel().removeAttribute(attributeName);
  }

  /**
   * the displayName is the name of the keycloak group
   */
  @Override
  public boolean handleOperation(String resourceId, SimpleAttributeOperation simpleAttributeOperation)
  {
    // Only displayName is handled here. Every other simple attribute goes to the generic handling
    // on the group attributes.
    if (!"displayName".equals(simpleAttributeOperation.getAttributePath().getDirectlyReferencedAttribute().getName()))
    {
      return super.handleOperation(resourceId, simpleAttributeOperation);
    }
    return executeAndAddAdminEvent(resourceId, () -> {
      GroupModel groupModel = groupConverter.getGroupModel();
      List<String> newValues = simpleAttributeOperation.getValueStringList();
      // A remove, or a replace without a value, is rejected, because the group must keep a name.
      if (simpleAttributeOperation.isRemoveOp() || newValues.isEmpty())
      {
        throw new BadRequestException("Attribute displayName cannot be removed", "mutability");
      }
      // An unchanged name returns false, so the operation counts as no change.
      if (StringUtils.equals(groupModel.getName(), newValues.get(0)))
      {
        return false;
      }
      // Only the first value is used when several are given.
      groupModel.setName(newValues.get(0));
      return true;
    }, simpleAttributeOperation);
  }

  /**
   * the members are the user members and the sub-groups of the keycloak group
   */
  @Override
  public boolean handleOperation(String resourceId, MultivaluedComplexAttributeOperation operation)
  {
    if (!"members".equals(operation.getSchemaAttribute().getName()))
    {
      return super.handleOperation(resourceId, operation);
    }
    return executeAndAddAdminEvent(resourceId, () -> handleMembers(operation), operation);
  }

  /**
   * adds the given members, removes the members that match the filter or replaces the members that match the filter
   * with the given members. Without a filter remove and replace apply to all members
   *
   * @return true if a membership was changed
   */
  private boolean handleMembers(MultivaluedComplexAttributeOperation operation)
  {
    // Current members are taken as a snapshot before any change, so later steps compare against
    // the state before this operation.
    Set<String> currentUserIds = new HashSet<>(groupConverter.getCurrentUserMemberIds());
    Set<String> currentGroupIds = new HashSet<>(groupConverter.getCurrentGroupMemberIds());
    List<Member> newMembers = new ArrayList<>();
    // A remove operation carries no values, so its values node is never read.
    if (!operation.isRemoveOp())
    {
      operation.getValuesNode().forEach(node -> newMembers.add(JsonHelper.copyResourceToObject(node, Member.class)));
    }
    Triple<List<String>, List<String>, List<String>> newMemberIds = groupConverter.splitMembersByType(newMembers);
    Set<String> newUserIds = new HashSet<>(newMemberIds.getLeft());
    // Ids in the right list are added to both the user set and the group set, so they are compared
    // against both kinds of current members.
    newUserIds.addAll(newMemberIds.getRight());
    Set<String> newGroupIds = new HashSet<>(newMemberIds.getMiddle());
    newGroupIds.addAll(newMemberIds.getRight());

    Set<String> userIdsToRemove = new HashSet<>();
    Set<String> groupIdsToRemove = new HashSet<>();
    // Add never removes anything. Remove and replace drop the targeted members, but keep those
    // that are given again. Example: users {a,b} replaced by [b,c] without a filter removes {a}
    // and adds {c}.
    if (!operation.isAddOp())
    {
      currentUserIds.stream().filter(id -> isTarget(operation, id, "User")).forEach(userIdsToRemove::add);
      currentGroupIds.stream().filter(id -> isTarget(operation, id, "Group")).forEach(groupIdsToRemove::add);
      userIdsToRemove.removeAll(newUserIds);
      groupIdsToRemove.removeAll(newGroupIds);
    }
    // Members already present are not added again.
    newUserIds.removeAll(currentUserIds);
    newGroupIds.removeAll(currentGroupIds);

    // Removals run before additions. Each call stands left of "|| wasChanged", so an earlier
    // change never skips a later call.
    boolean wasChanged = !userIdsToRemove.isEmpty() && groupConverter.removeUserMemberships(userIdsToRemove);
    wasChanged = !groupIdsToRemove.isEmpty() && groupConverter.removeGroupsFromParent(groupIdsToRemove) || wasChanged;
    wasChanged = !newUserIds.isEmpty() && groupConverter.addNewUserMemberships(newUserIds) || wasChanged;
    return groupConverter.addNewGroupMemberships(newGroupIds) || wasChanged;
  }

  /**
   * @return true if the member is matched by the filter of the operation or if the operation has no filter
   */
  private boolean isTarget(PatchOperation<ArrayNode> operation, String memberId, String type)
  {
    // Without a filter, every current member is a target.
    if (!operation.isWithFilter())
    {
      return true;
    }
    // The member has only value and type set, so the filter can only match on these two
    // sub-attributes.
    JsonNode member = Member.builder().value(memberId).type(type).build();
    return FilterResourceResolver.isElementMatching(member, operation.getAttributePath().getChild());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addAdditionalElementsBeforeFiltering(Map<Integer, Map<String, List<String>>> existingAttributes,
                                                      PatchOperation operation)
  {
    // groups have no attributes that need additional elements
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean removeSpecialHandledAttribute(Integer matchingIndex,
                                                  Map<Integer, Map<String, List<String>>> attributeIndexMappings,
                                                  Map<String, List<String>> matchingComplexNode,
                                                  PatchOperation operation)
  {
    // Groups have no attributes with special removal handling.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean replaceSpecialHandledAttribute(Map<Integer, Map<String, List<String>>> elementsToUpdate,
                                                   ArrayNode elementsToAdd,
                                                   PatchOperation operation)
  {
    // Groups have no attributes with special replace handling.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Group getPatchedResource(String id)
  {
    // Only the id is set on the returned group.
    return Group.builder().id(id).build();
  }
}
