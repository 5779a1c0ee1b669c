// Stands in for Play services' "services not available" exception.
package com.google.android.gms.common;

public class d extends Exception {
}
