/*
 * Delegation token identifier whose kind is fixed to SFS_DELEGATION_TOKEN; owner, renewer, real
 * user and serialization come from the Hadoop base class.
 */
package com.huawei.datasight.smallfs.security;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenIdentifier;

public class SFSDelegationTokenIdentifier extends
                                          AbstractDelegationTokenIdentifier {
  public static final Text SFS_DELEGATION_KIND = new Text(
      "SFS_DELEGATION_TOKEN");

  /**
   * Empty identifier to be filled by deserialization, as createIdentifier in the secret manager
   * builds it.
   */
  public SFSDelegationTokenIdentifier() {}

  public SFSDelegationTokenIdentifier(Text owner, Text renewer, Text realUser) {
    super(owner, renewer, realUser);
  }

  @Override
  public Text getKind() {
    return SFS_DELEGATION_KIND;
  }

  @Override
  public String toString() {
    // Uses the short name of the token's user, e.g. "SFS_DELEGATION_TOKEN token for u1".
    return getKind() + " token for " + getUser().getShortUserName();
  }
}
