/*
 * Sends a phone credential to zzid, in the form returned by zza(false). It accepts the user built
 * from zzeb and zzim only when that user's uid matches zzic's, ignoring case. A match updates zzie
 * and completes with null; a mismatch fails with status code 17024.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;

@VisibleForTesting
final class zzbi extends zzcy<Void, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final PhoneAuthCredential zzgx;

    public zzbi(@NonNull PhoneAuthCredential phoneAuthCredential) {
        super(2);
        Preconditions.checkNotNull(phoneAuthCredential, "credential cannot be null");
        // The stored value is what phoneAuthCredential.zza(false) returns, not the argument. The
        // null check runs first, so that call never happens on null.
        this.zzgx = phoneAuthCredential.zza(false);
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzgx, this.zzib);
    }

    @Override
    public final void zzab() {
        FirebaseUser user = zzao.zza(this.zzeb, this.zzim);
        if (this.zzic.getUid().equalsIgnoreCase(user.getUid())) {
            zzie.zza(this.zzil, user);
            zzb(null);
            return;
        }
        // A uid mismatch ends here, and zzie is not updated.
        zzc(new Status(17024));
    }
}
