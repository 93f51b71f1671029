package ru.torteza.hardware.crd.smartcardio;

import java.io.IOException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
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

/**
 * Драйвер для Smart Card IO.
 */
public final class SmartCardIoReader extends SimpleCardReader {

    /**
     * Reads and writes the outer reader's card and channel, so it sees whatever the polling thread
     * last connected.
     */
    final class CardApi implements ApduChannel {

        private SmartCardIoReader reader = SmartCardIoReader.this;

        @Override
        public final byte[] getAtr() {
            try {
                if (reader.card == null) // Если в слоте нет
                {
                    if (reader.terminal == null) {
                        return null;
                    }
                    reader.connectCard();
                    if (null == reader.card) {
                        return null;
                    }
                }
            } catch (CardException crd) {
                reader.log.warn("Get ATR error.");
                return null;
            }
            // When a card is already connected, its ATR is returned without reconnecting.
            return reader.card.getATR().getBytes();
        }

        /**
         * Отправка команды через протокол APDU
         *
         * @param cmd Команда
         * @return Ответ карты
         */
        private ABDUResponse transmit(CommandAPDU cmd) throws CardReaderException {
            CommandAPDU scioCommandAPDU = cmd;
            try {
                ResponseAPDU apdu;
                CardChannel channel = reader.channel;
                if (channel == null) {
                    throw new CardException("Card is not connected");
                }
                apdu = channel.transmit(scioCommandAPDU);
                // SW1 and SW2 come back as 0..255 and are narrowed to signed bytes, so 0x90 is
                // stored as -112.
                byte SW1 = (byte) apdu.getSW1();
                byte SW2 = (byte) apdu.getSW2();
                byte[] data = apdu.getData();
                return new ABDUResponse(data, SW1, SW2);
            } catch (CardException ce) {
                // The command bytes are put in the message in hex, so the failing APDU shows in
                // the log.
                throw new CardReaderException("Error occured while transmitting command: " +
                        ByteUtils.bytesToHex(scioCommandAPDU.getBytes()), ce);
            }
        }

        @Override
        public final ABDUResponse transmit(byte[] bytes) throws CardReaderException {
            return transmit(toCommandApdu(bytes));
        }

    }

    /**
     * Терминалы smartIO
     */
    private CardTerminals terminals;

    private CardTerminal terminal;

    private Card card;

    private CardChannel channel;

    private final CardReaderAbilities abilities;

    /**
     * Была ли карта в терминале при прошлом опросе
     */
    private boolean lastCardPresent;

    /**
     * Требуется ли (повторное) заполнение сведений об устройстве
     */
    private boolean needsInit;

    public SmartCardIoReader(CardTerminals smartCardIOTerminals, Logger logger) {
        super(new DeviceId((short) 7, "smartcardio"), "2.0", logger);
        if (smartCardIOTerminals == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (logger == null) {
            throw new NullPointerException("Logger is not set");
        }
        // Both arguments are checked after the super constructor has run but before any field is
        // set.
        this.log = logger;
        terminals = smartCardIOTerminals;
        cardInfo = new CardApi();
        abilities = new CardReaderAbilities(4);
        // Set so the first runLoop pass fills in device info before polling.
        this.needsInit = true;
    }

    @Override
    public final CardReaderAbilities getDescription() {
        return abilities;
    }

    @Override
    public final ApduChannel getApduChannel() {
        log.info("Getting IcCard API");
        return cardInfo;
    }

    @Override
    public final void beginSession() throws CardReaderException {
        super.beginSession();
    }

    /**
     * Подключаемся к карте в выбранном терминале
     */
    public final void connectCard() throws CardException {
        // terminal must already be selected, since it is dereferenced here. Passing false
        // disconnects without resetting the card.
        if (card != null && terminal.isCardPresent()) {
            card.disconnect(false); // Отключаемся - теряем сессию
        }
        // "*" lets the terminal pick any protocol the card supports.
        card = terminal.connect("*"); // Подключаемся
        channel = card.getBasicChannel();
    }

    /**
     * Заполнение сведений об устройстве и начальное состояние
     */
    private void initDevice() throws IOException {
        DeviceInfo info = createDeviceInfo();
        info.setDeviceType("crd");
        updateInfo(info);
        setState(new DeviceState((short) 7, 0));
        needsInit = false;
    }

    /// Вся логика при событии появления или пропажи карты
    private void pollTerminals() throws CardException {
        // Если не выбран терминал, то ищем терминал с картой
        if (terminal == null) {
            // We populate the terminals by iterating the available terminals
            CardTerminals ts = terminals;
            // Only terminals in the CARD_INSERTION state are considered; the first one that still
            // reports a card is selected and the rest are skipped.
            List<CardTerminal> terms = ts.list(CardTerminals.State.CARD_INSERTION);
            // Нашли терминал
            for (CardTerminal term : terms) {
                try {
                    // This connection is only used to log the ATR; card and channel are set on a
                    // later pass, when the presence change is seen.
                    Card crd = term.connect("*");
                    log.info("State: '" + term.getName() + "' " + crd.getATR());
                    boolean currState = term.isCardPresent();
                    if (currState) {
                        terminal = term;
                        log.info("select terminal: " + terminal.getName());
                        return;
                    }
                } catch (CardException crdex) {
                    // A terminal that fails to connect is logged and the search moves on to the
                    // next one.
                    log.error(crdex.getMessage(), crdex);
                }

            }
            // Selecting a terminal takes a whole pass. Because lastCardPresent is false after a
            // removal, the next pass sees a change and connects.
            return;
        }

        // Опрос карты
        boolean currState = terminal.isCardPresent();
        if (currState != lastCardPresent) // если поменялось состояние
        {
            lastCardPresent = currState;
            // Карта появилась в поле видимости
            if (lastCardPresent && running) {

                card = terminal.connect("*"); // Подключаемся
                channel = card.getBasicChannel(); // Берем канал
                applyUnstableFlag(1);
                applyUnstableFlag(2);
            }
            // Карта исчезла
            else if (!lastCardPresent) {
                applyUnstableFlag(4);
                applyUnstableFlag(0);
                // Clearing the terminal makes the next pass search all terminals again.
                terminal = null; // Сбрасываем терминал
                Card removed = card;
                card = null;
                channel = null;
                if (removed != null) {
                    try {
                        removed.disconnect(false);
                    } catch (CardException crdex) {
                        log.warn("Card disconnect error.", crdex);
                    }
                }
            }
        }
    }

    /**
     * Сбрасываем слушателя состояния карты.
     */
    @Override
    public final void release() {
        cardStateListener = null;
    }

    /**
     * Главный цикл опроса считывателя.
     */
    @Override
    public final void runLoop() {
        log.info("Start thread");
        log.info("Thread ID: " + Thread.currentThread().getId());
        log.info("Driver: SmartCardIO Driver");
        try {
            while (!Thread.currentThread().isInterrupted()) // Будем выходить из главного цикла по прерыванию потока
            {
                try {
                    // Если не проинициализирован, то пытаемся сделать это, пока не получится
                    if (needsInit) {
                        // This is retried on every pass until it succeeds. Any later error sets
                        // needsInit again, so device info is refilled after recovery.
                        initDevice();
                    }
                    pollTerminals();
                    onSuccess();

                    pause(1000);
                } catch (CardException | IOException ex) {
                    onError(ex);
                    needsInit = true;
                    // After a failure the pause goes through pauseWithJitter instead of the fixed
                    // one-second pause used after a successful pass.
                    pauseWithJitter(500, 500); // Разброс
                }
            }
        } catch (InterruptedException irex) // поймали InterruptedException. Восстановим статус
        {
            // The interrupt flag is restored so the owner of the thread can still see it.
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }

    /**
     * Преобразование команды в CommandAPDU.
     * Поддерживаемые форматы:
     * <pre>
     *   - 4 bytes: CLA INS P1 P2
     *   - 5 bytes: CLA INS P1 P2 Le
     *   - (5 + b[4] bytes): CLA INS P1 P2 Lc DATA
     *   - (6 + b[4] bytes): CLA INS P1 P2 Lc DATA Le
     * </pre>
     * Le, равный 0, означает 256.
     *
     * @param cmd байты команды
     * @return CommandAPDU, соответствующий байтам команды
     * @throws IllegalArgumentException если cmd равен null, короче 4 байт или имеет неподдерживаемый формат
     */
    private static CommandAPDU toCommandApdu(byte[] cmd) {
        if (cmd == null) {
            throw new IllegalArgumentException("Argument 'cmd' cannot be null");
        }
        // Lc is read as a single byte, so the data part can be at most 255 bytes.
        if (cmd.length < 4) {
            throw new IllegalArgumentException("APDU must be at least 4 bytes long: " + cmd.length);
        }
        CommandAPDU apdu;
        // CLA INS P1 P2
        if (cmd.length == 4) {
            apdu = new CommandAPDU(cmd);
        }
        // CLA INS P1 P2 Le
        else if (cmd.length == 5) {
            apdu = new CommandAPDU(
                    cmd[0] & 0xff,
                    cmd[1] & 0xff,
                    cmd[2] & 0xff,
                    cmd[3] & 0xff,
                    (cmd[4] == 0 ? (256) : cmd[4] & 0xff));
        }
        // CLA INS P1 P2 Lc DATA
        else if (cmd.length == (5 + (cmd[4] & 0xff))) {
            apdu = new CommandAPDU(cmd);
        }
        //  CLA INS P1 P2 Lc DATA Le
        else if (cmd.length == (5 + (cmd[4] & 0xff) + 1)) {
            byte cl = cmd[0], ins = cmd[1], p1 = cmd[2], p2 = cmd[3];
            byte[] data = new byte[cmd[4] & 0xff];
            System.arraycopy(cmd, 5, data, 0, data.length);
            int le = cmd[cmd.length - 1] & 0xff;
            apdu = new CommandAPDU(
                    cl & 0xff,
                    ins & 0xff,
                    p1 & 0xff,
                    p2 & 0xff,
                    data, 0, data.length,
                    (le == 0 ? (256) : le)
            );
        } else {
            throw new IllegalArgumentException("Unsupported APDU format: " + ByteUtils.bytesToHexSpaced(cmd));
        }
        return apdu;
    }

}
