/*
 * Sends an email credential to zzid without change. It accepts the user built from zzeb and zzim
 * only when that user's uid matches zzic's, ignoring case. A match completes with an AuthResult
 * wrapping the user; a mismatch fails with status code 17024.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;

@VisibleForTesting
final class zzbf extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final EmailAuthCredential zzgv;

    public zzbf(@NonNull EmailAuthCredential credential) {
        super(2);
        this.zzgv = Preconditions.checkNotNull(credential, "credential cannot be null or empty");
    }

    @Override
    public final void zzaa() throws RemoteException {
        // The credential is sent as given, without the zzic combination used in zzba.
        zzid.zza(this.zzgv, this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        // zzie is updated only on this branch, so a mismatched user is never recorded there.
        if (this.zzic.getUid().equalsIgnoreCase(user.getUid())) {
            zzie.zza(this.zzil, user);
            zzb(new com.google.firebase.auth.internal.zzf(user));
            return;
        }
        zzc(new Status(17024));
    }
}
