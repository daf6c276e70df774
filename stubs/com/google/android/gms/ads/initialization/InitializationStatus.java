// Stand-in for Google Mobile Ads' InitializationStatus, which is not served here. It reports
// nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
