/*
 * Loading this class runs the static block, which loads the native library commlogic from the libs
 * resource folder through the util NativeLoader.
 */
package ru.torteza.io;

public class NativeLoader {
    static {
        ru.torteza.io.util.NativeLoader.load("/ru/torteza/io/libs", "commlogic");
    }
}
