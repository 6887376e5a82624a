/*
 * Stand-in for the interface of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.endpoints.validation;

import de.alrovia.scim.sdk.common.resources.ResourceNode;
import de.alrovia.scim.sdk.server.endpoints.Context;

import java.util.function.Supplier;


/**
 * checks a resource before it is created or updated; errors added to the validation context stop the request
 *
 * @param <T> the type of the resource
 */
public interface RequestValidator<T extends ResourceNode>
{

  void validateCreate(T resource, ValidationContext validationContext, Context requestContext);

  /**
   * @param oldResourceSupplier gives the resource as it is before the update
   */
  void validateUpdate(Supplier<T> oldResourceSupplier,
                      T newResource,
                      ValidationContext validationContext,
                      Context requestContext);
}
