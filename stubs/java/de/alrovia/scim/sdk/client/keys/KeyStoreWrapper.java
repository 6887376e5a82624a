// Stand-in for the SCIM SDK client's key store holder: a java.security.KeyStore together with its password.
package de.alrovia.scim.sdk.client.keys;

import de.alrovia.scim.sdk.client.keys.KeyStoreSupporter.KeyStoreType;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;

/**
 * a key store or trust store together with the password that opens it
 */
public class KeyStoreWrapper
{

  /**
   * the loaded key store
   */
  private final KeyStore keyStore;

  /**
   * the password of the key store, also used for its private keys
   */
  private final String keystorePassword;

  /**
   * reads the key store from its bytes
   *
   * @throws IllegalStateException if the bytes cannot be read
   */
  public KeyStoreWrapper(byte[] keyStoreBytes, KeyStoreType keyStoreType, String keystorePassword)
  {
    this(KeyStoreSupporter.readKeyStore(keyStoreBytes, keyStoreType, keystorePassword), keystorePassword);
  }

  public KeyStoreWrapper(KeyStore keyStore, String keystorePassword)
  {
    this.keyStore = keyStore;
    this.keystorePassword = keystorePassword;
  }

  public KeyStore getKeyStore()
  {
    return keyStore;
  }

  public String getKeystorePassword()
  {
    return keystorePassword;
  }

  /**
   * @return the aliases of all entries in the key store
   */
  public List<String> getAliasesAsList()
  {
    try
    {
      return Collections.list(keyStore.aliases());
    }
    catch (KeyStoreException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * @return the private key under the given alias
   * @throws IllegalStateException if the alias holds no private key or the password does not open it
   */
  public PrivateKey getPrivateKey(String alias, String password)
  {
    Key key;
    try
    {
      key = keyStore.getKey(alias, password == null ? null : password.toCharArray());
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(String.format("Cannot read private key under alias '%s': %s",
                                                    alias,
                                                    ex.getMessage()),
                                      ex);
    }
    if (key instanceof PrivateKey privateKey)
    {
      return privateKey;
    }
    throw new IllegalStateException(String.format("Entry under alias '%s' is not a private key entry", alias));
  }
}
