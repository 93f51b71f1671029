/*
 * Runs an external script as a child process and routes its outcome to handlers from the action
 * map. execute finds the script in the configured bin directory, starts it with the collected
 * parameters, waits for it, and returns either the exit code or the caught exception. onResult
 * then runs the "exception", "success" or "error" handler, or else continues or cancels the parent
 * context. Both methods share the params list, to which execute prepends the script path.
 */
package ru.torteza.input.model.advanced.actions.script;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;

/**
 * Задание для выполнения скрипта
 */
public class ExecuteScriptTask implements AsyncTask {
    private static final String OS;

    static {
        OS = System.getProperty("os.name").toLowerCase();
    }

    /**
     * Suffixes tried in order when searching for the script: on Windows ".cmd" then ".bat",
     * elsewhere ".sh" then the bare name.
     */
    private static String[] extension;

    static {
        if (OS.contains("win")) {
            extension = new String[]{".cmd", ".bat"};
        } else {
            extension = new String[]{".sh", ""};
        }
    }

    private static final long serialVersionUID = 1L;

    private final ActionContext context;

    private final ActionMap actionMap;

    private final String fileName;

    private final List<String> params;

    public ExecuteScriptTask(ActionContext context, ActionMap actionMap, String fileName, List<String> params) {
        this.fileName = fileName;
        this.context = context;
        this.params = params;
        this.actionMap = actionMap;
    }

    @Override
    public Object execute() {

        ProcessBuilder pb;
        Process process;

        try {

            File file = searchScriptFile(fileName);
            // The command line is the path followed by the parameters; this changes the passed
            // list, so getContextName and error texts built afterwards include the path as well.
            params.add(0, file.getAbsolutePath());

            pb = new ProcessBuilder(params);
            // The working directory is the folder holding the script, so relative paths inside it
            // resolve there.
            pb.directory(file.getParentFile());
            // The script's output goes to this process's streams, so a full pipe cannot stall it.
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);

            process = pb.start();

            // Blocks until the script ends; the exit code is boxed as an Integer, which onResult
            // casts back to int.
            return process.waitFor();

        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers can still see it; the exception itself
            // becomes the result.
            Thread.currentThread().interrupt();
            return ex;
        } catch (IOException ex) {
            // возвращаем исключение как результат
            return ex;
        }

    }

    @Override
    public void onResult(Object result) {

        // Any exception, including FileNotFoundException from the search, goes to the "exception"
        // handler; without one the error is shown and the whole script is cancelled.
        if (result instanceof Exception) {
            Exception ex = (Exception) result;


            Action action;
            // если его нет, передаем ошибку в обработчик ошибок среды
            if ((action = actionMap.getActionByType("exception")) == null) {

                context.getEnvironment().showError(
                        new Exception("Error script execute" + fileName + "(" + params + ")", ex));

                context.cancelScript();

            } else {

                // выполняем контекст для данной ошибки
                ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
                local.setTransparent(true);
                local.execute();


            }

        } else {

            int exitCode = (int) result;

            // выполняем обработчик success
            if (exitCode == 0) {

                // если обработчика нет, проваливаемся дальше
                Action action;
                if ((action = actionMap.getActionByType("success")) == null) {
                    // Exit code 0 with no "success" handler lets the parent context continue with
                    // its next action.
                    context.execute();
                } else {
                    // выполняем контекст успешного завершения
                    ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
                    local.execute();
                }

            } else {

                // если обработчика нет отменяем все
                Action action;
                if ((action = actionMap.getActionByType("error")) != null) {
                    // выполняем контекст для данной ошибки
                    ActionContext local = new ActionContext(getContextName(), context, action.getSequence());

                    // The handler reads the exit code as text under "#error-code", for example
                    // exit status 2 stores "2"; it is put into the local context only.
                    InputElement inputElement = new InputElement("#error-code", "#error-code", Integer.toString(exitCode));
                    local.put(inputElement.getKey(), inputElement);
                    local.execute();
                } else {
                    context.cancelScript();
                }

            }


        }


    }

    /**
     * Возвращаем имя для контекста действий
     *
     * @return Имя контекста
     */
    private String getContextName() {
        return "execute script:" + fileName + "(" + params + ")";
    }

    /**
     * Returns the first candidate that exists and is readable and executable; otherwise throws a
     * FileNotFoundException with no message, which execute returns as the result.
     */
    private File searchScriptFile(String fileName) throws FileNotFoundException {

        File binPath = AppConfiguration.getInstance().getBinPath();
        File file;
        for (String ext : extension) {

            if ((file = new File(binPath, fileName + ext)).exists() && file.canRead() && file.canExecute()) {
                return file;
            }

        }

        throw new FileNotFoundException();
    }

}
