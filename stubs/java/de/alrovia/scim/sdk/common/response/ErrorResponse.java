/*
 * Stand-in for the class of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.response;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.common.constants.AttributeNames;
import de.alrovia.scim.sdk.common.exceptions.ScimException;
import de.alrovia.scim.sdk.common.resources.ResourceNode;

import java.util.Optional;
import java.util.Set;


/**
 * a SCIM error response (RFC 7644 section 3.12)
 */
public class ErrorResponse extends ResourceNode
{

  public static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:Error";

  public ErrorResponse()
  {
    setSchemas(Set.of(SCHEMA));
  }

  /**
   * copies the given error document
   */
  public ErrorResponse(JsonNode jsonNode)
  {
    super(jsonNode);
  }

  /**
   * describes the given error
   */
  public ErrorResponse(ScimException scimException)
  {
    this();
    setAttribute(AttributeNames.RFC7643.STATUS, String.valueOf(scimException.getStatus()));
    setAttribute(AttributeNames.RFC7643.SCIM_TYPE, scimException.getScimType());
    setAttribute(AttributeNames.RFC7643.DETAIL, scimException.getDetail());
  }

  /**
   * @return the http status of the error, 0 if it is missing
   */
  public int getStatus()
  {
    return getIntegerAttribute(AttributeNames.RFC7643.STATUS).orElse(0);
  }

  /**
   * @return the http status of the error, 0 if it is missing
   */
  public int getHttpStatus()
  {
    return getStatus();
  }

  public Optional<String> getDetail()
  {
    return getStringAttribute(AttributeNames.RFC7643.DETAIL);
  }
}
