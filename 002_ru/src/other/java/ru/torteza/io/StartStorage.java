package ru.torteza.io;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Storage, ожидающий один из стартовых байтов и затем
 * дочитывающий пакет заданной длины.<br>
 * Байты перед стартовым пропускаются, но не более depth штук.
 */
public class StartStorage implements Storage 
{
	private static final int DEFAULT_DEPTH = 24;

    //Стартовые байты и длина пакета
    private final Set<Byte> targets;
    private final int needs;

    private final int depth;

    /**
     * res stays null until a start byte is found.
     */
    private byte[] res;
    private List<Byte> garbage;

    /**
     * @param start   искомый байт
     * @param len     сколько надо вычитать в случае его наличия
     */
    public StartStorage(byte start, int len) {
        this(start, len, DEFAULT_DEPTH);
    }

    public StartStorage(byte start, int len, int depth) {
        this(convert(start), len, depth);
    }

    public StartStorage(Set<Byte> targets, int len) {
        this(targets, len, DEFAULT_DEPTH);
    }

    /**
     * @param targets набор байт-символов
     * @param len     сколько надо вычитать?
     * @param depth   сколько байт можно пропустить до стартового
     */
    public StartStorage(Set<Byte> targets, int len, int depth) {
        if (targets == null || targets.isEmpty())
            throw new IllegalArgumentException("Targets must be filled");

        if (len <= 0)
            throw new IllegalArgumentException("Count is wrong: "+len+", value must be positive");

        if (depth <= 0 || depth > 255)
            throw new IllegalArgumentException("Depth is wrong: "+depth+", value must be in range [0..255]");

        // The set is kept as passed in, not copied, so later changes to it change which bytes
        // match.
        this.targets = targets;
        this.needs = len;
        this.depth = depth;
    }

    private static Set<Byte> convert(byte b) {
        final Set<Byte> res = new HashSet<Byte>();
        res.add(b);

        return res;
    }

    @Override
    public boolean add(byte b, BasePort port) throws IOException {
        // Any byte in targets starts a packet. It counts toward needs, so needs - 1 more bytes are
        // read from the port. For example, needs 3 returns the start byte plus 2 bytes.
        if (targets.contains(b)) {
            if (needs > 1) {
                byte[] oth = port.read(needs - 1);
                res = new byte[needs];
                res[0] = b;
                System.arraycopy(oth, 0, res, 1, oth.length);
            } else
                res = new byte[] {b};
            // Returning false ends BasePort.read(Storage), and the result is ready.
            return false;
        }

        if (garbage == null)
            garbage = new LinkedList<Byte>();

        garbage.add(b);
        // Up to depth non-target bytes may be skipped. One more throws an IOException that lists
        // them.
        if (garbage.size() > depth)
            throw new IOException("Can't find start byte "+ByteUtil.toString(targets)+", readed: "+ByteUtil.toString(garbage));

        return true;
    }
    @Override
    public byte[] getResult() {
        return res;
    }

}
