/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.endpoints;

import de.alrovia.scim.sdk.server.auth.Authorization;
import de.alrovia.scim.sdk.server.utils.UriInfos;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;


/**
 * the context of a single request that the {@link ResourceEndpoint} hands to the resource handlers. The endpoint
 * fills in the url details; a subclass may carry more details of the host.
 */
public class Context
{

  /**
   * tells who sends the request, may be null
   */
  private final Authorization authorization;

  private UriInfos uriInfos;

  /**
   * builds the url of a resource of the current resource type from its id
   */
  private Function<String, String> resourceReferenceUrl;

  /**
   * builds the url of a resource from its id and the name of its resource type
   */
  private BiFunction<String, String, String> crossResourceReferenceUrl;

  private Supplier<String> requestBodySupplier;

  public Context(Authorization authorization)
  {
    this.authorization = authorization;
  }

  public Authorization getAuthorization()
  {
    return authorization;
  }

  public UriInfos getUriInfos()
  {
    return uriInfos;
  }

  protected void setUriInfos(UriInfos uriInfos)
  {
    this.uriInfos = uriInfos;
  }

  /**
   * @return the url of the resource with the given id of the current resource type, or null if unknown
   */
  public String getResourceReferenceUrl(String resourceId)
  {
    return resourceReferenceUrl == null ? null : resourceReferenceUrl.apply(resourceId);
  }

  protected void setResourceReferenceUrl(Function<String, String> resourceReferenceUrl)
  {
    this.resourceReferenceUrl = resourceReferenceUrl;
  }

  /**
   * @return the url of the resource with the given id of the resource type with the given name
   */
  public Optional<String> getCrossResourceReferenceUrl(String resourceId, String resourceTypeName)
  {
    return Optional.ofNullable(crossResourceReferenceUrl).map(url -> url.apply(resourceId, resourceTypeName));
  }

  protected void setCrossResourceReferenceUrl(BiFunction<String, String, String> crossResourceReferenceUrl)
  {
    this.crossResourceReferenceUrl = crossResourceReferenceUrl;
  }

  /**
   * @return the body of the current request, or null
   */
  public String getRequestBody()
  {
    return requestBodySupplier == null ? null : requestBodySupplier.get();
  }

  protected void setRequestBodySupplier(Supplier<String> requestBodySupplier)
  {
    this.requestBodySupplier = requestBodySupplier;
  }
}
