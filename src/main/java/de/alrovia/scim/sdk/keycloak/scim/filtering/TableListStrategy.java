package de.alrovia.scim.sdk.keycloak.scim.filtering;

/**
 * the "Table list" configuration property: tells which keycloak tables are read when users, groups and their
 * memberships are listed or filtered
 */
public enum TableListStrategy
{

  /**
   * the standard keycloak tables (USER_ENTITY and its relations)
   */
  USER_ENTITY,

  /**
   * the tables of federated users (FED_USER_* tables)
   */
  FEDERATED_USER_ENTITY
}
