package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Получение и выполнение АПИ команд
 */
public class TreasurerConnection {

    
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;
    private static final byte NAK = 0x015;
    private static final byte DLE = 0x010;

    private static final int TIMEOUT_T1 = 1500; //Ожидание, чтобы кассир приготовился к приему DATA
    private static final int TIMEOUT_T2 = 2000; //Ожидание, чтобы кассир приготовился к посылке ответа
    private static final int TIMEOUT_T3 = 500;  //Ожидание байта ACK|NAK байта сразу после ввода байта ENQ, 
                                                //или сразу после ввода ETX и байта CRC
    private static final int TIMEOUT_T4 = 500;  //Ожидание ACK после попытки начала передачи последовательности DATA
    private static final int TIMEOUT_T5 = 10000;//Ожидание для получения ACK|NAK после передачи DATA
    private static final int TIMEOUT_T6 = 500;  //Ожидание EOT после передачи ответа
    private static final int TIMEOUT_T7 = 500;  //Ожидание байта ACK|NAK после попытки начать передачу ответа
    private static final int TIMEOUT_T8 = 1000; //Ожидание байта EOT после получения ACK от кассира
    
    //порт аппарата
    private SerialPort port;
    
    //Лог
    private Logger log;
    
    //параметры для тонкой настройки интерфейса
    private int readAttempts = 5;//счетчик попыток для чтения данных ответа
    
    private int attempts = 3;

    public TreasurerConnection(SerialPort port) {
        if(port==null)
            throw new IllegalArgumentException("Нуждаюсь в ком-порте");
        this.port = port;
        log = Logger.getLogger("print");
        // Turning off additivity on the shared "print" logger stops its events reaching parent
        // appenders for every user of that logger.
        log.setAdditivity(false);
    }
    /**
     * Выполнение команды в соответствии с протоколом обмена с кассиром
     * @param cmd - номер  команды кассира
     * @param password - пара паролей  {пароль кассира, пароль системника} или {пароль системника}
     * @param data - заполняется протоколом обмена с кассиром
     * @param timeout - таймаут на выполнение
     * @return - результат 
     * @throws IOException 
     */
    public byte []sendCommand(int cmd, 
            byte[] password,byte[] data,
            Integer timeout) throws IOException {
        return sendCommand(cmd, password, data, timeout, true);
    }

    /**
     * Synchronized so that frames and replies from two threads never interleave on the shared
     * port.
     */
    public synchronized byte[] sendCommand(int cmd, byte[] password, byte[] data,
            Integer timeout, boolean readAnswer) throws IOException {
        // Only zero or two password bytes are accepted, and null is rejected.
        if (password == null || password.length != 2 && password.length != 0) {
            throw new IllegalArgumentException("Пароль должен состоять из 2 байт");
        }
        Exception last = null;
        long start = System.currentTimeMillis();
        //формируем последовательность байт, включая стартовый и стоповые коды
        byte message[] = getData((byte) (cmd & 0xff), password, data);

        // Each pass flushes both directions and, after an IOException, reopens the port. With
        // attempts of zero or less no exchange happens, and an IOException with no cause is
        // thrown.
        for (int i = 0; i < attempts; i++) {

            try {
                //Передаю данные
                log.debug("Цикл обмена: " + i);
                port.flush(Flush.RxTx);
                sendData(message);
                //Получаю ответ
                if (readAnswer) {
                    // With a null timeout the ENQ wait defaults to T5 (10000 ms).
                    byte[] answer = readData(timeout == null ? TIMEOUT_T5 : timeout);
                    //отсекаем стартовый код STX, а также ETX с контрольной суммой
                    answer = Arrays.copyOfRange(answer, 1, answer.length - 2);
                    //убираем маскирование (последовательности вида 0x10,0x10/0x10,0x03 вмест. 0x10/0x03)
                    answer = unpack(answer);
                    log.debug("*** Время обработки комманды" +"+ "+ cmd+ "(" + String.format("0x%02x", cmd) +"): " + (System.currentTimeMillis() - start) + " ms");
                    return answer;
                } else {
                    log.debug("*** Время обработки комманды" + "- "+ cmd + "(" + String.format("0x%02x", cmd) +"): " + (System.currentTimeMillis() - start) + " ms");
                    // Without readAnswer, success means the device acknowledged the frame. No
                    // reply is read and null is returned.
                    return null;
                }
            } catch (IOException ex) {
                log.error("Ошибка при обмене: " + ex.getMessage());
                last = ex;
                port.reopen();
            }
        }
        throw new IOException(last);
    }
    /**
     * Количество попыток прочитать ответ от кассира, когда ответ не пришел или прочитан не целиком
     * @param readAttempts 
     */
    public void setReadAttempts(int readAttempts) {
        // This also bounds the data-sending phase, so the worst case per command is attempts times
        // readAttempts tries of each phase.
        this.readAttempts = readAttempts;
    }
    /**
     * количество попыток передать данные, когда во время обмена произошла ошибка
     * @param attempts 
     */
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
    /**
     * Убираем маскирование данных 
     * @param data
     * @return 
     */
    private byte[] unpack(byte[] data) {
        List<Byte> unmasked = new LinkedList<>();
        for (int i = 0; i < data.length; i++) {
            // Only DLE followed by DLE or ETX is an escape. A lone DLE at the end or before any
            // other byte is kept. For example 0x10,0x10,0x05 becomes 0x10,0x05.
            if (data[i] == DLE && i < data.length - 1
                    && (data[i + 1] == DLE || data[i + 1] == ETX)) {
                unmasked.add(data[i + 1]);
                i++;
            } else {
                unmasked.add(data[i]);
            }
        }
        byte[] answer = new byte[unmasked.size()];
        for (int i = 0; i < unmasked.size(); i++) {
            answer[i] = unmasked.get(i);
        }
        return answer;
    }
    /**
     * Чтение ответа на комманду
     * Ответ принят, проверяется контрольная сумма.
     * Если контрольная сумма верна, формируется ответ ACK, передается к линии связи.
     * Если контрольная сумма неверна, формируется ответ NAK, передается к линии связи,
     * ответ считается принятым неверно.
     * @param timeout таймаут на чтение
     * @return - ответ целиком, включая STX, ETX и контрольную сумму
     * @throws IOException 
     */
    private byte[] readData(int timeout) throws IOException {
        Exception last = null;
        //Жду ENQ и отвечаю ACK, чтобы кассир передал мне данные

        log.debug("Ожидаем ENQ");
        port.setTimeout(timeout);
        int ans = 0;
        long start = System.currentTimeMillis();
        // Up to 20 bytes other than ENQ are logged and dropped before the exchange is abandoned.
        for (int i = 0; i < 20; i++) {
            ans = port.readByte();
            if (ans == ENQ) {
                log.debug("<<ENQ");
                break;
            }
            log.debug("<< мусор=" + String.format("0x%02x", ans));
            if (System.currentTimeMillis() - start > timeout) {
                break;
            }
        }
        if (ans != ENQ) {
            throw new IOException("Ожидался ENQ, получен " + ans);
        }
        log.debug(">>ACK");
        port.write(ACK);
        //Получаю 'stx'

        for (int i = 0; i < readAttempts; i++) {
            // A retry after NAK or a bad frame waits for a new STX without another ENQ/ACK
            // handshake.
            try {
                port.setTimeout(TIMEOUT_T2);
                for (int k = 0; k < 100; k++) {
                    ans = port.readByte();
                    if (ans == STX) {
                        break;
                    }
                    log.debug("<< мусор=" + String.format("0x%02x", ans));
                    // start is taken before the ENQ wait, so one deadline covers both the ENQ and
                    // the STX search. It is checked only between bytes, and each read may block
                    // for up to T2.
                    if (System.currentTimeMillis() - start > timeout) {
                        break;
                    }
                }
                if (ans != STX) {
                    throw new IOException("Ожидался STX, получен " + ans);
                }
                List<Byte> answer = new LinkedList<>();
                answer.add(STX);
                //Читаю данные ответа
                boolean mask = false;
                // At most 100 bytes after STX. If no unmasked ETX arrives by then, the next byte
                // is still taken as the checksum and the checksum check decides.
                for (int k = 0; k < 100; k++) {
                    byte[] arrayOfByte = port.read(1);
                    answer.add(arrayOfByte[0]);
                    // mask is true only right after an unpaired DLE, so an escaped ETX is kept as
                    // data and does not end the frame. In DLE,DLE the second DLE clears the flag.
                    if (arrayOfByte[0] == ETX && !mask) {
                        break;//конец данных
                    }
                    if (mask) {
                        mask = false;
                    } else if (arrayOfByte[0] == DLE) {
                        mask = true;
                    }
                }
                // читаем байт контрольной суммы
                byte[] part = port.read(1);
                answer.add(part[0]);
                log.debug("<<" + ByteUtils.toString(answer));

                byte[] result = new byte[answer.size()];
                for (int k = 0; k < answer.size(); k++) {
                    result[k] = answer.get(k);
                }

                if (result.length < 3) {
                    port.write(NAK);
                    throw new IOException("Слишком короткий ответ: " + result.length);
                }
                //проверка контрольной суммы
                if (result[result.length - 1] != getCrc(result)) {
                    port.write(NAK);
                    throw new IOException("Контрольная сумма неверна");
                }
                //Отсылаю ACK
                port.write(ACK);
                //Читаю EOT
                log.debug("Получаем EOT(0x04)");
                part = port.read(1);
                // Any byte here is accepted. A missing EOT is only logged, and the verified answer
                // is still returned.
                if (part[0] == EOT) {
                    log.debug("<<EOT, обмен успешно завершен");
                } else {
                    log.debug("<<" + String.format("0x%02x", part[0]));
                }
                return result;
            } catch (IOException ex) {
                last = ex;
                log.debug("Ошибка при обмене данными[чтение ответа], попытка " + i, ex);
            }
        }
        throw new IOException(
                "Результат выполнения комманды не прочитан за " + readAttempts + " попыток, завершаю сеанс",
                last);
    }
    /**
     * передача команды кассиру
     * Команда передана правильно, если от кассира получен ACK
     * @param data - команда для кассира
     * @throws IOException 
     */
    private void sendData(byte[] data) throws IOException {
        Exception last = null;
        try {

            boolean flag = false;
            long t = System.currentTimeMillis();
            port.setTimeout(TIMEOUT_T1);
            // Up to 30 ENQ tries with a T1 wait each, stopping early once more than 3000 ms have
            // passed. Any reply other than ACK counts as a failed try.
            for (int i = 0; i < 30; i++) {
                try {
                    port.flush(Flush.RxTx);
                    log.debug("Начало сеанса обмена. Записываю ENQ");
                    port.write(ENQ);
                    log.debug(">>ENQ");

                    int ans = port.readByte();
                    if (ans == ENQ) {
                        log.debug("<<ENQ");
                        throw new IOException("Ожидался ACK, получен ENQ");
                    }
                    if (ans == NAK) {
                        log.debug("<<NAK");
                        throw new IOException("Ожидался ACK, получен NAK");
                    }
                    if (ans != ACK) {
                        log.debug("<<" + String.format("0x%02x", ans));
                        throw new IOException("Ожидался ACK, получен " + ans);
                    }
                    log.debug("<<ASC");
                    flag = true;
                    break;
                } catch (IOException ex) {
                    //вычитываем мусор из буфера
                    while (port.avaliable() > 0) {
                        int ava = port.avaliable();
                        log.info("Вычитываю мусор: " + ava + " байт");
                        port.read(ava);
                    }
                    last = ex;
                    log.error("Ошибка при обмене данными [готовность к приему] " + ex.getMessage());
                    if (System.currentTimeMillis() - t > 3000) {
                        log.info("Слишком долгий ответ");
                        break;
                    }
                }
            }
            if (!flag) {
                log.error(
                        "Комманда опроса готовности не передана за " + readAttempts + " попыток, завершаю сеанс");
                throw new IOException("Комманда опроса готовности  не передана за " + readAttempts
                        + " попыток, завершаю сеанс", last);
            }
            flag = false;
            //передаю данные
            for (int i = 0; i < readAttempts; i++) {
                try {
                    port.setTimeout(TIMEOUT_T1);
                    log.debug(">>" + ByteUtils.toString(data));
                    port.write(data);

                    //ответом на записанные данные, д.б. ACK
                    port.setTimeout(TIMEOUT_T3);
                    int ans = port.readByte();
                    if (ans == ENQ) {
                        log.debug("<<ENQ");
                        throw new IOException("Ожидался ACK, получен ENQ");
                    }
                    if (ans == NAK) {
                        log.debug("<<NAK");
                        throw new IOException("Ожидался ACK, получен NAK");
                    }
                    if (ans != ACK) {
                        log.debug("<<" + String.format("0x%02x", ans));
                        throw new IOException("Ожидался ACK, получен " + ans);
                    }
                    log.debug("<<ASK");
                    flag = true;
                    break;
                } catch (IOException ex) {
                    last = ex;
                    log.error("Ошибка при обмене данными[запись команды]", ex);
                }
            }
            if (!flag) {
                log.error("Передача данных не завершена за " + readAttempts + " попыток, завершаю сеанс");
                throw new IOException("Передача данных не завершена за " + readAttempts
                        + " попыток, завершаю сеанс", last);
            }

        } finally {
            log.debug(">>EOT");
            try {
                port.write(new byte[]{EOT});
            } catch (IOException ex) {
                log.error("Ошибка при записи команды EOT", ex);
            }
        }

    }
    /**
     * Формируется последовательность байт для передачи кассиру
     * @param cmd - номер команды кассира
     * @param password - пара паролей {пароль кассира, пароль системника} или {пароль системника}
     * @param data - заполняется протоколом обмена с кассиром
     * @return 
     */
    private byte[] getData(byte cmd, byte[] password, byte[] data) {
        //получаем последовательность байт равную общей длине передаваемых данных
        byte[] unmasked = new byte[1 + password.length + (data == null ? 0 : data.length)];
        if (password.length > 0) {
            unmasked[0] = password[0];
            unmasked[1] = password[1];
        }
        //добавляем код операции
        unmasked[password.length] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, unmasked, password.length + 1, data.length);
        }
        //маскируем байты DLE (0x10) и ETX (0x03) префиксом DLE
        List<Byte> masked = new LinkedList<>();
        // Password and command bytes are escaped too, not only the data. Command 0x10 with no
        // password becomes STX,0x10,0x10,ETX,CRC, and CRC = 0x10^0x10^0x03 = 0x03.
        for (byte b : unmasked) {
            if (b == DLE || b == ETX) {
                masked.add(DLE);
                masked.add(b);
            } else {
                masked.add(b);
            }
        }
        //добавляем стартовый код STX, стоповый код ETX и контрольную сумму
        byte[] result = new byte[masked.size() + 3];
        result[0] = STX;

        for (int i = 0; i < masked.size(); i++) {
            result[i + 1] = masked.get(i);
        }

        result[result.length - 2] = ETX;
        // getCrc skips the last index, so the still-zero checksum slot does not affect the result.
        result[result.length - 1] = getCrc(result);

        return result;
    }
    /**
     * Контрольная сумма
     * Вычисляется по всем байтам сообщения кроме начального и последнего
     * @param message
     * @return 
     */
    private byte getCrc(byte[] message) {
        //буду формировать контрольную сумму по всем байтам кроме стартового и последнего
        if (message == null || message.length < 2) {
            throw new IllegalArgumentException("Неверные данные для формирования CRC");
        }
        byte crc = 0;
        // XOR of every byte after STX up to and including the byte before the last, so ETX counts
        // but STX and the checksum slot do not. For STX,0x01,0x02,0x05,ETX: 0x01^0x02^0x05^0x03 =
        // 0x05.
        for (int i = 1; i < message.length - 1; i++) {
            crc ^= message[i];
        }
        return crc;
    }

    /**
     * логирование для отладки
     * @param name
     * @param data 
     */
    private void logDataFlow(String name, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        StringBuilder result = new StringBuilder();
        if (name != null && !name.isEmpty()) {
            result.append(name).append(": ");
        }
        for (int i = 0; i < data.length; i++) {
            result.append(String.format("0x%02x ", data[i]));
        }
    }

}
