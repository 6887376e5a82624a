/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.server.response;

import de.alrovia.scim.sdk.common.resources.ResourceNode;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;


/**
 * the result of {@code ResourceHandler.listResources}: one page of resources and the number of all matches
 *
 * @param <T> the type of the resources
 */
@Getter
public class PartialListResponse<T extends ResourceNode>
{

  private final List<T> resources;

  /**
   * the number of all resources that match the filter
   */
  private final long totalResults;

  @Builder
  public PartialListResponse(List<T> resources, long totalResults)
  {
    this.resources = resources == null ? Collections.emptyList() : resources;
    this.totalResults = totalResults;
  }
}
