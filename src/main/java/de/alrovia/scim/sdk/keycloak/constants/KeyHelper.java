package de.alrovia.scim.sdk.keycloak.constants;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.keycloak.common.util.KeyUtils;
import org.keycloak.crypto.KeyWrapper;

public class KeyHelper
{

  public static KeyWrapper toKeyWrapper(String keyId, PublicKey publicKey, String algorithm)
  {
    // Public-only variant; the wrapper is built with a null private key, so it can verify but not
    // sign.
    return toKeyWrapper(keyId, null, publicKey, algorithm);
  }

  public static KeyWrapper toKeyWrapper(String keyId, PrivateKey privateKey, PublicKey publicKey, String algorithm)
  {
    KeyWrapper keyWrapper = new KeyWrapper();
    // the given key id is used; it is derived from the public key only if none is given
    keyWrapper.setKid(keyId == null ? KeyUtils.createKeyId(publicKey) : keyId);
    keyWrapper.setAlgorithm(algorithm);
    keyWrapper.setPrivateKey(privateKey);
    keyWrapper.setPublicKey(publicKey);
    // The key type is taken from the public key's algorithm name, for example "RSA" or "EC", not
    // from the signature algorithm argument.
    keyWrapper.setType(publicKey.getAlgorithm());

    return keyWrapper;
  }
}
