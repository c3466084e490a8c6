/*
 * Upper-cases the first character only if it is an ASCII a to z letter: "abc" gives "Abc", while
 * null, "", "Abc" and "1bc" come back unchanged.
 */
package vallerex.device;

public abstract class CaseUtils {

    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        char c = str.charAt(0);
        if (c < 'a' || c > 'z') {
            return str;
        }

        return Character.toUpperCase(c)
            + str.substring(1);
    }

}

// ***************************************************************
//
// End of File
//
// ***************************************************************
