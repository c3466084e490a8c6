package net.rentarex;

/**
 * One element of a licence-server request that writes itself as XML text.
 */
public interface RequestElement {

    String serialize();
}
