/*
 * Sends the dispenser's two-letter ASCII commands through a Crt570Transport and turns the replies
 * into response codes or Crt570Status values. Movement commands (exit, gate stop, capture) return
 * the first reply byte and then block for 1.5 s. Status reads append the argCommand bytes and
 * parse the reply text as hexadecimal. dispenseUntilDone joins these into a send-then-poll loop,
 * which the driver and searcher use after calling open.
 */
package ru.torteza.hardware.cvd.crt570;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.serial.SerialPort;

public class Crt570Api {
  private static final Logger log           = LoggerFactory.getLogger("ru.torteza.hardware.cvd.crt570.Api");
  private static final byte[] exitCommand   = { 'D', 'C' };
  private static final byte[] captureCommand= { 'C', 'P' };
  private static final byte[] stateCommand  = { 'R', 'F' };
  private static final byte[] auxCommand    = { 'A', 'P' };
  private static final byte[] queryCommand  = { 'R', 'S' };
  private static final byte[] gateCommand   = { 'F', 'C' };
  private static final byte[] insertCommand = { 'I', 'N' };
  private static final byte[] sensorCommand = { 'S', 'I' };
  private static final byte[] argCommand    = { 'S', 'F' };
  private static final byte[] stopCommand   = { 'B', 'I' };

  private final SerialPort         port;
  private final Crt570Transport    transport;

  public Crt570Api(final SerialPort port, final Integer address) {
    if ( port == null ) throw new IllegalArgumentException("SerialPort is null");
    this.port = port;
    transport = new Crt570Transport(port, address);
  }

  public int exitCard() throws IOException, InterruptedException {
    log.info("Api:CardToExit");
    // Only the first reply byte is kept as the response code; describeResponse names 6 and 21 and
    // shows anything else in hex.
    int response = transport.sendCommand(exitCommand, null)[0];
    log.info("    Res: {}", describeResponse(response));
    // A fixed pause after each movement command, so every dispense call takes at least 1.5 s.
    Thread.sleep(1500);

    return response;
  }

  public int stopCard(int code) throws IOException, InterruptedException {
    log.info("Api:CardStopOn: {}", ru.torteza.io.ByteUtil.toHexByte(new int[] { code }));
    // The position code goes out as a single data byte after the gate command.
    int response = transport.sendCommandWithData(gateCommand, new byte[]{ru.torteza.io.ByteUtil.toByte(code)}, null)[0];
    log.info("    Res: {}", describeResponse(response));
    Thread.sleep(1500);

    return response;
  }

  public int captureCard() throws IOException, InterruptedException {
    log.info("Api:CardCapture");
    int response = transport.sendCommand(captureCommand, null)[0];
    log.info("    Res: {}", describeResponse(response));
    Thread.sleep(1500);

    return response;
  }


  /**
   * The state and sensor words are merged with a bitwise OR so one Crt570Status holds flags from
   * both, e.g. 0x0010 | 0x0001 gives 0x0011. A reply that is not hex or is above 7FFF throws the
   * unchecked NumberFormatException from Short.parseShort.
   */
  public Crt570Status readStatus() throws IOException {
    byte[] stateBytes = transport.sendCommand(stateCommand, argCommand);
    byte[] auxBytes   = transport.sendCommand(auxCommand, argCommand);

    int st = Short.parseShort(new String(stateBytes), 16);
    int sn = Short.parseShort(new String(auxBytes), 16);

    return new Crt570Status(st|sn);
  }

  public Crt570Status readState() throws IOException {
    byte[] bytes = transport.sendCommand(stateCommand, argCommand);

    int st = Short.parseShort(new String(bytes), 16);

    return new Crt570Status(st);
  }

  public Crt570Status readSensors() throws IOException {
    byte[] bytes = transport.sendCommand(auxCommand, argCommand);

    int st = Short.parseShort(new String(bytes), 16);

    return new Crt570Status(st);
  }

  public int readResponse() throws IOException {
    return transport.sendCommand(queryCommand, null)[0];
  }

  /**
   * Take uses the exit command; every other position is sent as a gate stop with that position's
   * code.
   */
  public int dispense(DispensePosition location) throws IOException, InterruptedException {
    return location == DispensePosition.Take
      ? exitCard()
      : stopCard(location.getCode());
  }

  public int setInsertAction(InsertAction action) throws IOException {
    // The action code is cast to a byte, so only its low 8 bits are sent.
    return transport.sendCommandWithData(insertCommand, new byte[]{(byte)action.getCode()}, null)[0];
  }

  public void open() throws IOException {
    transport.open();
  }

  public void close() {
    transport.close();
  }

  public boolean dispenseAndWait(final DispensePosition location) throws IOException, InterruptedException {
    log.info("Dispense to: {}, {}", location.name(), location);
    boolean result = dispenseUntilDone(location);
    log.info("    Result: {}", result);
    return result;
  }

  /**
   * Returns true at once, with no command sent, if the state already shows the target position.
   * Otherwise it sends once and polls up to 20 times, 100 ms apart. It returns false right away on
   * a failure flag, and after about 2 s of polls plus command pauses on timeout.
   */
  public boolean dispenseUntilDone(final DispensePosition location) throws IOException, InterruptedException {
    boolean success = readState().isAtPosition(location.getState());
    if ( !success ) {
      int result = dispense(location);
      log.info("Dispense result: {}", result);
      for(int i= 0; i < 20; i++) {
        Crt570Status status = readState();
        log.info("    Current state: {}", status);
        if ( status.isAtPosition(location.getState()) ) {
          log.info("    Success");
          success = true;
          break;
        }
        if ( status.isFailure() ) {
          log.error("    Device failure");
          return false;
        }

        // repeat the command every 10 polls
        if ( i % 10 == 0 && i > 0 ) {
          log.info("Try again dispense: {}", dispense(location));
        }

        Thread.sleep(100);
      }
      if ( !success ) {
        log.error("    Timeout");
      }
    }
    return success;
  }

  public static String describeResponse(int response) {
    if ( response == 6 ) return "ACK(0x06)";
    if ( response == 21 ) return "NAK(0x15)";
    return "UNK(" + ru.torteza.io.ByteUtil.toHexByte(new int[] {response}) + ")";
  }

  /**
   * Exposed so the searcher can cut attempts and retries before probing a port.
   */
  public Crt570Transport getTransport() {
    return transport;
  }
}
