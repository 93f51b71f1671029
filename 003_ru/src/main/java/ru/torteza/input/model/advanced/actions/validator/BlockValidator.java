package ru.torteza.input.model.advanced.actions.validator;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.BufferedReader;
import java.io.File;

import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.util.FileUtils2;

/**
 *
 * Данная проверка  проверяет на вхождение номера счета в список, расположенный
 * в файле resources/block-data/{@link #function}.data в домашней папке.
 *
 * <br/>
 * <ul><h2>Формат файла списка:</h2>
 * <li>{@code ...}</li>
 * <li>{@code шаблон}</li>
 * <li>{@code ...}</li>
 * </ul>
 * <br/> шаблон - регулярное выражение, по которому проверяется номер счета. Номер счета будет помечен
 * как "заблокированный", если он целиком соответствует шаблону. Некорректные шаблоны пропускаются.
 *
 * <br/>Результат проверки:
 * {@code success/error/exception} - {@link BlockValidator} выберет одно из данных действий,
 * в соотвествии с которым в дальнейшем будет продолжено выполнение операторов.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlockValidator extends ComplexValidator {
    public static final long serialVersionUID = 0L;

    private String accountKey;
    private String function;

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }
    public String getAccountKey() { return accountKey; }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * Marks the account as blocked if it fully matches any line of the list file. The result is
     * error when blocked, success when not, and exception when the file cannot be opened or read.
     */
    @Override
    public void execute(final ActionContext context) throws ExecuteException {
        String ca = ActionParams.getStringParam(accountKey == null ? "account" : accountKey, context);
        // A missing account is checked as the empty string. An empty line in the list matches only
        // "", so it blocks such an account.
        if(ca == null) ca = "";
        String action;
    
        {
            BufferedReader reader = null;
            try{
                reader = FileUtils2.openReader(AppConfiguration.getInstance().getHomePath() + 
                        File.separator + "resources" + File.separator + "block-data" + File.separator + function + ".data", "UTF-8");
                String data;
                boolean blocked = false;
                while ((data = reader.readLine()) != null) {
                    try {
                        // Each trimmed line is a regex, and String.matches needs the whole account
                        // to match. So "40817" blocks only that exact value, while "40817.*"
                        // blocks every account with that prefix.
                        data = data.trim();
                        if(ca.matches(data)) {
                            blocked = true;	        
                            break;
                        }
                    } catch(Exception ee) {
                        // некорректный шаблон пропускается
                    }                
                }
                if(blocked) {
                    action = "error";
                } else {
                    action = "success";
                }
            } catch(Exception ee) {
                action = "exception";
            } finally {
                FileUtils2.closeQuietly(reader);
            }
            
            // An unconfigured result runs the current context and then cancels its script.
            Action act = actionMap == null ? null : actionMap.getActionByType(action);
            if(act != null) {
                ActionContext ctx = new ActionContext("BlockValidator:" + accountKey + "->" + function,
                        context, act.getSequence());
                ctx.execute();
            } else {
                context.execute();
                context.cancelScript();
            }
        }        
        
    }   
}
