package de.alrovia.scim.sdk.keycloak.administration.hostname;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * the setting "admin-url-check" decides whether an admin request must use keycloak's admin url with or without its
 * context path
 */
public class AdminHostCheckTypeTest
{

  @Test
  public void testRequestUrlsAgainstTheAdminUrl()
  {
    // the first value is the admin url with the context path "/auth", the second the same host
    // without it.
    AdminHostRecord adminUrl = new AdminHostRecord("https://admin.example/auth", "https://admin.example");
    String withoutContextPath = "https://admin.example/realms/master/scim/admin/backend/KeycloakResourceTypes";

    // strict needs the context path in the request url; no-context-path accepts the url without it
    // but still refuses another host. The lookup is case-sensitive, as the last assertion shows.
    assertFalse(AdminHostCheckType.getByString("strict").isAccessAllowed(adminUrl, withoutContextPath));
    assertTrue(AdminHostCheckType.getByString("strict")
                                 .isAccessAllowed(adminUrl, "https://admin.example/auth/realms/master/scim"));
    assertTrue(AdminHostCheckType.getByString("no-context-path").isAccessAllowed(adminUrl, withoutContextPath));
    assertFalse(AdminHostCheckType.getByString("no-context-path")
                                  .isAccessAllowed(adminUrl, "https://public.example/realms/master/scim"));
    // an unknown value falls back to the strict check
    assertEquals(AdminHostCheckType.STRICT, AdminHostCheckType.getByString("No-Context-Path"));
  }
}
