package com.huawei.datasight.smallfs.security;

import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenSelector;

/**
 * Picks the SFS delegation token for the FGC service address out of the caller's tokens.
 */
public class SFSDelegationTokenSelector
        extends AbstractDelegationTokenSelector<SFSDelegationTokenIdentifier> {

  public SFSDelegationTokenSelector() {
    super(SFSDelegationTokenIdentifier.SFS_DELEGATION_KIND);
  }
}
