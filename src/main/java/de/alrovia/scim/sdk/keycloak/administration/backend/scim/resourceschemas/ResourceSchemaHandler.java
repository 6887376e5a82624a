package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourceschemas;

import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.server.endpoints.Context;
import de.alrovia.scim.sdk.server.endpoints.validation.RequestValidator;

/**
 * the handler interface to abstract the implementation in respect to reading and modifying schema resources. If all
 * modifications are configured remote the local database contents will be read only.<br>
 * If the module is used with write kind of interaction you even have to provide a self-written keycloak implementation
 * of {@code de.alrovia.scim.sdk.server.schemas.custom.SchemaRetriever} all files in the {@code custom} package
 * in this module are part of this implementation that allows editable schemas
 */
public interface ResourceSchemaHandler
{

  /**
   * will create a new resource schema configuration. This is only possible if the interaction with the schemas is
   * configured in write mode
   * 
   * @param resource the scim resource
   * @param context the context of the given request
   * @return the persisted resource
   * @throws de.alrovia.scim.sdk.common.exceptions.NotImplementedException if the schemas are configured remote
   */
  public ScimResourceSchema createResource(ScimResourceSchema resource, Context context);


  /**
   * will update an existing schema configuration.
   * 
   * @param resource the scim resource
   * @param context the context of the given request
   * @return the modified resource
   */
  public ScimResourceSchema updateResource(ScimResourceSchema resource, Context context);

  /**
   * check the correctness of user input
   */
  public RequestValidator<ScimResourceSchema> getRequestValidator();
}
