/*
 * Registers which JPA fields back the SCIM attributes used to filter and sort remote providers.
 * name, enabled and hostnameVerifierOn come from the provider entity itself, while
 * assignedRealm.realmId and assignedRealm.realmName are read as id and name through the provider's
 * realmMapping association to the realm entity.
 */
package de.alrovia.scim.sdk.keycloak.administration.backend.scim.remotescimprovider;

import de.alrovia.scim.sdk.common.schemas.Schema;
import de.alrovia.scim.sdk.keycloak.scim.filtering.AbstractAttributeMapping;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpaEntityReferences;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlSimpleJoin;
import de.alrovia.scim.sdk.keycloak.scim.filtering.JpqlTableJoin;

/**
 * represents the jpa-attribute-mapping
 */
public final class RemoteProviderAttributeMapping extends AbstractAttributeMapping
{

  public RemoteProviderAttributeMapping(Schema mainSchema)
  {
    // base addresses the provider row; realmJoin reaches the realm through realmMapping, so the
    // realm attributes resolve to columns on the joined realm.
    JpqlTableJoin base = new JpqlSimpleJoin(JpaEntityReferences.REMOTE_SCIM_PROVIDER);
    JpqlTableJoin realmJoin = new JpqlSimpleJoin(JpaEntityReferences.REMOTE_SCIM_PROVIDER,
                                                 JpaEntityReferences.REALM_ENTITY,
                                                 "realmMapping",
                                                 false);
    addAttribute(mainSchema.getSchemaAttribute("name"), "name", base);

    addAttribute(mainSchema.getSchemaAttribute("enabled"), "enabled", base);

    addAttribute(mainSchema.getSchemaAttribute("hostnameVerifierOn"), "hostnameVerifierOn", base);

    addAttribute(mainSchema.getSchemaAttribute("assignedRealm.realmId"), "id", realmJoin);
    addAttribute(mainSchema.getSchemaAttribute("assignedRealm.realmName"), "name", realmJoin);
  }
}
