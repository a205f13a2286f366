package jp.welvimex.android.ramen;

/**
 * Asked by long loads whether their result is still wanted.
 */
public interface CancelChecker {
    boolean isCancelled();
}
