/*
 * JPA entity stored in SCIM_REMOTE_AUTH_TOKEN_CONF that holds a remote token issuer and audience
 * plus key material given as a JWK URL, an inline JWK, a public key or a certificate, all kept as
 * plain strings. Lombok supplies getters, setters, toString and equality over every field.
 */
package de.alrovia.scim.sdk.keycloak.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * this database model will contain the configuration used to validate tokens of a remote issuer
 */
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Getter
@Setter
@Entity
@Table(name = "SCIM_REMOTE_AUTH_TOKEN_CONF")
public class ScimRemoteAuthTokenConfigEntity
{

  /**
   * Generated when the object is created, so equals and hashCode differ between two otherwise
   * identical configurations.
   */
  @Id
  @Column(name = "ID")
  private String id = KeycloakModelUtils.generateId();

  @Column(name = "REMOTE_TOKEN_ISSUER")
  private String issuer;

  @Column(name = "REMOTE_TOKEN_AUDIENCE")
  private String audience;

  @Column(name = "REMOTE_TOKEN_JWK_URL")
  private String jwkUrl;

  @Column(name = "REMOTE_TOKEN_JWK")
  private String jwk;

  @Column(name = "REMOTE_TOKEN_PUBLIC_KEY")
  private String publicKey;

  @Column(name = "REMOTE_TOKEN_CERTIFICATE")
  private String certificate;

  /**
   * Takes no id, so the id generated by the field initializer stays in place.
   */
  @Builder
  public ScimRemoteAuthTokenConfigEntity(String issuer,
                                         String audience,
                                         String jwkUrl,
                                         String jwk,
                                         String publicKey,
                                         String certificate)
  {
    this.issuer = issuer;
    this.audience = audience;
    this.jwkUrl = jwkUrl;
    this.jwk = jwk;
    this.publicKey = publicKey;
    this.certificate = certificate;
  }
}
