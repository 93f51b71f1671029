package ru.torteza.input.model.advanced.actions.validator;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;

/**
 * Проверка вхождения счета в один из диапазонов, заданных в файле
 * resources/verify-data/{@code function}.data.
 * <br/>При первом совпадении остальные данные строки записываются в контекст для дальнейшей обработки<br/>
 *
 *  Формат {@code function.data} файла (разделители - только табуляция):<br/>
 *      1) Первая строка - заголовки для вводимых значений.<br/>
 *      Первые два поля - диапазон, в рамках которого находится счет.
 *      Остальные поля задаются в формате {@code имя:описание}.<br/>
 *      Если {@code имя} начинается с "#" - значение помещается в контекст как строка, без элемента ввода.<br/>
 *      2) Далее - диапазоны и значения полей, начиная с третьего.<br/>
 *  <br/><br/>
 *
 * <br/>Результат проверки:<br/>
 *  success/error - выбирается в зависимости от результата отработки проверки
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocalCapacityValidator extends ComplexValidator {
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
     * Finds the first data row whose range contains the account and copies that row's extra
     * columns into the context. Any failure gives error, the same as no match. This includes a
     * missing file, a bad header or a null account.
     */
    @Override
    public void execute(final ActionContext context) throws ExecuteException {
        String account = ActionParams.getStringParam(accountKey == null ? "account" : accountKey, context);

        String filename = AppConfiguration.getInstance().getHomePath() +
                File.separator + "resources" + File.separator + "verify-data" + File.separator + function + ".data";
        String action;
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8))) {
                String data;
                String[] header = null;
                boolean match = false;
                while ((data = reader.readLine()) != null) {
                    // split drops trailing empty fields. A row whose last values are empty
                    // therefore has fewer columns than the header and is skipped.
                    String[] arr = data.split("\t");
                    if (header == null) {
                        // чтение хедера
                        header = arr;
                        // A header with fewer than two columns aborts the whole check with error.
                        if (header.length < 2)
                            throw new Exception("Incorrect headers");
                    } else {
                        // поиск совпадения
                        if (arr.length == header.length) { // такое же количество значений
                            // размер эталонных чисел
                            int shortest = arr[0].length();
                            // Bounds are compared as strings, not numbers. The account is
                            // right-padded with zeros to the longer bound's length. With bounds
                            // 9000000 and 9099999, account 905 is compared as 9050000, which lies
                            // inside.
                            if ((arr[1].length() > shortest))
                                shortest = arr[1].length();
                            // если искомый номер длиннее обеих границ диапазона
                            if (account.length() > shortest) continue;
                            // строка для сравнения
                            StringBuilder sb = new StringBuilder(account);
                            while (sb.length() < shortest)
                                sb.append("0");
                            // Both bounds are inclusive.
                            if ((arr[0].compareTo(sb.toString()) > 0) || (arr[1].compareTo(sb.toString()) < 0)) {
                                continue;
                            } else {
                                for (int i = 2; i < arr.length; i++) {
                                    if (header[i] == null) continue;
                                    String val[] = header[i].split("\\:");
                                    // Header fields without exactly one ':' are skipped, and their
                                    // column is not stored.
                                    if (val.length != 2) continue;
                                    // The '#' stays part of the key. The value is stored as a
                                    // plain string rather than an input element.
                                    if (val[0].startsWith("#"))
                                        context.put(val[0], arr[i]);
                                    else
                                        context.put(val[0], new InputElement(val[0], val[1], arr[i]));

                                }
                                // Only the first matching row is written, and later rows are not
                                // read.
                                match = true;
                                break;
                            }
                        }
                    }
                }
                if (match)
                    action = "success";
                else
                    action = "error";
            }
        } catch (Exception ee){
            action = "error";
        }

        Action act = actionMap == null ? null : actionMap.getActionByType(action);
        if(act != null) {
            ActionContext ctx = new ActionContext("LocalCapacity:" + accountKey + "->" + function,
                    context, act.getSequence());
            ctx.execute();
        } else {
            context.execute();
            context.cancelScript();
        }
    }
}
