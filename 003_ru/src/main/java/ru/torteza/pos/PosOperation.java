package ru.torteza.pos;

import java.util.Map;

/**
 *  Represent a certain operations over POS device.
 */
public interface PosOperation {

	/**
     * Synchronous execution. The result is delivered through
     * {@link ResultHandler#onResult(OperationResult)}.
     *  
     * @throws TortezaPosException if the operation can not be executed
     */
    void execute(ResultHandler handler) throws TortezaPosException;

    /**
     * Asynchronous execution
     */
    void executeAsync(ResultHandler handler);

    /**
     * Response part
     */
    final class OperationResult {

        private static int OK_CODE        = 0;
        private static int FAILED_CODE    = 1;

        private final int code;
        private final String message;
        private final String terminalId;
        private final String doc;
        /**
         * The map is stored as passed, not copied, so later changes made by the caller show
         * through getAttributes.
         */
        private final Map<String, String> attributes;

        /**
         * No argument is checked; null message, terminal id, doc or attributes are kept as null.
         */
        public OperationResult(int code,
                                String message,
                                String terminalId,
                                String doc,
                                Map<String, String> attributes) {
            this.code = code;
            this.message = message;
            this.terminalId = terminalId;
            this.doc = doc;
            this.attributes = attributes;
        }

        /**
         * Only code 0 counts as success; every other code, FAILED_CODE included, gives false.
         */
        public final boolean isSuccess() {
            if (this.code == OK_CODE) {
                return true;
            } else {
                return false;
            }
        }

        public final int getCode() {
            return code;
        }

        public final String getMessage() {
            return message;
        }

        public final String getTerminalId() {
            return terminalId;
        }

        public final String getDoc() {
            return doc;
        }

        public final Map<String, String> getAttributes() {
            return attributes;
        }

        @Override
        public final String toString() {
            // Prints every field, the attributes map through its own toString.
            return "Result{" +
                    "code=" + code +
                    ", message='" + message + '\'' +
                    ", terminalId='" + terminalId + '\'' +
                    ", doc='" + doc + '\'' +
                    ", attributes=" + attributes +
                    '}';
        }
    }

    /**
     * Receives the result of {@link #execute(ResultHandler)}
     * or {@link #executeAsync(ResultHandler)}.
     */
    interface ResultHandler {

        /**
         * This handler will be called when any handling ends.
         */
        void onResult(OperationResult result);
    }
}
