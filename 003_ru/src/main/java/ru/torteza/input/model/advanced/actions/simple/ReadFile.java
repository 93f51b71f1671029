/*
 * Reads a text file, whose path may hold variables, into the context as an input element and then
 * picks a follow-up. The path is resolved against the context on every execute, the file is
 * checked for existence and size, read as UTF-8 and stored under targetKey in the current context.
 * Any failure runs the "error" sequence with the message under "#error". Success runs the
 * "success" sequence or simply continues the current context. Without an "error" action a failure
 * cancels the script.
 */
package ru.torteza.input.model.advanced.actions.simple;

import java.io.File;
import java.nio.charset.StandardCharsets;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.util.FileUtils2;

public class ReadFile implements ActionElement {


    public static final long serialVersionUID = 0L;
    /**
     * Limit in bytes: 100 * 1024 = 102400, so a 102400-byte file passes and a 102401-byte one is
     * rejected.
     */
    public static final long MAX_FILE_SIZE = 100 * 1024;
    private final String fileName;
    private final String targetKey;
    private final ActionMap actionMap;

    public ReadFile(String fileName, String targetKey, ActionMap actionMap) {
        if (fileName == null) throw new NullPointerException("File name is not set");
        if (targetKey == null) throw new NullPointerException("Target key is not set");


        this.fileName = fileName;
        this.targetKey = targetKey;
        this.actionMap = actionMap;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        try {
            String fname = ActionParams.substituteVariables(fileName, context);
            File f = new File(fname);

            // Only the bare file name goes into the message, not the resolved path.
            if (!f.exists()) throw new ExecuteException("File not exists: " + f.getName());
            if (f.length() > MAX_FILE_SIZE) throw new ExecuteException("File too big: " + f.length());
            String file = FileUtils2.readFile(f, StandardCharsets.UTF_8.name());

            InputElement e = new InputElement();
            e.setKey(targetKey);
            e.setKeyTitle(targetKey);
            e.setValue(file);
            e.setValueTitle(null);
            context.put(e.getKey(), e);
        } catch (Exception e) {
            if (actionMap != null && actionMap.getActionByType("error") != null) {
                Action action = actionMap.getActionByType("error");
                ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
                InputElement inputElement = new InputElement("#error", "#error", e.getMessage());
                local.put(inputElement.getKey(), inputElement);
                local.execute();
            } else {
                context.cancelScript();
            }
            // Returning here keeps a failed read from also running the success branch.
            return;
        }
        if (actionMap != null && actionMap.getActionByType("success") != null) {
            Action action = actionMap.getActionByType("success");
            // The file element was put into the outer context, not into this child context.
            ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
            local.execute();
        } else {
            context.execute();
        }

    }

    private String getContextName() {
        return "read file:" + fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTargetKey() {
        return targetKey;
    }
}
