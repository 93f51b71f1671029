package ru.torteza.locker2.voung.api;

/**
 * One command to a board: its address, the command code, its data and, when known, the length of
 * the answer's body (address, command and data; 0: any length).
 */
class Request {
    private final int address;
    private final int command;
    private final byte[] data;
    private final int answerLength;

    Request(int address, int command) {
        this(address, command, new byte[0], 0);
    }

    Request(int address, int command, byte[] data, int answerLength) {
        this.address = address;
        this.command = command;
        this.data = data == null ? new byte[0] : data;
        this.answerLength = answerLength;
    }

    int getAddress() {
        return address;
    }

    int getCommand() {
        return command;
    }

    byte[] getData() {
        return data;
    }

    int getAnswerLength() {
        return answerLength;
    }

    @Override
    public String toString() {
        return "Request{address=" + address + ", command=" + command + ", data=" + data.length + " bytes}";
    }
}
