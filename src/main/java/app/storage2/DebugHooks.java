/*
 * Static no-op hook points; calling any of them has no effect.
 */
package app.storage2;

/**
 * デバッグ用のフック。いずれも何もしない。
 */
public abstract class DebugHooks {

    public static void onStart() {}
    public static void onEvent(int summary) {}
    public static void onStop() {}
}
