/*
 * Fetches key from the cgmessages bundle and fills it via String.format. Calling with no extra
 * arguments still passes an empty array, not null, so only an explicit null skips formatting.
 */
package vallerex.device;

import java.util.ResourceBundle;

public abstract class Messages {

    public static String getMessage(String key, Object... args) {
        ResourceBundle messages = ResourceBundle.getBundle("cgmessages");
        String messagePattern = messages.getString(key);
        // argsがnullならパターンをそのまま返す.
        if (args == null) {
            return messagePattern;
        } else {
            return String.format(messagePattern, args);
        }
    }

}

// ***************************************************************
//
// End of File
//
// ***************************************************************
