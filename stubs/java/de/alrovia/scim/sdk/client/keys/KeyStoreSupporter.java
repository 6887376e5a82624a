// Stand-in for the SCIM SDK client's key store helper: reads key stores with java.security.KeyStore.
package de.alrovia.scim.sdk.client.keys;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * helper methods to read key stores and trust stores
 */
public final class KeyStoreSupporter
{

  /**
   * the supported key store types, named as {@link KeyStore#getInstance(String)} expects them
   */
  public enum KeyStoreType
  {
    JKS, JCEKS, PKCS12
  }

  /**
   * reads a key store from its bytes
   *
   * @param keyStoreBytes the bytes of the key store file
   * @param keyStoreType the type of the key store
   * @param password the password of the key store, may be null
   * @return the loaded key store
   * @throws IllegalStateException if the bytes cannot be read as a key store of the given type with the given
   *           password
   */
  public static KeyStore readKeyStore(byte[] keyStoreBytes, KeyStoreType keyStoreType, String password)
  {
    try (InputStream inputStream = new ByteArrayInputStream(keyStoreBytes))
    {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType.name());
      keyStore.load(inputStream, password == null ? null : password.toCharArray());
      return keyStore;
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(String.format("Failed to read %s key store: %s", keyStoreType, ex.getMessage()),
                                      ex);
    }
  }

  /**
   * static helper only
   */
  private KeyStoreSupporter()
  {}
}
