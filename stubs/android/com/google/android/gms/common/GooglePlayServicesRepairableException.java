/* Stand-in for Play services' exception of the same name (see AdvertisingIdClient). */
package com.google.android.gms.common;

/**
 * This class carries no status code or intent, unlike Play services' class of this name.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
