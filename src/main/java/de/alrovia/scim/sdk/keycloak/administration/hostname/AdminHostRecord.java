/*
 * Pairs the two base URLs the admin host checks compare against.
 */
package de.alrovia.scim.sdk.keycloak.administration.hostname;

public record AdminHostRecord(String fullBaseUrl, String baseUrlNoContextPath)
{

}
