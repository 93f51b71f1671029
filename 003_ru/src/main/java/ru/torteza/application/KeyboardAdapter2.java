/*
 * Turns device keyboard callbacks into KeyboardListener calls made on the AWT event dispatch
 * thread, after recording user activity through UserAction on the calling thread. Character keys
 * pass straight through, while control keys are mapped to characters or to enter, cancel and
 * clear-last calls.
 */
package ru.torteza.application;

import java.awt.EventQueue;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.KeyListener2;

/**
 * Адаптер клавиатуры устройства к KeyboardListener
 */
public final class KeyboardAdapter2 implements KeyListener2 {

  private KeyboardListener listener;

  public KeyboardAdapter2(final KeyboardListener listener) {
    this.listener = listener;
  }

  @Override
  public final void onKeyChar(final char key) {
    // Activity is recorded even when no listener is set.
    UserAction.getInstance().update();
    if (listener != null){
      EventQueue.invokeLater(new Runnable() {
        @Override
        public final void run() {
          listener.onKeyPress(key);
        }
      });
    }
  }

  @Override
  public final void onControlKey(final ControlKey controlKey) {
    UserAction.getInstance().update();
    if (listener != null){
      EventQueue.invokeLater(new Runnable() {
        @Override
        public final void run() {
          //управляющие клавиши переводим в вызовы методов KeyboardListener
          if (ControlKey.Dot.equals(controlKey)){
            listener.onKeyPress('.');
          } else if (ControlKey.Key00.equals(controlKey)){
            // Key00 becomes two separate '0' presses, delivered in order within the same queued
            // task.
            listener.onKeyPress('0');
            listener.onKeyPress('0');
          } else if (ControlKey.Enter.equals(controlKey)){
            listener.onEnter();
          } else if (ControlKey.Cancel.equals(controlKey)){
            listener.onCancel();
          } else if (ControlKey.Correction.equals(controlKey)){
            // Any other control key reaches no listener method.
            listener.onClearLast();
          }
        }
      });
    }
  }
}
