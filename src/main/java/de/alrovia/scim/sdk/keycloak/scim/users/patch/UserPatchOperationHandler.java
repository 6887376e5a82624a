package de.alrovia.scim.sdk.keycloak.scim.users.patch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.keycloak.custom.resources.ScimKeycloakUser;
import de.alrovia.scim.sdk.keycloak.scim.patch.AbstractPatchOperationHandler;
import de.alrovia.scim.sdk.keycloak.scim.users.UserConverterScimToDatabase;
import de.alrovia.scim.sdk.keycloak.scim.users.UserHandler;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.patch.operations.MultivaluedComplexAttributeOperation;
import de.alrovia.scim.sdk.server.patch.operations.PatchOperation;
import de.alrovia.scim.sdk.server.patch.operations.SimpleAttributeOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

/**
 * handles the patch-operations for a single user
 */
public class UserPatchOperationHandler extends AbstractPatchOperationHandler<ScimKeycloakUser>
{

  /**
   * the user db object for patch handling
   */
  private final UserConverterScimToDatabase userConverter;

  /**
   * the current attributes (database representation)
   */
  private Map<String, List<String>> attributes;

  public UserPatchOperationHandler(ResourceHandler<ScimKeycloakUser> resourceHandler,
                                   UserConverterScimToDatabase userConverter,
                                   Context context)
  {
    super(resourceHandler, context);
    this.userConverter = userConverter;
    // Cached view of the user's stored attributes. setAttribute and removeAttribute keep it in
    // step with the user model so later lookups in the same patch see earlier changes.
    this.attributes = userConverter.getUserModel().getAttributes();
  }

  @Override
  protected Map<String, List<String>> getAttributes()
  {
    // Loads the map from the user model again if the cached reference is null.
    if (attributes == null)
    {
      attributes = userConverter.getUserModel().getAttributes();
    }
    return attributes;
  }

  /**
   * will set the given user-attribute
   */
  @Override
  protected void setAttribute(String attributeName, List<String> attributeValues)
  {
    // Writes to the user model and to the cached map. Without the second write, containsKey checks
    // later in the same request would still see the old state.
    userConverter.getUserModel().setAttribute(attributeName, attributeValues);
    getAttributes().put(attributeName, attributeValues);
  }

  /**
   * will remove the given user attribute
   */
  @Override
  protected void removeAttribute(String attributeName)
  {
    // Removes from both the model and the cached map, for the same reason as in setAttribute.
    userConverter.getUserModel().removeAttribute(attributeName);
    getAttributes().remove(attributeName);
  }

  /**
   * this method will fully handle the patch-operation
   *
   * @param simpleAttributeOperation the patch operation that was received
   * @return true if the resource was changed, false if nothing was changed
   */
  @Override
  public boolean handleOperation(String resourceId, SimpleAttributeOperation simpleAttributeOperation)
  {
    SchemaAttribute schemaAttribute = simpleAttributeOperation.getAttributePath().getDirectlyReferencedAttribute();
    // Attributes that the user model stores as dedicated fields are handled here. Every other
    // simple attribute goes through the generic handling in the superclass.
    if (schemaAttribute.getFullResourceName()
                       .equals(String.format("%s:%s",
                                             "urn:ietf:params:scim:schemas:core:2.0:User",
                                             "userName")))
    {
      // Each branch runs inside executeAndAddAdminEvent. Its boolean result reports whether the
      // user was changed.
      return executeAndAddAdminEvent(resourceId, () -> {
        // fail if attribute does not support deletion
        if (simpleAttributeOperation.isRemoveOp())
        {
          throw new BadRequestException("Attribute username cannot be removed", "mutability");
        }
        else
        {
          UserModel userModel = userConverter.getUserModel();
          // Only the first value of the operation is used as the new username.
          String newUsername = simpleAttributeOperation.getValueStringList().get(0);
          // The comparison ignores case, so a change in case only (for example "Alice" to "alice")
          // is not applied and the operation reports no change.
          if (!StringUtils.equalsIgnoreCase(userModel.getUsername(), newUsername))
          {
            userModel.setUsername(newUsername);
            return true;
          }
          else
          {
            return false;
          }
        }
      }, simpleAttributeOperation);
    }
    else if (schemaAttribute.getFullResourceName()
                            .equals(String.format("%s:%s",
                                                  "urn:ietf:params:scim:schemas:core:2.0:User",
                                                  "active")))
    {
      return executeAndAddAdminEvent(resourceId, () -> {
        UserModel userModel = userConverter.getUserModel();
        // The current state is passed as a one-element list. A null value list, as on remove,
        // disables the user rather than leaving it unchanged.
        return setSimpleAttribute(simpleAttributeOperation,
                                  List.of(userModel.isEnabled()),
                                  newValues -> userModel.setEnabled(newValues != null && newValues.get(0)));
      }, simpleAttributeOperation);
    }
    else if (schemaAttribute.getFullResourceName()
                            .equals(String.format("%s:%s.%s",
                                                  "urn:ietf:params:scim:schemas:core:2.0:User",
                                                  "name",
                                                  "givenName")))
    {
      return executeAndAddAdminEvent(resourceId, () -> {
        UserModel userModel = userConverter.getUserModel();
        // givenName is checked against the attribute's mutability before any change is applied.
        checkImmutability(userModel.getFirstName(), simpleAttributeOperation);
        return setSimpleAttribute(simpleAttributeOperation,
                                  Optional.ofNullable(userModel.getFirstName())
                                          .map(List::of)
                                          .orElseGet(Collections::emptyList),
                                  newValues -> userModel.setFirstName(newValues == null ? null : newValues.get(0)));
      }, simpleAttributeOperation);
    }
    else if (schemaAttribute.getFullResourceName()
                            .equals(String.format("%s:%s.%s",
                                                  "urn:ietf:params:scim:schemas:core:2.0:User",
                                                  "name",
                                                  "familyName")))
    {
      return executeAndAddAdminEvent(resourceId, () -> {
        UserModel userModel = userConverter.getUserModel();
        return setSimpleAttribute(simpleAttributeOperation,
                                  Optional.ofNullable(userModel.getLastName())
                                          .map(List::of)
                                          .orElseGet(Collections::emptyList),
                                  newValues -> userModel.setLastName(newValues == null ? null : newValues.get(0)));
      }, simpleAttributeOperation);
    }
    else if (schemaAttribute.getFullResourceName()
                            .equals(String.format("%s:%s",
                                                  "urn:ietf:params:scim:schemas:core:2.0:User",
                                                  "emailVerified")))
    {
      return executeAndAddAdminEvent(resourceId, () -> {
        UserModel userModel = userConverter.getUserModel();
        // A null value list sets emailVerified to false.
        return setSimpleAttribute(simpleAttributeOperation,
                                  List.of(userModel.isEmailVerified()),
                                  newValues -> userModel.setEmailVerified(newValues != null && newValues.get(0)));
      }, simpleAttributeOperation);
    }
    else if (schemaAttribute.getFullResourceName()
                            .equals(String.format("%s:%s",
                                                  "urn:ietf:params:scim:schemas:core:2.0:User",
                                                  "password")))
    {
      return executeAndAddAdminEvent(resourceId, () -> {
        // Password changes depend on the service provider's change-password configuration. With it
        // disabled, every password operation is rejected.
        if (resourceHandler.getServiceProvider().getChangePasswordConfig().isSupported())
        {
          UserModel userModel = userConverter.getUserModel();
          if (simpleAttributeOperation.isRemoveOp())
          {
            throw new BadRequestException("Removing credentials is not supported");
          }
          else
          {
            UserHandler.setPassword(simpleAttributeOperation.getValueStringList().get(0), userModel);
          }
        }
        else
        {
          throw new BadRequestException("Change password not supported");
        }
        // A successful password set is always reported as a change, because the old password is
        // never compared.
        return true;
      }, simpleAttributeOperation);
    }
    else
    {
      return super.handleOperation(resourceId, simpleAttributeOperation);
    }
  }

  /**
   * this method will fully handle the patch-operation
   *
   * @param operation the patch operation that was received
   * @return true if the resource was changed, false if nothing was changed
   */
  @Override
  public boolean handleOperation(String resourceId, MultivaluedComplexAttributeOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getSchemaAttribute();
    if (schemaAttribute.getFullResourceName()
                       .equals(String.format("%s:%s",
                                             "urn:ietf:params:scim:schemas:core:2.0:User",
                                             "realmRoles")))
    {
      // Realm role memberships are delegated to a dedicated handler. The admin event is recorded
      // as a realm role mapping rather than as a user change.
      return executeAndAddAdminEvent(resourceId, () -> {
        KeycloakSession keycloakSession = getKeycloakSession(context);
        UserRealmRolePatchHandler userRealmRolePatchHandler = new UserRealmRolePatchHandler(keycloakSession,
                                                                                            userConverter,
                                                                                            operation);

        return userRealmRolePatchHandler.handleRealmRoleMemberships();
      }, operation, ResourceType.REALM_ROLE_MAPPING);
    }
    else
    {
      return super.handleOperation(resourceId, operation);
    }
  }

  /**
   * this attribute will handle the special case in the patch-handling of users where we have to explicitly set the
   * primary email
   */
  @Override
  protected void addAdditionalElementsBeforeFiltering(Map<Integer, Map<String, List<String>>> existingAttributes,
                                                      PatchOperation operation)
  {
    addPrimaryEmailAttribute(existingAttributes, operation);
  }

  /**
   * this method will search among existing elements for the primary email element if this method cannot find it the
   * email element will be added
   */
  private void addPrimaryEmailAttribute(Map<Integer, Map<String, List<String>>> existingAttributes,
                                        PatchOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getAttributePath().getSchemaAttribute();
    // Only the emails attribute needs this extra element. The primary email lives in the user
    // model's email field, not in the indexed attributes.
    boolean isEmailsAttribute = "emails".equals(schemaAttribute.getName());

    if (!isEmailsAttribute)
    {
      return;
    }

    UserModel userModel = userConverter.getUserModel();

    // With no email on the user, there is no primary element to add.
    if (StringUtils.isBlank(userModel.getEmail()))
    {
      // the user has no primary email
      return;
    }

    String primaryMapping = getDatabaseAttributeMappingName(schemaAttribute.getSubAttribute("primary"));
    String valueMapping = getDatabaseAttributeMappingName(schemaAttribute.getSubAttribute("value"));

    // The primary element is the one whose primary list contains "true". If several match, any one
    // of them may be chosen.
    Map<String, List<String>> primaryElement = existingAttributes.values().stream().filter(attribute -> {
      List<String> attributeValue = Optional.ofNullable(attribute.get(primaryMapping)).orElseGet(ArrayList::new);
      return attributeValue.contains(Boolean.TRUE.toString());
    }).findAny().orElseGet(HashMap::new);

    // Creates a synthetic primary element from the user's email so that filters such as
    // emails[primary eq true] can match it during filtering.
    if (primaryElement.isEmpty())
    {
      // we have no primary email so create one
      Map<String, List<String>> primaryEmail = new HashMap<>();
      // Mutable lists are used so that later patch steps can change the element in place.
      primaryEmail.put(primaryMapping, new ArrayList<>(List.of(Boolean.TRUE.toString())));
      primaryEmail.put(valueMapping, Optional.ofNullable(userModel.getEmail()).map(email -> {
        List<String> emailValue = new ArrayList<>();
        emailValue.add(email);
        return emailValue;
      }).orElseGet(ArrayList::new));
      // Puts the synthetic element at one index not already used by existing elements, so it never
      // overwrites a stored element.
      int freeIndex = getNextFreeIndexes(existingAttributes.keySet(), 1).get(0);
      existingAttributes.put(freeIndex, primaryEmail);
    }
    else
    {
      // we have a primary element but the email might have been changed by the patch request so we must override
      // the old value with the email of the user
      List<String> primaryValue = primaryElement.get(valueMapping);
      if (primaryValue == null)
      {
        primaryValue = new ArrayList<>();
        primaryElement.put(valueMapping, primaryValue);
      }
      else
      {
        // The stored value may be stale, so it is replaced with the email currently on the user
        // model.
        primaryValue.clear();
      }
      primaryValue.add(userModel.getEmail());
    }
  }

  /**
   * this method is used to handle the special case of the user-resource where the primary email must be removed when
   * removing the email attribute
   */
  @Override
  protected boolean removeSpecialHandledAttribute(Integer matchingIndex,
                                                  Map<Integer, Map<String, List<String>>> attributeIndexMappings,
                                                  Map<String, List<String>> matchingComplexNode,
                                                  PatchOperation operation)
  {
    return handleRemoveOnPrimaryEmail(matchingIndex, matchingComplexNode, operation);
  }

  /**
   * this method is used to handle the special case of the user-resource where email attributes cannot be patched
   * directly
   *
   * @param elementsToUpdate the elements that match the given patch operations filter
   * @param elementsToAdd a collection of elements that must be added because no matching element could be found for
   *          the filter
   * @param operation the patch operation that was received from the client
   */
  @Override
  protected boolean replaceSpecialHandledAttribute(Map<Integer, Map<String, List<String>>> elementsToUpdate,
                                                   ArrayNode elementsToAdd,
                                                   PatchOperation operation)
  {
    return replacePrimaryEmailAttribute(elementsToUpdate, operation);
  }

  /**
   * removes the primary email of the user if the remove operation targets the primary email element
   */
  private boolean handleRemoveOnPrimaryEmail(Integer matchingIndex,
                                             Map<String, List<String>> matchingComplexNode,
                                             PatchOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getAttributePath().getSchemaAttribute();
    boolean isEmailsAttribute = "emails".equals(schemaAttribute.getName());

    if (!isEmailsAttribute)
    {
      return false;
    }
    String primaryMapping = getDatabaseAttributeMappingName(schemaAttribute.getSubAttribute("primary"));

    List<String> primaryElement = matchingComplexNode.get(primaryMapping);
    // Only the first entry of the primary list is checked, compared case-insensitively against
    // "true".
    boolean isPrimaryTargeted = primaryElement != null && Boolean.TRUE.toString().equals(primaryElement.get(0)
                                                                                                       .toLowerCase());

    if (!isPrimaryTargeted)
    {
      return false;
    }

    UserModel userModel = userConverter.getUserModel();

    if (operation.isReferencingSubAttribute())
    {
      // a sub-attribute value like emails[primary eq true].value must be removed
      // this method has to find out if the sub-attribute is matching any of the primary email sub-attributes

      boolean wasChanged = false;
      SchemaAttribute subAttribute = operation.getDirectlyReferencedAttribute();
      // Removing the primary element's value clears the user's email. It also drops every stored
      // attribute of that element that exists in the cached map.
      if ("value".equals(subAttribute.getName()))
      {
        // primary value
        userModel.setEmail(null);
        wasChanged = true;

        matchingComplexNode.forEach((attributeName, valueList) -> {
          // Only names present in the cached map are removed. This avoids reporting or doing
          // removals for attributes that were never stored.
          String indexedAttributeName = getIndexedAttributeName(matchingIndex, attributeName);
          if (attributes.containsKey(indexedAttributeName))
          {
            removeAttribute(indexedAttributeName);
          }
        });
      }
      else
      {
        // a primary subattribute with an index emails.91.primary
        String attributeName = getIndexedAttributeName(matchingIndex,
                                                       getDatabaseAttributeMappingName(subAttribute));

        if (attributes.containsKey(attributeName))
        {
          removeAttribute(attributeName);
          wasChanged = true;
        }

        // always set value back to the attribute value otherwise we might delete the primary email by
        // accident which would be wrong according to the scim specification
        if ("primary".equals(subAttribute.getName()))
        {
          String email = userModel.getEmail();
          if (StringUtils.isNotBlank(email))
          {
            userModel.setEmail(null);
            wasChanged = true;
          }

          // The address is written back as the indexed value of the same element, so it stays in
          // the list as a non-primary email.
          SchemaAttribute valueAttribute = subAttribute.getParent().getSubAttribute("value");
          String valueAttributeName = getIndexedAttributeName(matchingIndex,
                                                              getDatabaseAttributeMappingName(valueAttribute));
          List<String> oldEmailEntry = attributes.get(valueAttributeName);
          // The value is rewritten only when the user has an email and it is missing or differs.
          if (StringUtils.isNotBlank(email)
              && (oldEmailEntry == null || !StringUtils.equals(email, oldEmailEntry.get(0))))
          {
            setAttribute(valueAttributeName, List.of(email));
            wasChanged = true;
          }

        }
      }
      return wasChanged;
    }
    else
    {
      // the array should be removed directly so the primary email of the user is removed
      boolean isPrimaryEmailPresent = StringUtils.isNotBlank(userModel.getEmail());
      // Removing the whole element clears the user's email. This counts as a change only if an
      // email was set.
      if (isPrimaryEmailPresent)
      {
        userModel.setEmail(null);
        return true;
      }
    }
    return false;
  }

  /**
   * this method will handle the acceptance of the primary email attribute in the user resource. The problem is
   * that we can only store a single email in the user database but scim handles multiple emails in the emails
   * attribute. So when any other email that is not the primary email of the user will be changed it will fail
   * this method checks if this special case has to be handled and actually achieves this.
   */
  private boolean replacePrimaryEmailAttribute(Map<Integer, Map<String, List<String>>> elementsToUpdate,
                                               PatchOperation<ArrayNode> operation)
  {
    SchemaAttribute schemaAttribute = operation.getAttributePath().getSchemaAttribute();
    boolean isEmailsAttribute = "emails".equals(schemaAttribute.getName());

    if (!isEmailsAttribute)
    {
      return false;
    }

    String newValue = null;
    // A single value that is not an array is wrapped in a one-element array, so the loop below
    // handles both shapes the same way.
    ArrayNode operationValuesNode = operation.getValuesNode() instanceof ArrayNode ? operation.getValuesNode() : null;
    if (operationValuesNode == null)
    {
      operationValuesNode = new ArrayNode(JsonNodeFactory.instance);
      operationValuesNode.add(operation.getValuesNode());
    }

    String primaryMapping = getDatabaseAttributeMappingName(schemaAttribute.getSubAttribute("primary"));

    // Checks whether any element selected by the filter is the primary one.
    boolean isPrimaryEmailInFilter = elementsToUpdate.entrySet().stream().anyMatch(mapEntry -> {
      List<String> primaryValue = mapEntry.getValue().get(primaryMapping);
      boolean mustBeUpdated = primaryValue != null && Boolean.TRUE.toString().equals(primaryValue.get(0));
      return mustBeUpdated;
    });

    // If the target is a non-primary email and the user already has one, returning false leaves
    // the operation to the generic handling.
    if (!isPrimaryEmailInFilter && StringUtils.isNotBlank(userConverter.getUserModel().getEmail()))
    {
      // no matter what the user has provided we cannot update the primary email of the user because this would
      // leave the resource in an invalid state
      return false;
    }

    UserModel userModel = userConverter.getUserModel();

    // try to find the new value in the request
    for (JsonNode emailNode : operationValuesNode)
    {
      if (operation.getSchemaAttribute().isComplexAttribute())
      {
        // An element counts as primary if the operation has a filter (the filter already targets
        // the primary element), if it carries primary=true, or if it is the only value given.
        boolean isPrimary = operation.isWithFilter()
                            || Optional.ofNullable(emailNode.get("primary"))
                                       .map(JsonNode::booleanValue)
                                       .orElse(operationValuesNode.size() == 1);
        if (isPrimary)
        {
          ObjectNode complexNode = (ObjectNode)emailNode;
          String value = complexNode.get("value").textValue();
          // Blank values do not overwrite a value found earlier. Among several primary candidates,
          // the last non-blank one wins.
          newValue = StringUtils.isNotBlank(value) ? value : newValue;
        }
      }
      else
      {
        // For a value given directly rather than as a complex element, it is used when the filter
        // targets the primary email's value, or when the user has no email yet and the value is
        // not JSON null.
        if ((isPrimaryEmailInFilter && operation.getSchemaAttribute().getName().equals("value"))
            || (StringUtils.isBlank(userModel.getEmail()) && !emailNode.isNull()))
        {
          newValue = emailNode.textValue();
        }
      }
    }

    // No primary address was found in the request, so the existing email is removed from the user.
    if (newValue == null && StringUtils.isNotBlank(userModel.getEmail()))
    {
      // we have found no primary email in the attributes so we have to remove the email from the user
      userModel.setEmail(null);
      return true;
    }
    else if (newValue != null)
    {
      // we have found the email attribute so we can set the value on the user
      String oldEmail = userModel.getEmail();
      // The email is set only if it differs from the old one, so an unchanged email is not
      // reported as a change.
      if (!StringUtils.equals(oldEmail, newValue))
      {
        // only set a new value if some old value is set different to the new value
        userModel.setEmail(newValue);
        return true;
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ScimKeycloakUser getPatchedResource(String id)
  {
    // Returns only a resource carrying the id.
    return ScimKeycloakUser.builder().id(id).build();
  }
}
