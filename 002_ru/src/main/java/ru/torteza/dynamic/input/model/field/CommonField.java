package ru.torteza.dynamic.input.model.field;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * A field the user fills in: it carries the server's error for the last value, hints for the
 * user and its state.
 */
public abstract class CommonField extends Field {
    private String errorMessage;

    private Info info = new Info();

    private State state = new State();

    public CommonField(final String code, final String title, final FieldType type, final Object value) throws WrongArgumentException {
        super(code, title, type, value);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Info getInfo() {
        return info;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return super.toString() + ", errorMessage=" + errorMessage + ", info=" + info + ", state=" + state;
    }

    /**
     * Texts that help the user: an example value, a hint and a longer help.
     */
    public static class Info {
        private String example;

        private String hint;

        private String help;

        public String getExample() {
            return example;
        }

        public String getHint() {
            return hint;
        }

        public String getHelp() {
            return help;
        }

        @Override
        public String toString() {
            return "Info{example=" + example + ", hint=" + hint + ", help=" + help + '}';
        }
    }

    /**
     * Whether the user may change the field.
     */
    public static class State {
        private boolean readonly;

        public boolean isReadonly() {
            return readonly;
        }

        @Override
        public String toString() {
            return "State{readonly=" + readonly + '}';
        }
    }
}
