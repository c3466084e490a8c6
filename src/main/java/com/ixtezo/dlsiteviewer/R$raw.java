/*
 * Empty final class whose private constructor means it can never be instantiated.
 */
package com.ixtezo.dlsiteviewer;

public final class R$raw {
    private R$raw() {}
}
