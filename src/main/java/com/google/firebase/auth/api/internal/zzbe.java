/*
 * Sends an email credential to zzid without change and accepts the user built from zzeb and zzim
 * only when its uid matches zzic's, ignoring case. A match updates zzie and completes with null. A
 * mismatch fails with status code 17024.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.FirebaseUser;

@VisibleForTesting
final class zzbe extends zzcy<Void, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final EmailAuthCredential zzgv;

    public zzbe(@NonNull EmailAuthCredential credential) {
        super(2);
        this.zzgv = Preconditions.checkNotNull(credential, "Credential cannot be null");
    }

    @Override
    public final void zzaa() throws RemoteException {
        // Unlike zzba, the credential is not combined with zzic before it is sent.
        zzid.zza(this.zzgv, this.zzib);
    }

    @Override
    public final void zzab() {
        FirebaseUser user = zzao.zza(this.zzeb, this.zzim);
        // Because the comparison ignores case, uids that differ only in letter case pass.
        if (this.zzic.getUid().equalsIgnoreCase(user.getUid())) {
            zzie.zza(this.zzil, user);
            zzb(null);
            return;
        }
        zzc(new Status(17024));
    }
}
