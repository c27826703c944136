/*
 * Sends an email and password pair to zzid.zzd along with zzib. It then records the user built
 * from zzeb and zzim through zzie and completes with an AuthResult wrapping that user.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;

@VisibleForTesting
final class zzbq extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private String zzah;
    @NonNull
    private String zzbi;

    public zzbq(String email, String password) {
        super(2);
        // Each value is checked in turn, email first. A null or "" email throws before the
        // password is looked at.
        this.zzah = Preconditions.checkNotEmpty(email, "email cannot be null or empty");
        this.zzbi = Preconditions.checkNotEmpty(password, "password cannot be null or empty");
    }

    @Override
    public final void zzaa() throws RemoteException {
        // Arguments go in email, password, callback order.
        zzid.zzd(this.zzah, this.zzbi, this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
