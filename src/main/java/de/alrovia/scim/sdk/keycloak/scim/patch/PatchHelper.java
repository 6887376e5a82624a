package de.alrovia.scim.sdk.keycloak.scim.patch;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.enums.Mutability;
import de.alrovia.scim.sdk.common.constants.enums.Type;
import de.alrovia.scim.sdk.common.exceptions.BadRequestException;
import de.alrovia.scim.sdk.common.schemas.SchemaAttribute;
import de.alrovia.scim.sdk.server.patch.operations.SimpleAttributeOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * helper methods for patch-operations on attributes that are stored as lists of string values or as fields of the
 * keycloak models
 */
public interface PatchHelper
{

  /**
   * compares a json value of a patch-operation with the stored values of an attribute
   *
   * @param schemaAttribute the compared attribute
   * @param newNode the new value or array of values, may be null
   * @param currentValues the stored values, may be null
   * @return true if both hold the same values in any order
   */
  default boolean isSimpleAttributeEqual(SchemaAttribute schemaAttribute, JsonNode newNode, List<String> currentValues)
  {
    // A null node and a JSON null both count as no value; array elements and a single value are
    // compared as text.
    List<String> newValues = new ArrayList<>();
    if (newNode != null && newNode.isArray())
    {
      newNode.forEach(node -> newValues.add(node.asText()));
    }
    else if (newNode != null && !newNode.isNull())
    {
      newValues.add(newNode.asText());
    }
    List<String> oldValues = Optional.ofNullable(currentValues).orElseGet(ArrayList::new);
    // The order is ignored: new ["b","a"] against stored ["a","b"] is equal, while any value
    // against stored null or empty is not.
    return newValues.size() == oldValues.size() && new HashSet<>(oldValues).containsAll(newValues);
  }

  /**
   * refuses to change an immutable attribute that has already a value
   *
   * @param currentValue the current value of the attribute
   * @param operation the patch-operation on the attribute
   */
  default void checkImmutability(String currentValue, SimpleAttributeOperation operation)
  {
    SchemaAttribute schemaAttribute = operation.getAttributePath().getDirectlyReferencedAttribute();
    // Mutable attributes, and an immutable one that has no value yet, may be written freely.
    if (!Mutability.IMMUTABLE.equals(schemaAttribute.getMutability()) || StringUtils.isEmpty(currentValue))
    {
      return;
    }
    List<String> newValues = operation.getValueStringList();
    // A remove, an empty value or a different first value all count as a change. Only sending the
    // stored value again passes.
    if (operation.isRemoveOp() || newValues.isEmpty() || !currentValue.equals(newValues.get(0)))
    {
      throw new BadRequestException(String.format("The immutable attribute '%s' cannot be changed",
                                                  schemaAttribute.getFullResourceName()),
                                    "mutability");
    }
  }

  /**
   * sets the new value of a simple attribute that is stored as a field of a keycloak model
   *
   * @param operation the patch-operation on the attribute
   * @param currentValues the current value of the field, empty if it has no value
   * @param valueSetter sets the new values on the field, gets null if the value is removed
   * @return true if the field was changed
   */
  @SuppressWarnings("unchecked")
  default <T> boolean setSimpleAttribute(SimpleAttributeOperation operation,
                                         List<T> currentValues,
                                         Consumer<List<T>> valueSetter)
  {
    // Boolean attributes become Boolean values so they compare equal to boolean fields. All other
    // types stay strings, so T must match the field's type.
    boolean isBoolean = Type.BOOLEAN.equals(operation.getAttributePath().getDirectlyReferencedAttribute().getType());
    List<T> newValues = operation.getValueStringList()
                                 .stream()
                                 .map(value -> (T)(isBoolean ? Boolean.valueOf(value) : value))
                                 .toList();
    // A remove or an empty value clears the field. Nothing is written if the field is already
    // empty.
    if (operation.isRemoveOp() || newValues.isEmpty())
    {
      if (currentValues.isEmpty())
      {
        return false;
      }
      valueSetter.accept(null);
      return true;
    }
    // The comparison is order-sensitive, so ["a","b"] against ["b","a"] writes the new list.
    if (newValues.equals(currentValues))
    {
      return false;
    }
    valueSetter.accept(newValues);
    return true;
  }
}
