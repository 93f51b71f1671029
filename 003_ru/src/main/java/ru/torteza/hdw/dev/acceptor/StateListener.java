package ru.torteza.hdw.dev.acceptor;

/**
 * Интерфейс для отслеживания состояния.
 *
 */
public interface StateListener {

   /**
    * Callbacks for start, stop and reset. None takes arguments.
    */
   void onStart();

   void onStop();

   void onReset();

}
