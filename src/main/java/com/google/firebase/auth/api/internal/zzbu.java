/*
 * Sends a non-empty provider string to zzid.zze along with zzic.zzq() and zzib. It then records
 * the user built from zzeb and zzim through zzie and completes with an AuthResult wrapping that
 * user.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;

@VisibleForTesting
final class zzbu extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private String zzhe;

    public zzbu(@NonNull String provider) {
        super(2);
        // checkNotEmpty throws for null or "", so zzhe always holds at least one character.
        this.zzhe = Preconditions.checkNotEmpty(provider, "provider cannot be null or empty");
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zze(this.zzhe, this.zzic.zzq(), this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
