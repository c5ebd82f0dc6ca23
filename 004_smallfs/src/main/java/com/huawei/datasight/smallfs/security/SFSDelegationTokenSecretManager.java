/*
 * Issues and checks passwords for SFS delegation tokens by computing an HMAC of the identifier's
 * serialized bytes with a key generated when the manager is built. It keeps no token store or
 * expiry and recomputes each password on demand.
 */
package com.huawei.datasight.smallfs.security;

import javax.crypto.SecretKey;

import org.apache.hadoop.security.token.SecretManager;

public class SFSDelegationTokenSecretManager extends
                                             SecretManager<SFSDelegationTokenIdentifier> {

  /**
   * Generated once per instance and never rolled, so another instance computes different passwords
   * for the same identifier.
   */
  private final SecretKey secretKey;

  public SFSDelegationTokenSecretManager() {
    this.secretKey = generateSecret();
  }

  @Override
  public SFSDelegationTokenIdentifier createIdentifier() {
    return new SFSDelegationTokenIdentifier();
  }

  @Override
  protected synchronized byte[] createPassword(
      SFSDelegationTokenIdentifier identifier) {
    return createPassword(identifier.getBytes(), secretKey);
  }

  @Override
  public synchronized byte[] retrievePassword(
      SFSDelegationTokenIdentifier identifier) throws InvalidToken {
    // Recomputes rather than looks up, so the result matches what createPassword gave for the same
    // bytes.
    return createPassword(identifier.getBytes(), secretKey);
  }

}
