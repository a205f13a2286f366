// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its video listener. It loads no ads ("no ad", code 204).
package net.nend.android;

public interface NendAdVideoListener {
    void onLoaded(NendAdVideo nendAdVideo);

    void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode);

    void onFailedToPlay(NendAdVideo nendAdVideo);

    void onShown(NendAdVideo nendAdVideo);

    void onClosed(NendAdVideo nendAdVideo);

    void onInformationClicked(NendAdVideo nendAdVideo);

    void onAdClicked(NendAdVideo nendAdVideo);

    void onStarted(NendAdVideo nendAdVideo);

    void onStopped(NendAdVideo nendAdVideo);

    void onCompleted(NendAdVideo nendAdVideo);
}
