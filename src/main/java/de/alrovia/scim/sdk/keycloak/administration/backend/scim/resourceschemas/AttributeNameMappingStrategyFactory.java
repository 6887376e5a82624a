package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.custom.constants.AttributeNameMappingStrategyType;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;

import jakarta.persistence.EntityManager;

/**
 * factory class to get the correct class type
 */
public class AttributeNameMappingStrategyFactory
{

  /**
   * @param entityManager the active entity manager for database queries
   * @param schemaAttributeNameStrategy the given configuration from the endpoint
   * @return the handler implementation for the selected {@link AttributeNameMappingStrategyType}
   */
  public static AttributeNameMappingStrategy getStrategyHandler(EntityManager entityManager,
                                                                ScimResourceSchema.SchemaAttributeNameStrategy schemaAttributeNameStrategy)
  {
    AttributeNameMappingStrategyType strategyType = schemaAttributeNameStrategy.getStrategyType();
    // There is no default branch, so an enum constant without a case reaches the throw below
    // instead of silently getting a handler. A null strategy type makes the switch throw a
    // NullPointerException.
    switch (strategyType)
    {
      // FULL_NAME removes custom names so that the full names are used.
      case FULL_NAME:
        return new AttributeNameMappingStrategyDefault(entityManager);
      // SIMPLE_NAME copies each technical name into the custom name.
      case SIMPLE_NAME:
        return new AttributeNameMappingStrategySimple(entityManager);
    }

    // everything above is a definition for this switch cases and is mandatory for the compiler
    // so that in the future no modifications to this factory will be overlooked
    throw new IncompatibleClassChangeError(); // should never occur
  }
}
