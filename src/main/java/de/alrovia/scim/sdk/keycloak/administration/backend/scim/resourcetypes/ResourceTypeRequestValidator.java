/*
 * Validator for resource-type requests whose create and update checks accept every input. Neither
 * method adds errors to the validation context or throws, so any resource passes.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;

import java.util.function.Supplier;

/**
 * a validator that performs no validation
 */
public class ResourceTypeRequestValidator implements RequestValidator<ScimResourceType>, KeycloakBackendHandler
{

  /**
   * No error is added, so creation always passes validation.
   */
  @Override
  public void validateCreate(ScimResourceType resource, ValidationContext validationContext, Context requestContext)
  {
  }

  /**
   * The old-resource supplier is never called, so no earlier state is loaded.
   */
  @Override
  public void validateUpdate(Supplier<ScimResourceType> oldResourceSupplier,
                             ScimResourceType newResource,
                             ValidationContext validationContext,
                             Context requestContext)
  {
  }
}
