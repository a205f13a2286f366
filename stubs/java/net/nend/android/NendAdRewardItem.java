// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its reward item. It loads no ads ("no ad", code 204).
package net.nend.android;

public class NendAdRewardItem {
}
