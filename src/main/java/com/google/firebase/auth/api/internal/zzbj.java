/*
 * Calls zzid.zzf with zzic.zzq() and zzib. It then records the user built from zzeb and zzim
 * through zzie and completes with null.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.util.VisibleForTesting;

@VisibleForTesting
final class zzbj extends zzcy<Void, com.google.firebase.auth.internal.zza> {
    public zzbj() {
        super(2);
    }

    @Override
    public final void zzaa() throws RemoteException {
        // This takes no constructor input; everything comes from the inherited zzic and zzib.
        zzid.zzf(this.zzic.zzq(), this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(null);
    }
}
