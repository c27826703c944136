/*
 * Sends zzic.zzq() and a phone credential to zzid with zzib. It then records the user built from
 * zzeb and zzim through zzie and completes with null.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.PhoneAuthCredential;

@VisibleForTesting
final class zzbx extends zzcy<Void, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final PhoneAuthCredential zzgx;

    public zzbx(PhoneAuthCredential phoneAuthCredential) {
        super(2);
        // Only null is rejected. The credential is stored as given, with no zza(false) step.
        this.zzgx = Preconditions.checkNotNull(phoneAuthCredential);
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzic.zzq(), this.zzgx, this.zzib);
    }

    @Override
    public final void zzab() {
        // The user is built and recorded in one statement; the Void result is null.
        zzie.zza(this.zzil, zzao.zza(this.zzeb, this.zzim));
        zzb(null);
    }
}
