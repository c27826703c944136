/*
 * Sends a non-empty token string to zzid.zzb along with zzib. It then records the user built from
 * zzeb and zzim through zzie and completes with an AuthResult wrapping that user.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;

@VisibleForTesting
final class zzbp extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final String zzdh;

    public zzbp(@NonNull String token) {
        super(2);
        // checkNotEmpty throws for both null and "", so zzdh always holds at least one character.
        this.zzdh = Preconditions.checkNotEmpty(token, "token cannot be null or empty");
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zzb(this.zzdh, this.zzib);
    }

    @Override
    public final void zzab() {
        // The same user object goes to zzie and into the zzf result.
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
