// Stand-in for Google Play services' ConnectionResult: the app only names the type in
// GoogleApiClient.OnConnectionFailedListener; the stand-in client always connects.
package com.google.android.gms.common;

public class ConnectionResult {
}
