/*
 * Sends zzic.zzq() and a non-empty email string to zzid with zzib. It then records the user built
 * from zzeb and zzim through zzie and completes with null.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;

@VisibleForTesting
final class zzbv extends zzcy<Void, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final String zzah;

    public zzbv(String email) {
        super(2);
        // A null or "" email throws here, before any request can be made.
        this.zzah = Preconditions.checkNotEmpty(email, "email cannot be null or empty");
    }

    @Override
    public final void zzaa() throws RemoteException {
        // zzic.zzq() comes first, then the email.
        zzid.zza(this.zzic.zzq(), this.zzah, this.zzib);
    }

    @Override
    public final void zzab() {
        zzie.zza(this.zzil, zzao.zza(this.zzeb, this.zzim));
        zzb(null);
    }
}
