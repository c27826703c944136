/*
 * Sends zzic.zzq() and a profile change request to zzid with zzib. It then records the user built
 * from zzeb and zzim through zzie and completes with null.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.UserProfileChangeRequest;

@VisibleForTesting
final class zzby extends zzcy<Void, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final UserProfileChangeRequest zzhf;

    public zzby(UserProfileChangeRequest userProfileChangeRequest) {
        super(2);
        // A null request throws with this message, so zzhf is never null when zzaa runs.
        this.zzhf = Preconditions.checkNotNull(userProfileChangeRequest, "request cannot be null");
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzic.zzq(), this.zzhf, this.zzib);
    }

    @Override
    public final void zzab() {
        // No AuthResult is produced; only zzie gets the rebuilt user.
        zzie.zza(this.zzil, zzao.zza(this.zzeb, this.zzim));
        zzb(null);
    }
}
