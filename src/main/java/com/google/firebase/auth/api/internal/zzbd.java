/*
 * Does the same uid-checked flow as zzbc: the converted credential goes to zzid, and the user
 * built from zzeb and zzim is accepted only when its uid matches zzic's, ignoring case. On success
 * it completes with an AuthResult wrapping the user instead of null.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;

@VisibleForTesting
final class zzbd extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final com.google.android.gms.internal.firebase_auth.zzbf zzgw;

    public zzbd(@NonNull AuthCredential authCredential) {
        super(2);
        Preconditions.checkNotNull(authCredential, "credential cannot be null");
        // The credential is turned into a zzbf by zzb.zza and then given zzd(false). The null
        // check runs first, so that conversion never sees null.
        this.zzgw = com.google.firebase.auth.internal.zzb.zza(authCredential).zzd(false);
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzgw, this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        // A match updates zzie first, then completes with an AuthResult built around the same user
        // object.
        if (this.zzic.getUid().equalsIgnoreCase(user.getUid())) {
            zzie.zza(this.zzil, user);
            zzb(new com.google.firebase.auth.internal.zzf(user));
            return;
        }
        // Reached only when the uids differ; no AuthResult is produced.
        zzc(new Status(17024));
    }
}
