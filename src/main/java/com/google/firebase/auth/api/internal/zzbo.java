/*
 * Converts a generic credential with zzb.zza and sends it to zzid. Whatever user zzao.zza then
 * builds from zzeb and zzim is recorded through zzie and wrapped in an AuthResult. There is no uid
 * comparison against zzic.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;

@VisibleForTesting
final class zzbo extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final com.google.android.gms.internal.firebase_auth.zzbf zzgw;

    public zzbo(@NonNull AuthCredential authCredential) {
        super(2);
        Preconditions.checkNotNull(authCredential, "credential cannot be null");
        // Unlike zzbc and zzbd, zzd(false) is not applied after zzb.zza.
        this.zzgw = com.google.firebase.auth.internal.zzb.zza(authCredential);
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzgw, this.zzib);
    }

    @Override
    public final void zzab() {
        // With no uid check, any user built here is accepted and recorded.
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
