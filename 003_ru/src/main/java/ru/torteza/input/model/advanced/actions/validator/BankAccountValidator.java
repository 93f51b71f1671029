/*
 * Looks up the bank for a BIK in resources/bik.csv under the home path, checks the account's
 * control digit against that BIK, and runs the action sequence for the outcome. execute reads both
 * values from the context and scans the file. It calls AccountChecksum.checkAccount only when the
 * BIK was found or the file could not be read. The result name is then resolved through actionMap.
 */
package ru.torteza.input.model.advanced.actions.validator;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.BufferedReader;
import java.io.File;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.advanced.i18n.Messages;
import ru.torteza.input.model.util.FileUtils2;

/**
 * Проверка корректности банковского счета по БИК
 * 
 * <br/>Действия, связанные с данной проверкой, задаются в блоке actionMap. 
 * Возможные действия:
 * success - если счет корректен 
 * account_error - если номер счета не прошел проверку
 * bik_error - если БИК не найден в файле resources/bik.csv
 *
 * <br/>В действии success в контекст помещается элемент с названием банка,
 * заголовок которого берется из сообщения ComplexValidator.BankAccount.bank
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BankAccountValidator extends ComplexValidator {
    public static final long serialVersionUID = 0L;
    //Название эдемента, в котором находится БИК
    private String bikKey;
    //Название элемента, в которме находится номер счета
    private String accountKey;
    //Название элемента, в который помещается в контекст название банка. Доступно в SUCCESS
    private String bankKey;
    
    /**
     * A null key makes execute read the account from the context parameter named account.
     */
    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public void setBikKey(String bikKey) {
        this.bikKey = bikKey;
    }

    /**
     * A null key stores the bank element under the name bank.
     */
    public void setBankKey(String bankKey) {
        this.bankKey = bankKey;
    }
    
    @Override
    public void execute(final ActionContext context) throws ExecuteException {
        
        String bik = ActionParams.getStringParam(bikKey == null ? "bik" : bikKey, context);
        String ca = ActionParams.getStringParam(accountKey == null ? "account" : accountKey, context);
        String action;
        String bank = null;
        {
            BufferedReader reader = null;
            // Set when reading the file fails, so that the account is still checked instead of
            // reporting bik_error.
            boolean wasEx = false;
            try{
                reader = FileUtils2.openReader(AppConfiguration.getInstance().getHomePath() + 
                        File.separator + "resources" + File.separator + "bik.csv", "UTF-8");
                String data;
                while ((data = reader.readLine()) != null) {
                   // Only lines with exactly three semicolon-separated fields count. The second
                   // field is the bank name and the third is the BIK, compared with both sides
                   // trimmed. The first match ends the scan.
                   String arr[] = data.split(";");
                   if(arr.length == 3) {
                       String bicp = arr[2];
                       if(bicp.trim().equals(bik.trim())) {
                           bank = arr[1];
                           break;
                       }
                   }
                }
            } catch(Exception ee) {
                // Any failure while opening or reading, including a missing file, discards a bank
                // name that was already found.
                bank = null;
                wasEx = true;
            } finally {
                FileUtils2.closeQuietly(reader);
            }
            
            AccountChecksum as = new AccountChecksum();
            // A found BIK or an unreadable file leads to the checksum: a good checksum gives
            // success and a bad one gives account_error. A BIK missing from a readable file gives
            // bik_error.
            if(wasEx || bank != null) {
                // An account that is not 20 characters long or holds a non-digit throws here, and
                // nothing in execute catches it.
                if(as.checkAccount(bik, ca, AccountChecksum.kindTwo)) {
                    // After a read failure no name is known, so success publishes an empty bank
                    // name.
                    if(bank == null) bank = "";
                    action = "success";
                    context.put(bankKey == null ? "bank" : bankKey, new InputElement(
                            bankKey == null ? "bank" : bankKey, 
                            Messages.getMessage("ComplexValidator.BankAccount.bank")
                            , bank,
                            bank,
                            0
                    ));
                } else {
                    action = "account_error";
                }
            } else {
                action = "bik_error";
            }
        }
        // Null when actionMap is absent or has no action of this type. Then the current context
        // runs and its script is cancelled, instead of a child context named
        // bikverify:<bik>-><account> running the action's sequence.
        Action act = getActionIfNotNull(actionMap, action);
        if(act != null) {
            ActionContext ctx = new ActionContext("bikverify:" + bik + "->" + ca, 
                    context,act.getSequence());
            ctx.execute();
        } else {
            context.execute();
            context.cancelScript();
        }
        
    }
    
    private Action getActionIfNotNull(ActionMap actionMap, String actionname) {
        Action rc = null;
        if(actionMap != null) {
            rc = actionMap.getActionByType(actionname);
        }
        return rc;
    }

    /**
     * Computes the control digit of a 20-digit account from a BIK. It holds no state apart from
     * its fixed weight table.
     */
    static final class AccountChecksum {
        /**
         * The repeating 7, 1, 3 pattern gives one weight for each of the 23 digits of the combined
         * string.
         */
        private final int[] weights = {7, 1, 3, 7, 1, 3, 7, 1, 3, 7, 1, 3, 7, 1, 3,
                7, 1, 3, 7, 1, 3, 7, 1};

        private static int kindOne = 1;
        private static int kindTwo = 2;
        private static int kindThree = 3;

        private AccountChecksum() {}

        // Контрольный разряд (девятый символ счета) считается по БИК начиная с седьмого символа
        // и номеру счета с обнуленным контрольным разрядом
        public final boolean checkAccount(String bic, String account, int code) throws ExecuteException {
            String src;
            // A missing BIK or account counts as valid.
            if((bic == null) || (account == null))
                return true;
            if(account.length() != 20) {
                throw new IllegalArgumentException("The length should be 20 characters");
            }
            StringBuilder sb = new StringBuilder();
            // A nine-digit BIK gives 3 digits from index 6. Then come account digits one to eight,
            // a zero in place of the ninth (control) digit, and the last 11: 3+8+1+11 = 23 digits.
            sb.append(bic.substring(6));
            sb.append(account.substring(0, 8));
            sb.append("0");
            sb.append(account.substring(9));
            src = sb.toString();
            int arr[] = toDigits(src);
            int sum = 0;
            for(int i = 0; i < 23; i++) {
                int num = arr[i];
                int wei = weights[i];
                // Only the last digit of each product is added; for example, 7*9=63 adds 3.
                sum += (num * wei) % 10;
            }

            // Example: a sum of 27 gives 7, and 7 times 3 gives 21, so the control digit is 1 and
            // the account's ninth character must be '1'.
            sum = sum % 10;
            sum *= 3;
            sum = sum % 10;
            return Character.toString(account.charAt(8)).equals(Integer.toString(sum));
        }

        /**
         * The index is declared outside the loop so that the error message can report where the
         * non-digit character was. Any such character becomes an ExecuteException.
         */
        private static int[] toDigits(String src) throws ExecuteException {
            int i = 0;
            int[] mas = new int[src.length()];
            try {
                for(; i < mas.length; i++)
                    mas[i] = Integer.parseInt(Character.toString(src.charAt(i)));
            } catch (Exception ex) {
                throw new ExecuteException("Can not convert the character string:" + src + "in the position of" + i, ex);
            }
            return mas;
        }
    }
}
