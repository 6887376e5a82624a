/*
 * Stand-in for the enum of the same name of the SCIM SDK, written from the project's callers.
 */
package de.alrovia.scim.sdk.common.constants.enums;


/**
 * the http methods that SCIM requests use
 */
public enum HttpMethod
{
  GET, POST, PUT, PATCH, DELETE
}
