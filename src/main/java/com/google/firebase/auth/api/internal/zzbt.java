/*
 * Calls zzid.zze with zzic.zzq() and zzib. It then records the user built from zzeb and zzim
 * through zzie and completes with an AuthResult wrapping that user.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;

@VisibleForTesting
final class zzbt extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    public zzbt() {
        super(2);
    }

    @Override
    public final void zzaa() throws RemoteException {
        // This takes no constructor input; the value sent is derived from the inherited zzic.
        zzid.zze(this.zzic.zzq(), this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
