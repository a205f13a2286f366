/*
 * Contract for starting requests, refresh pacing, delivering ads and completing requests.
 */
package com.talbeza.netad;

public interface AdListener
{
    public boolean requestAd();
    public int getRefreshInterval();
    public void onAdLoaded(Ad ad);
    public void onRequestFinished();
}
