/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.endpoints.validation;

import de.alrovia.scim.sdk.common.constants.HttpStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;


/**
 * collects the errors that a {@link RequestValidator} finds in a request
 */
@Getter
public class ValidationContext
{

  /**
   * errors that belong to no single field
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * errors by the name of the field they belong to
   */
  private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

  /**
   * the status the request is answered with if there are errors
   */
  @Setter
  private int httpResponseStatus = HttpStatus.BAD_REQUEST;

  public void addError(String errorMessage)
  {
    errors.add(errorMessage);
  }

  public void addError(String fieldName, String errorMessage)
  {
    fieldErrors.computeIfAbsent(fieldName, name -> new ArrayList<>()).add(errorMessage);
  }

  public boolean hasErrors()
  {
    return !errors.isEmpty() || !fieldErrors.isEmpty();
  }

  /**
   * @return all errors in one text, the field errors with their field name in front
   */
  public String getErrorMessage()
  {
    List<String> messages = new ArrayList<>(errors);
    fieldErrors.forEach((fieldName, fieldMessages) -> {
      fieldMessages.forEach(message -> messages.add(fieldName + ": " + message));
    });
    return String.join("\n", messages);
  }
}
