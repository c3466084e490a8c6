/*
 * Reports support unconditionally: isSupported checks nothing and returns true.
 */
package vallerex.compat;

public abstract class Compat {
    /**
     * @return 常にtrue
     */
    public static boolean isSupported() {
        return true;
    }
}
