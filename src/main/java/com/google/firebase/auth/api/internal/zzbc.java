/*
 * Sends a converted credential to zzid, then checks the user that zzao.zza builds from zzeb and
 * zzim against zzic by uid. If the uids match, the user goes to zzie and the Void result is null.
 * Otherwise the operation fails with status code 17024, and zzie is left untouched.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseUser;

@VisibleForTesting
final class zzbc extends zzcy<Void, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final com.google.android.gms.internal.firebase_auth.zzbf zzgw;

    public zzbc(@NonNull AuthCredential authCredential) {
        super(2);
        Preconditions.checkNotNull(authCredential, "credential cannot be null");
        // Only the output of zzb.zza(authCredential).zzd(false) is kept; the AuthCredential itself
        // is not stored.
        this.zzgw = com.google.firebase.auth.internal.zzb.zza(authCredential).zzd(false);
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzgw, this.zzib);
    }

    @Override
    public final void zzab() {
        FirebaseUser user = zzao.zza(this.zzeb, this.zzim);
        // The comparison ignores case, so uids "AbC" and "abc" count as the same user.
        if (this.zzic.getUid().equalsIgnoreCase(user.getUid())) {
            zzie.zza(this.zzil, user);
            zzb(null);
            return;
        }
        zzc(new Status(17024));
    }
}
