/*
 * Validator for the client-side setup, where resource types come from a remote SCIM provider.
 * Manual creation is rejected outright, and updates are accepted only when the request uses PATCH.
 * Update errors are collected in the validation context rather than thrown, while create fails
 * immediately.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.common.constants.enums.HttpMethod;
import de.alrovia.scim.sdk.common.exceptions.NotImplementedException;
import de.alrovia.scim.sdk.keycloak.administration.backend.BackendRequestContext;
import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;
import de.alrovia.scim.sdk.server.endpoints.validation.ValidationContext;

import java.util.function.Supplier;

/**
 * this implementation is used if this keycloak instance is a scim client application and no server
 */
public class ResourceTypeRequestValidatorClient implements RequestValidator<ScimResourceType>, KeycloakBackendHandler
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void validateCreate(ScimResourceType resource, ValidationContext validationContext, Context requestContext)
  {
    // Throwing instead of adding an error aborts every create request, whatever the resource
    // content.
    throw new NotImplementedException("No support for creating remoteResourceTypes manually");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validateUpdate(Supplier<ScimResourceType> oldResourceSupplier,
                             ScimResourceType newResource,
                             ValidationContext validationContext,
                             Context requestContext)
  {
    // The HTTP method is only available on the backend context, so the cast expects that type.
    BackendRequestContext backendRequestContext = (BackendRequestContext)requestContext;
    // Putting the constant first keeps a null HTTP method from throwing; a null method counts as
    // non-PATCH and gets the error.
    if (!HttpMethod.PATCH.equals(backendRequestContext.getHttpMethod()))
    {
      validationContext.addError("Update on remoteScimProvider resourceTypes do only support PATCH requests.");
    }
  }
}
