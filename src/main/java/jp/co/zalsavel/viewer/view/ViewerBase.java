/*
 * Declares an abstract base type that has no members.
 */
package jp.co.zalsavel.viewer.view;

public abstract class ViewerBase {
}
