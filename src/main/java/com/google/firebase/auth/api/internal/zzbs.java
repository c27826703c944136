/*
 * Sends a phone credential to zzid without change. It then records the user built from zzeb and
 * zzim through zzie and completes with an AuthResult wrapping that user. There is no uid check.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.PhoneAuthCredential;

@VisibleForTesting
final class zzbs extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    private PhoneAuthCredential zzgx;

    public zzbs(PhoneAuthCredential phoneAuthCredential) {
        super(2);
        // This checkNotNull has no message argument. The argument itself is stored, not a
        // zza(false) form as in zzbi.
        this.zzgx = Preconditions.checkNotNull(phoneAuthCredential);
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzgx, this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
