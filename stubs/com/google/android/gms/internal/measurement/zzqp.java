/*
 * Stand-in for the measurement library's internal flag loader (MultiActionReceiver's library kind).
 */
package com.google.android.gms.internal.measurement;

public final class zzqp {
    private zzqp() {}

    public static void zza() {}
}
