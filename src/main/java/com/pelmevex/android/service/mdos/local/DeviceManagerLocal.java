/*
 * Empty interface that DeviceManager extends; it declares no methods.
 */
package com.pelmevex.android.service.mdos.local;

public interface DeviceManagerLocal {
}
