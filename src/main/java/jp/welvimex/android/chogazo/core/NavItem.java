package jp.welvimex.android.chogazo.core;

/**
 * An entry of a book's table of contents. Declares no members.
 */
public interface NavItem {
}
