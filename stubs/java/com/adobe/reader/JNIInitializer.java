// STAND-IN, not the real thing: replaces the loader of the Tetra PDF engine's native library (libAdobeReader.so),
// which cannot be had here. The stand-in engine (PageView over Apache PDFBox) needs no native code.
package com.adobe.reader;

public class JNIInitializer {

    private JNIInitializer() {
    }

    /**
     * Always ready: nothing native is loaded.
     */
    public static boolean ensureInit(String libPath) {
        return true;
    }
}
