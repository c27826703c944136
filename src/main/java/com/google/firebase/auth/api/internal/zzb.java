/*
 * Adapts a zzdk callback onto a zzcb: a success value is passed to zzcb.zzb, and an error string
 * is turned into a failure by zzq.zzaf before going to onFailure.
 */
package com.google.firebase.auth.api.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class zzb implements zzdk {
    private final zzcb zzfl;

    zzb(zza outer, zzcb callback) {
        this.zzfl = callback;
    }

    @Override
    public final void onSuccess(@NonNull Object result) {
        // The cast throws ClassCastException if onSuccess gets anything other than a zzao.
        this.zzfl.zzb((com.google.android.gms.internal.firebase_auth.zzao) result);
    }

    @Override
    public final void zzc(@Nullable String error) {
        this.zzfl.onFailure(com.google.firebase.auth.internal.zzq.zzaf(error));
    }
}
