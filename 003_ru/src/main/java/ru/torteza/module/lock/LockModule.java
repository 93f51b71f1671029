/*
 * Contract for a module that locks the terminal in a given state.
 */
package ru.torteza.module.lock;

import ru.torteza.app.state.TerminalState;
import ru.torteza.module.Module;

public interface LockModule extends Module
{
  void enter(TerminalState initState);

}
