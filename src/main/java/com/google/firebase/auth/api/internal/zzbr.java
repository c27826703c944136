/*
 * Sends an email credential to zzid without change. It then records the user built from zzeb and
 * zzim through zzie and completes with an AuthResult wrapping that user. Unlike zzbf, it does not
 * compare that user's uid with zzic's.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;

@VisibleForTesting
final class zzbr extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final EmailAuthCredential zzhd;

    public zzbr(@NonNull EmailAuthCredential credential) {
        super(2);
        this.zzhd = Preconditions.checkNotNull(credential, "credential cannot be null");
    }

    @Override
    public final void zzaa() throws RemoteException {
        // The credential is passed as given, with no combination with zzic.
        zzid.zza(this.zzhd, this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
