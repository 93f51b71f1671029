package ru.torteza.locker2.stub;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import ru.torteza.locker2.Locker;
import ru.torteza.locker2.impl.AbstractImplementationFactory;
import ru.torteza.locker2.impl.vc.BoardSet;
import ru.torteza.locker2.impl.vc.Connector;
import ru.torteza.locker2.impl.vc.Controller;
import ru.torteza.locker2.impl.vc.LockerImpl;

/**
 * Stand-in for locker boards, which are not here ("stub", 24 lines a board): a board opens every
 * line it is told to and reports it open until the "stub.close.after" ms (default 5000) have passed,
 * as if the client had shut the door.
 */
public class Factory extends AbstractImplementationFactory {

    @Override
    public String getImplementationName() {
        return "stub";
    }

    @Override
    public Locker createLocker(Properties properties) {
        int boards = getBoardCount(properties);
        int[] ids = getBoardIds(properties);
        long closeAfter = Long.parseLong(properties.getProperty("stub.close.after", "5000"));
        Controller[] controllers = new Controller[boards];
        for (int b = 0; b < boards; b++) controllers[b] = new Board(ids[b], closeAfter);
        return new LockerImpl(24, new BoardSet(new Connector[0], controllers), getLockerConfig(properties), false);
    }

    static class Board implements Controller {
        private final int id;
        private final long closeAfter;
        private final long[] openedAt = new long[24];

        Board(int id, long closeAfter) {
            this.id = id;
            this.closeAfter = closeAfter;
        }

        public int getBoardId() {
            return id;
        }

        public synchronized Set<Integer> openLines(Set<Integer> lines) {
            for (int line : lines) openedAt[line] = System.currentTimeMillis();
            return new TreeSet<>(lines);
        }

        public synchronized Set<Integer> readStatus() {
            Set<Integer> open = new TreeSet<>();
            long now = System.currentTimeMillis();
            for (int line = 0; line < openedAt.length; line++) {
                if (openedAt[line] != 0 && now - openedAt[line] < closeAfter) open.add(line);
            }
            return open;
        }

        public boolean isAlive() {
            return true;
        }

        public void setLines(Set<Integer> lines) {
        }
    }
}
