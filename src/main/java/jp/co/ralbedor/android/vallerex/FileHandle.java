package jp.co.ralbedor.android.vallerex;

/**
 * A protected file as the capsule and package classes see it: a path, and whether it can be read.
 * It is also handed to the engine's natives.
 */
public interface FileHandle {

    /** @return the file's path */
    String getPath();

    /** @return true when the file exists and can be read */
    boolean isValid();
}
