/*
 * Tracks the payment connector's session state and allows only the changes listed in a fixed
 * transition table. It also reports sessions that stay too long in an active state. changeState
 * checks the requested state against the set allowed from the current one and records when the
 * change happened; a ping only refreshes that time. A single-thread scheduler reads the state and
 * that time every second, from construction until shutdown, so both fields are shared between
 * caller threads and the timer thread. rollbackState sets the state without consulting the table.
 */
package ru.torteza.app.html.connector.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.app.html.connector.model.ConnectorCallback;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.ResultCallback;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;

public class ConnectorStateController {

  private ConnectorState state;

  /**
   * Maps each state to the states changeState may move to from it; built once in the constructor.
   */
  private Map<ConnectorState, Set<ConnectorState>> transitions;

  // Время изменения состояния
  private Calendar stateChangedAt;

  // Время жизни платежного процесса
  private static int LIFETIME_SECONDS = 90;

  private Logger logger;

  private ResultCallback notifier;

  private ConnectorCallback connector;

  private QueuedServerConnector clientInterface;

  /**
   * Runs the once-per-second session check; its thread lives until shutdown is called.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  public ConnectorStateController(ResultCallback notifier, ConnectorCallback connector,
      QueuedServerConnector client, Logger log) {
    clientInterface = client;
    this.notifier = notifier;
    this.connector = connector;
    logger = log;

    state = ConnectorState.none;
    stateChangedAt = new GregorianCalendar();

    transitions = new HashMap<ConnectorState, Set<ConnectorState>>();
    // none
    Set<ConnectorState> buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.load);
    transitions.put(ConnectorState.none, buf);
    // load
    buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.begin);
    transitions.put(ConnectorState.load, buf);
    // begin
    buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.payment);
    buf.add(ConnectorState.cancel);
    buf.add(ConnectorState.demand);
    transitions.put(ConnectorState.begin, buf);
    // payment
    buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.cancel);
    buf.add(ConnectorState.finish);
    buf.add(ConnectorState.cbcactivate);
    buf.add(ConnectorState.reinit);
    transitions.put(ConnectorState.payment, buf);
    // finish
    buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.load);
    buf.add(ConnectorState.reinit);
    buf.add(ConnectorState.cancel);
    // This same set object is also registered for demand, so any change to it affects both states.
    transitions.put(ConnectorState.finish, buf);
    // demand: a demand ends the session as a finish does
    transitions.put(ConnectorState.demand, transitions.get(ConnectorState.finish));
    // cancel
    buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.load);
    buf.add(ConnectorState.cancel);
    buf.add(ConnectorState.reinit);
    transitions.put(ConnectorState.cancel, buf);
    // cbcactivate
    buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.cancel);
    buf.add(ConnectorState.finish);
    buf.add(ConnectorState.cbcactivate);
    buf.add(ConnectorState.reinit);
    transitions.put(ConnectorState.cbcactivate, buf);
    // reinit
    buf = new HashSet<ConnectorState>();
    buf.add(ConnectorState.cancel);
    buf.add(ConnectorState.payment);
    buf.add(ConnectorState.reinit);
    transitions.put(ConnectorState.reinit, buf);
    // ping - выполнимо всегда
    buf = new HashSet<ConnectorState>();
    // This entry is read only when the current state is ping, which changeState itself never sets.
    buf.add(ConnectorState.none);
    buf.add(ConnectorState.load);
    buf.add(ConnectorState.begin);
    buf.add(ConnectorState.payment);
    buf.add(ConnectorState.cancel);
    buf.add(ConnectorState.finish);
    buf.add(ConnectorState.cbcactivate);
    buf.add(ConnectorState.demand);
    buf.add(ConnectorState.reinit);
    transitions.put(ConnectorState.ping, buf);

    // Starts at once and repeats every second. Only begin, payment and cbcactivate are timed, and
    // elapsed time is cut to whole seconds, so 89.9 s counts as 89 and expiry is first seen at 90
    // s. While the state and timestamp stay unchanged, the report repeats on every tick.
    executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        // Если общее время сеанса не истечет, то ничего не происходит 
        if ((state == ConnectorState.begin || state == ConnectorState.payment
            || state == ConnectorState.cbcactivate)
            && (((new GregorianCalendar()).getTimeInMillis() - stateChangedAt.getTimeInMillis()) / 1000) >= LIFETIME_SECONDS) {
          // Время выполнения транзакции истекло
          logger.error("Контроллер сессий. Время жизни истекло");
          // Reports the expiry to the UI and to the server event queue, then calls getStatus(0)
          // and, only when that returns non-zero, getStatus(1).
          notifier.showStatus(13107, "Session Controller. Life time expired");
          clientInterface.enqueueEvent(new Event(EventType.SoftwareFault,
              "Session observer: session time is up"));
          int result;
          if ((result = connector.getStatus(0)) != 0) {
            connector.getStatus(1);
          }
        }
      }
    }, 0, 1, TimeUnit.SECONDS);
  }

  /** Stops the session timer. */
  public final void shutdown() {
    // shutdownNow interrupts a running check and drops pending ones; state changes still work
    // afterwards, but nothing times out.
    executor.shutdownNow();
  }

  public final ConnectorState getState() {
    return state;
  }

  public final void changeState(ConnectorState newState) throws WrongMethodInvocation {
    // A ping keeps the current state and restarts the lifetime clock, giving an active session
    // another 90 seconds.
    if (newState == ConnectorState.ping) {
      stateChangedAt = new GregorianCalendar();
      return;
    }
    // Example: from begin, payment is allowed, while finish is not and throws
    // WrongMethodInvocation with state and timestamp unchanged.
    if (transitions.get(state).contains(newState)) {
      logger.info("Состояние коннектора переведено из " + state + " в " + newState);
      state = newState;
      stateChangedAt = new GregorianCalendar();
    } else {
      throw new WrongMethodInvocation("Не возможно перейти в состояние  " + newState + "  из "
          + state);
    }
  }

  /**
   * Sets the state with no table check and leaves stateChangedAt as it was, so the lifetime keeps
   * counting from the last accepted change or ping.
   */
  public final void rollbackState(ConnectorState newState) {
    logger.info("Откатываю состояние конектора в " + newState);
    state = newState;
  }

  /**
   * Inner non-static class, so an instance needs an enclosing controller instance.
   */
  public class WrongMethodInvocation extends Exception {

    public WrongMethodInvocation(String message) {
      super(message);
    }
  }

}
