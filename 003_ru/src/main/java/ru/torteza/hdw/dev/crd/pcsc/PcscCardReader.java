/*
 * Drives one PC/SC terminal through javax.smartcardio. runLoop polls about once a second. It
 * republishes device info on the first pass and after any error, and compares card presence with
 * the last poll to connect on insertion and raise flags through applyUnstableFlag. The connected
 * Card and its basic channel sit in fields that the inner ApduTransmitter reads to fetch the ATR
 * and send APDUs; getApduChannel hands out that transmitter. Raw command bytes become CommandAPDUs
 * in toCommandApdu.
 */
package ru.torteza.hdw.dev.crd.pcsc;

import java.io.IOException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.ABDUResponse;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReaderAbilities;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.driver.SimpleCardReader;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.util.ByteUtils;

public final class PcscCardReader extends SimpleCardReader {

  private static final String DRIVER_VERSION = "1.0.0";

  private final CardReaderAbilities features;
  /**
   * Starts false, so a card already in the terminal at the first poll counts as an insertion.
   */
  private boolean lastCardPresent;
  /**
   * Set at construction and after every loop error, so the next pass runs initDevice again.
   */
  private boolean initPending;

  private Card card;
  private CardTerminal terminal;
  private CardChannel channel;

  public PcscCardReader(CardTerminal terminal, Logger log) {
    super(new DeviceId((short) 7, "ps/sc"), "2.0", log);

    // These checks run after the super call, which has already been given the same log.
    if(terminal == null) {
      throw new NullPointerException("CardTerminal is not set");
    }

    if(log == null) {
      throw new NullPointerException("Logger is not set");
    }

    this.terminal = terminal;
    this.log = log;
    this.cardInfo = new ApduTransmitter();
    features = new CardReaderAbilities(4);

    initPending = true;
  }

  // Accepts the short APDU cases: header only, header + Le, header + Lc + data, header + Lc + data + Le
  private static CommandAPDU toCommandApdu(byte[] cmd) {
    if(cmd == null)
      throw new IllegalArgumentException("Argument 'cmd' cannot be null");
    if(cmd.length < 4)
      throw new IllegalArgumentException("APDU must be at least 4 bytes long: " + cmd.length);

    CommandAPDU commandAPDU;
    if(cmd.length == 4) {
      commandAPDU = new CommandAPDU(cmd);
    }
    else if(cmd.length == 5) {
      // Header plus Le only; a fifth byte of 0 stands for 256 expected response bytes.
      commandAPDU = new CommandAPDU(
          cmd[0] & 0xFF,
          cmd[1] & 0xFF,
          cmd[2] & 0xFF,
          cmd[3] & 0xFF,
          cmd[4] == 0 ? 256 : cmd[4] & 0xFF
      );
    }
    else if(cmd.length == 5 + (cmd[4] & 0xFF)) {
      commandAPDU = new CommandAPDU(cmd);
    }
    else if(cmd.length == 5
        + (cmd[4] & 0xFF) + 1) {
      byte[] data = new byte[cmd[4] & 0xFF];
      System.arraycopy(cmd, 5, data, 0, data.length);
      int le = cmd[cmd.length - 1] & 0xFF;
      commandAPDU = new CommandAPDU(cmd[0] & 0xFF, cmd[1] & 0xFF, cmd[2] & 0xFF, cmd[3] & 0xFF, data, 0, data.length, le == 0 ? 256 : le);
    }
    else {
      // Any other length, such as an extended-length encoding or an Lc that disagrees with the
      // array size, is rejected with the bytes shown in hex.
      throw new IllegalArgumentException("Unsupported APDU format: " + ByteUtils.bytesToHexSpaced(cmd));
    }
    return commandAPDU;
  }

  @Override
  public CardReaderAbilities getDescription() {
    return features;
  }

  @Override
  public ApduChannel getApduChannel() {
    log.info("Getting IcCard API");
    return cardInfo;
  }

  @Override
  public void beginSession() throws CardReaderException {
    super.beginSession();
  }

  /**
   * An old card is disconnected, without reset, only while a card is present; "*" lets the
   * terminal choose any protocol, and the basic channel is the one transmitApdu sends on.
   */
  public void connectCard() throws CardException {
    if(card != null && terminal.isCardPresent()) {
      card.disconnect(false);
    }
    card = terminal.connect("*");
    channel = card.getBasicChannel();
  }

  /**
   * Reports device type crd and state 0 before clearing initPending, so if either call throws, the
   * flag stays set and the next pass retries.
   */
  private void initDevice() throws IOException {
    DeviceInfo info = createDeviceInfo();
    info.setDeviceType("crd");
    updateInfo(info);
    setState(new DeviceState((short) 7, 0));

    initPending = false;
  }

  /**
   * Acts only when presence differs from the last poll. A card seen while running is false is
   * still recorded as present, so no connection is made until it is removed and inserted again.
   */
  private void updateCardState() throws CardException {
    boolean cardPresent = terminal.isCardPresent();
    if(cardPresent != lastCardPresent) {
      lastCardPresent = cardPresent;
      if (lastCardPresent && running) {
        // card inserted
        card = terminal.connect("*");
        channel = card.getBasicChannel();
        applyUnstableFlag(1);
        applyUnstableFlag(2);
      } else {
        if (!lastCardPresent) {
          // card removed
          applyUnstableFlag(4);
          applyUnstableFlag(0);
        }
      }
    }
  }

  @Override
  public void runLoop() {
    log.info("Start thread");
    log.info("Thread ID: " + Thread.currentThread().getId());
    log.info("Driver: SmartCardIO Driver");
    log.info("Version: " + DRIVER_VERSION);
    try {
      while(!Thread.currentThread().isInterrupted()) {
        try {
          if(initPending) {
            initDevice();
          }

          updateCardState();

          onSuccess();
          pause(1000);
        }
        catch (InterruptedException ex) {
          // Rethrown so the generic catch below cannot swallow it; the outer catch restores the
          // interrupt flag and the loop ends.
          throw ex;
        }
        catch (Exception ex) {
          log.error("PS/SC Error", ex);

          onError(ex);
          // Forces initDevice on the next pass, then waits through pauseWithJitter(500, 500)
          // before polling again.
          initPending = true;

          pauseWithJitter(500, 500);
        }
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    log.info("Stop thread");
  }

  @Override
  public void release() {
    cardStateListener = null;
  }

  final class ApduTransmitter implements ApduChannel {

    private PcscCardReader owner;

    private ApduTransmitter() {
      owner = PcscCardReader.this;
    }

    @Override
    public byte[] getAtr() {
      // Connects on demand when no session exists yet. A CardException here is logged, not
      // rethrown, and null is returned.
      try {
        if (owner.card == null) {
          owner.connectCard();
          if (owner.card == null) {
            return null;
          }
        }
      }
      catch (CardException ex) {
        owner.log.warn("Get ATR error.", ex);
        return null;
      }

      return owner.card.getATR().getBytes();
    }

    private ABDUResponse transmitApdu(CommandAPDU cmd) throws CardReaderException {
      CommandAPDU scioCommandAPDU = cmd;
      try {
        if (owner.channel == null) {
          throw new CardException("Card is not connected");
        }
        ResponseAPDU apdu = owner.channel.transmit (scioCommandAPDU);
        // getSW1 returns 0 to 255 and the cast keeps the bits, so 0x90 becomes the signed byte
        // -112.
        byte sw1 = (byte) apdu.getSW1 ();
        byte sw2 = (byte) apdu.getSW2 ();
        byte[] data = apdu.getData ();

        return new ABDUResponse(data, sw1, sw2);
      }
      catch (CardException ex){
        throw new CardReaderException ("Error occurred while transmitting command: " + ByteUtils.bytesToHex(scioCommandAPDU.getBytes()), ex);
      }
    }

    @Override
    public ABDUResponse transmit(byte[] apdu) throws CardReaderException {
      // A malformed array makes toCommandApdu throw IllegalArgumentException, which passes through
      // unwrapped.
      return transmitApdu(toCommandApdu(apdu));
    }
  }
}
