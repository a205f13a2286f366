package jp.welvimex.android.mars.core;

/**
 * Which media of a reflowable book may play, and which start by themselves.
 */
public class MediaPlaybackPolicy {
    public boolean videoEnabled = true;
    public boolean videoAutoplay = true;
    public boolean audioEnabled = true;
    public boolean audioAutoplay = true;
    public boolean animationEnabled = true;
    public boolean animationAutoplay = true;
}
