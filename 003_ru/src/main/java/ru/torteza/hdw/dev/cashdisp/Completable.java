/*
 * Something that can be told to finish through a single complete call.
 */
package ru.torteza.hdw.dev.cashdisp;

public interface Completable
{

    void complete();

}
