/*
 * Groups several Resettable objects, so that one reset call resets each of them in the order they
 * were given.
 */
package ru.torteza.parser;

final class PreloaderChain implements Resettable {

    private final Resettable[] preloaders;

    private PreloaderChain(Resettable... preloaders) {
        this.preloaders = preloaders;
    }

    @Override
    public final void reset() {
        for (Resettable preloader : preloaders) {
            preloader.reset();
        }
    }
}
