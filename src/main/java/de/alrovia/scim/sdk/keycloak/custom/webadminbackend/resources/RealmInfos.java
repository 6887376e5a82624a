/*
 * Holds per-realm information as a SCIM object node: an optional id, a list of available clients
 * and a list of available roles. Every value is stored as a JSON attribute on the node itself
 * rather than in Java fields. Getters and setters read and write those attributes under the keys
 * in FieldNames. The nested AvailableClient and AvailableRole nodes fill the two arrays. Unlike
 * the outer id getter, their getters assume the attribute is present.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources;

import de.alrovia.scim.sdk.common.resources.base.ScimObjectNode;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

@NoArgsConstructor
public class RealmInfos extends ScimObjectNode
{

  /**
   * The Lombok builder routes each argument through its setter, so building and setting store data
   * the same way, as node attributes.
   */
  @Builder
  public RealmInfos(String id, List<AvailableClient> availableClients, List<AvailableRole> availableRoles)
  {
    setId(id);
    setAvailableClients(availableClients);
    setAvailableRoles(availableRoles);
  }

  public Optional<String> getId()
  {
    // Returns an empty Optional when no id attribute has been set.
    return getStringAttribute(FieldNames.ID);
  }

  public void setId(String id)
  {
    setAttribute(FieldNames.ID, id);
  }

  public List<AvailableClient> getAvailableClients()
  {
    // The array is read back as AvailableClient nodes, using the class passed as the second
    // argument.
    return getArrayAttribute(FieldNames.AVAILABLECLIENTS, AvailableClient.class);
  }

  public void setAvailableClients(List<AvailableClient> availableClients)
  {
    setAttribute(FieldNames.AVAILABLECLIENTS, availableClients);
  }

  public List<AvailableRole> getAvailableRoles()
  {
    return getArrayAttribute(FieldNames.AVAILABLEROLES, AvailableRole.class);
  }

  public void setAvailableRoles(List<AvailableRole> availableRoles)
  {
    setAttribute(FieldNames.AVAILABLEROLES, availableRoles);
  }

  /**
   * Entry in the availableClients array, pairing an internal id with a clientId.
   */
  @NoArgsConstructor
  public static class AvailableClient extends ScimObjectNode
  {

    @Builder
    public AvailableClient(String id, String clientId)
    {
      setId(id);
      setClientId(clientId);
    }

    public String getId()
    {
      // Calls get() on the Optional without checking it, so an AvailableClient with no id throws
      // NoSuchElementException here.
      return getStringAttribute(FieldNames.ID).get();
    }

    public void setId(String id)
    {
      setAttribute(FieldNames.ID, id);
    }

    public String getClientId()
    {
      // An AvailableClient whose clientId attribute is missing throws NoSuchElementException here.
      return getStringAttribute(FieldNames.CLIENTID).get();
    }

    public void setClientId(String clientId)
    {
      setAttribute(FieldNames.CLIENTID, clientId);
    }
  }


  /**
   * Entry in the availableRoles array, pairing a role id with its name.
   */
  @NoArgsConstructor
  public static class AvailableRole extends ScimObjectNode
  {

    @Builder
    public AvailableRole(String id, String name)
    {
      setId(id);
      setName(name);
    }

    public String getId()
    {
      // Throws NoSuchElementException when the id attribute is missing. Callers should build roles
      // with a non-null id.
      return getStringAttribute(FieldNames.ID).get();
    }

    public void setId(String id)
    {
      setAttribute(FieldNames.ID, id);
    }

    public String getName()
    {
      return getStringAttribute(FieldNames.NAME).get();
    }

    public void setName(String name)
    {
      setAttribute(FieldNames.NAME, name);
    }
  }


  /**
   * Attribute keys used by these node classes. ID serves both the outer object and the two nested
   * entry types.
   */
  public static class FieldNames
  {

    /**
     * The schema URI identifying this realm-infos object.
     */
    public static final String SCHEMA = "urn:goldfish:params:scim:schemas:core:2.0:KeycloakRealmInfos";

    public static final String AVAILABLECLIENTS = "availableClients";

    public static final String ID = "id";

    public static final String CLIENTID = "clientId";

    public static final String AVAILABLEROLES = "availableRoles";

    public static final String NAME = "name";
  }
}
