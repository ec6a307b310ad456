// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the state handed to the listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
