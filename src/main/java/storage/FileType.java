/*
 * Names the eight kinds of file the storage code tells apart.
 */
package storage;

public enum FileType {
    SERVICE_FILE,
    POLICY_FILE,
    CONTENT_FILE,
    LICENSE_FILE,
    HUK_FILE,
    HIF_FILE,
    ANDROID_DEVICE_FILE,
    APPDEFINED_DEVICE_FILE
}
