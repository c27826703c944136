/*
 * Sends an email credential to zzid along with zzib, after combining it with the inherited zzic
 * through zzgv.zza. The result step builds a user from zzeb and zzim, passes it to zzie with zzil,
 * and completes with an AuthResult that wraps that user.
 */
package com.google.firebase.auth.api.internal;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;

@VisibleForTesting
final class zzba extends zzcy<AuthResult, com.google.firebase.auth.internal.zza> {
    @NonNull
    private final EmailAuthCredential zzgv;

    public zzba(@NonNull EmailAuthCredential credential) {
        // Passes 2 to the zzcy constructor, as every class shown here does.
        super(2);
        // checkNotNull throws on a null credential with this message, so zzgv is never null after
        // construction.
        this.zzgv = Preconditions.checkNotNull(credential, "credential cannot be null");
    }

    @Override
    public final void zzaa() throws RemoteException {
        zzid.zza(this.zzgv.zza(this.zzic), this.zzib);
    }

    @Override
    public final void zzab() {
        com.google.firebase.auth.internal.zzl user = zzao.zza(this.zzeb, this.zzim);
        zzie.zza(this.zzil, user);
        zzb(new com.google.firebase.auth.internal.zzf(user));
    }
}
