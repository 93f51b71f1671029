/*
 * Turns each text message from the browser-side client into one call on a ConnectorCallback.
 * onMessage parses the message as a JSON object, reads its "what" field and walks a chain of
 * exact-match tests on it. The first match builds the arguments from the other JSON fields, calls
 * the connector and returns. An unknown "what", and any Throwable raised while parsing or calling,
 * both end in connector.finish(). The dispatcher keeps no state between messages besides the
 * logger and the connector given at construction.
 */
package ru.torteza.app.html.connector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.ConnectorCallback;
import ru.torteza.app.html.connector.model.PaymentItem;
import ru.torteza.app.html.connector.model.PaymentRequest2;
import ru.torteza.app.html.connector.websocket.MessageListener;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;

/**
 * Диспетчер сообщений от клиента
 * 
 */
public final class RequestDispatcher implements MessageListener{

    /**
     * Log4j returns the same instance for the same name, so this output goes wherever the "gui"
     * logger is configured.
     */
    private final Logger logger = Logger.getLogger("gui");
    /**
     * The only target of dispatched requests; set once in the constructor and shared by every
     * onMessage call.
     */
    private final ConnectorCallback connector;

    /**
     * Every request that onMessage handles, including the finish() call on failure, is delivered
     * to the connector passed here.
     */
    public RequestDispatcher(ConnectorCallback connector) {
        this.connector = connector;
    }

    /**
     * Handles one client message per call and makes at most one matching connector call before
     * returning; finish() may follow it if that call throws. Keys are read with the throwing
     * getters (getInt, getString, getJSONObject and so on), so a missing or mistyped required key
     * aborts the request into the catch block rather than passing a default on.
     */
    @Override
    public final void onMessage(String message) {
        // An empty message is dropped with only a debug line: no connector call and no finish(),
        // unlike malformed input.
        if ("".equals(message)) {
            logger.debug("Запрос отменен, получено пустое сообщение");
            return;
        }
        try {
            // Text that is not a JSON object makes this constructor throw; the catch block below
            // logs the error and calls finish().
            JSONObject req = new JSONObject(message);
            // only the method name is logged: requests may carry passwords and pin codes
            logger.debug("Получен запрос: " + req.optString("what"));
            // Matching below is exact and case-sensitive: "commissionCalc" needs its capital C,
            // while all other methods are lower case, and any other spelling falls through to the
            // unknown-method branch.
            String what = req.getString("what");
            if ("begin".equals(what)) {
                logger.debug("Запрошен <begin> метод");
                // The language key must be present, since getString throws when it is absent,
                // although only idservice is passed on.
                String language = req.getString("language");
                int idService = req.getInt("idservice");

                connector.showScreen(idService);
                return;
            }
            if ("reinit".equals(what)) {
                logger.debug("Запрошен <reinit> метод");
                int idS = req.getInt("idservice");
                connector.hideScreen(idS);
                return;
            }                        
            // Each element of "payments" becomes one PaymentItem holding a sum and a list of
            // InputElement fields, all packed into one PaymentRequest2 with the service id and
            // distribution type.
            if ("payment".equals(what)) {
                logger.debug("Запрошен <payment> метод");
                PaymentRequest2 pack = new PaymentRequest2();
                pack.setIdService( req.getInt("idservice"));
                pack.setDistributionType(req.getString("distributiontype"));
                List<PaymentItem> payments = new LinkedList<>();
                JSONArray pamentsarray = req.getJSONArray("payments");
                for (int i=0;i<pamentsarray.length();i++){
                    JSONObject p = pamentsarray.getJSONObject(i);
                    PaymentItem pd = new PaymentItem();
                    // isNull is true both for a missing key and for JSON null, so {"sum":150.5}
                    // gives new Sum(150.5) while {} and {"sum":null} give new Sum().
                    pd.setSum(p.isNull("sum") ? new Sum() : new Sum(p.getDouble("sum")));

                    List<InputElement> list = new LinkedList<InputElement>();
                    JSONObject input = p.getJSONObject("input");
                    // Each field of "input" must be an object carrying string "data", "view" and
                    // "title", stored as value, valueTitle and keyTitle under the field name. An
                    // empty "input" object makes getNames return null, the loop throws, and the
                    // request ends in finish().
                    for (String name:JSONObject.getNames(input)) {
                        JSONObject o = input.getJSONObject(name);
                        InputElement inputData = new InputElement();
                        inputData.setKey(name);
                        inputData.setValue(o.getString("data"));
                        inputData.setValueTitle(o.getString("view"));
                        inputData.setKeyTitle(o.getString("title"));
                        list.add(inputData);
                    }
                    pd.setData(list);
                    payments.add(pd);
                }
                pack.setPayments(payments);
                connector.showPayments(pack);
                return;
            }
            // Parsed exactly like "payment"; the only difference is that the result goes to
            // showSummary instead of showPayments.
            if ("demandrequest".equals(what)) {
                logger.debug("Запрошен <demandrequest> метод");
                PaymentRequest2 pack = new PaymentRequest2();
                pack.setIdService( req.getInt("idservice"));
                pack.setDistributionType(req.getString("distributiontype"));
                List<PaymentItem> payments = new LinkedList<>();
                JSONArray pamentsarray = req.getJSONArray("payments");
                for (int i=0;i<pamentsarray.length();i++){
                    JSONObject p = pamentsarray.getJSONObject(i);
                    PaymentItem pd = new PaymentItem();
                    pd.setSum(p.isNull("sum") ? new Sum() : new Sum(p.getDouble("sum")));
                    List<InputElement> list = new LinkedList<>();
                    JSONObject input = p.getJSONObject("input");
                    for (String name:JSONObject.getNames(input)) {
                        JSONObject o = input.getJSONObject(name);
                        InputElement inputData = new InputElement();
                        inputData.setKey(name);
                        inputData.setValue(o.getString("data"));
                        inputData.setValueTitle(o.getString("view"));
                        inputData.setKeyTitle(o.getString("title"));
                        list.add(inputData);
                    }
                    pd.setData(list);
                    payments.add(pd);
                }
                pack.setPayments(payments);
                connector.showSummary(pack);
                return;
            }
            if ("finish".equals(what)) {
                logger.debug("Запрошен <finish> метод");
                boolean saveChange = req.getBoolean("savechange");
                // distribute is optional: a missing key or JSON null passes null, otherwise its
                // int value is boxed, e.g. {"distribute":2} gives 2.
                Integer distribute = !req.isNull("distribute") ? req.getInt("distribute") : null;
                connector.setRetryable(saveChange,distribute);
                return;
            }
            if ("cancel".equals(what)) {
                logger.debug("Запрошен <cancel> метод");
                int code = req.getInt("code");
                connector.getStatus(code);
                return;
            }
            if ("cbcactivate".equals(what)) {
                logger.debug("Запрошен <cbcActivate> метод");               
                String pincode = req.getString("pincode");
                // Dashes are removed before forwarding, so "12-34-56" is passed as "123456".
                connector.showTitle(pincode.replace("-", ""));
                return;
            }
            if ("log".equals(what)) {
                logger.debug("Запрошен <log> метод");
                int level = req.getInt("level");
                String msg = req.getString("message");
                connector.showMessage(level, msg);
                return;
            }
            if ("ping".equals(what)) {
                logger.debug("Запрошен <ping> метод");
                connector.showWaiting();
                return;
            }
            if ("refs".equals(what)) {
                logger.debug("Запрошен <refs> метод");
                int version = req.getInt("version");
                connector.showError(version);
                return;
            }
            if ("load".equals(what)) {
                logger.debug("Запрошен <load> метод");               
                BrowserInfo browserInfo = new BrowserInfo();
                browserInfo.setUiVersion(req.getInt("uiversion"));
                browserInfo.setUserAgent(req.getString("useragent"));
                browserInfo.setWidth(req.getInt("width"));
                browserInfo.setHeight(req.getInt("height"));
                browserInfo.setColorDepth(req.getInt("colordepth"));                
                connector.sendBrowserInfo(browserInfo);
                return;
            }
            if ("state".equals(what)) {
                logger.debug("Запрошен <state> метод");
                connector.showSplash();
                return;
            }
            if ("online".equals(what)) {
                logger.debug("Запрошен <online> метод");
                int idService = req.getInt("idservice");
                Map<String,String> data = new LinkedHashMap<>();
                JSONObject input = req.getJSONObject("input");
                // Only each field's "data" string is kept; the LinkedHashMap keeps the order in
                // which getNames returned the keys.
                for (String name:JSONObject.getNames(input)) {
                    JSONObject o = input.getJSONObject(name);
                    data.put(name,o.getString("data"));
                }
                connector.showFields(idService,data);
                return;
            }
            if ("servicemenu".equals(what)) {
                logger.debug("Запрошен <ServiceMenu> метод");
                String login = req.getString("login");
                String password = req.getString("password");
                String button = req.getString("button");
                Map<String,String> params = new HashMap<>();
                params.put("param1",req.getString("param1"));
                params.put("param2",req.getString("param2"));
                params.put("param3",req.getString("param3"));
                params.put("param4",req.getString("param4"));
                // The button name is lower-cased, so "OK" arrives as "ok"; all four param keys are
                // required.
                connector.showForm(login, password, button.toLowerCase(),params);                
                return;
            }
            if ("commission".equals(what)) {
                logger.debug("Запрошен <commission> метод");
                int simple = req.getInt("simple");
                int idService = req.getInt("idservice");
                // Staying null means "data" was absent or unreadable, so the connector can get
                // null, an empty list or a filled list.
                List<InputElement> list = null;
                // Exceptions here are swallowed: a missing "data" leaves list null, an empty
                // object leaves it empty because getNames returns null after the list is made, and
                // a bad field keeps only the fields added before it.
                try {
                    JSONObject obj = req.getJSONObject("data");
                    if (obj!=null) {
                        list = new LinkedList<>();
                        for (String name:JSONObject.getNames(obj)) {
                            JSONObject o = obj.getJSONObject(name);
                            InputElement inputData = new InputElement();
                            inputData.setKey(name);
                            inputData.setValue(o.getString("data"));
                            inputData.setValueTitle(o.getString("view"));
                            inputData.setKeyTitle(o.getString("title"));
                            list.add(inputData);
                        }                    
                    }
                }catch(Exception ex){;}
                connector.showServices(idService,simple,list);
                return;
            }
            if ("commissionCalc".equals(what)) {
                logger.debug("Запрошен <commissionCalc> метод");
                int idService = req.getInt("idservice");
                // getInt truncates a fractional number, so a sum of 150.75 is passed as 150.
                int sum = req.getInt("sum");
                // optBoolean gives false when the key is missing, so inverse and fromin are
                // optional unlike the other keys.
                boolean inverse = req.optBoolean("inverse");
                boolean fromIn = req.optBoolean("fromin");
                List<InputElement> list = null;
                try {
                    JSONObject obj = req.getJSONObject("data");
                    if (obj!=null) {
                        list = new LinkedList<>();
                        for (String name:JSONObject.getNames(obj)) {
                            JSONObject o = obj.getJSONObject(name);
                            InputElement inputData = new InputElement();
                            inputData.setKey(name);
                            inputData.setValue(o.getString("data"));
                            inputData.setValueTitle(o.getString("view"));
                            inputData.setKeyTitle(o.getString("title"));
                            list.add(inputData);
                        }                    
                    }
                }catch(Exception ex){;}    
                connector.showServiceOptions(idService,sum,list,inverse,fromIn);
                return;
            }
            if ("textinfo".equals(what)) {
                logger.debug("Запрошен <textinfo> метод");
                String fname = req.getString("fname");
                connector.showErrorText(fname);
                return;
            }
            if ("checkcopy".equals(what)) {
                logger.debug("Запрошен <checkcopy> метод");
                long idOperation = req.getLong("idoperation");
                String pin = req.getString("pin");
                connector.showAmount(idOperation, pin);
                return;
            }
            if ("sendevent".equals(what)) {
                logger.debug("Запрошен <sendevent> метод");
                String event = req.getString("event");
                String mes = req.getString("message");
                connector.showPrompt(event, mes);
                return;
            }
            if ("setmodule".equals(what)) {
                logger.debug("Запрошен <allowupdating> метод");
                int module = req.getInt("module");
                connector.showStep(module);
                return;
            }            
            if ("collectorpassword".equals(what)) {
                logger.debug("Запрошен <collectorpassword> метод");
                String password = req.getString("password");
                connector.showNotice(password);
                return;
            }
            if ("stackoutcompletion".equals(what)) {
                logger.debug("Запрошен <stackoutcompletion> метод");
                int step = req.getInt("step");
                connector.showProgress(step);
                return;
            }            
            if ("printcustom".equals(what)) {
                logger.debug("Запрошен <printcustom> метод");
                String templateName = req.getString("name");
                Map<String,Object> data = new HashMap<>();
                JSONObject input = req.getJSONObject("data");
                // A missing "data" key still throws from getJSONObject, while an empty object
                // passes the getNames guard and yields an empty map for showParams.
                if (input!=null) {
                    if (input!=null && JSONObject.getNames(input)!=null) {
                        for (String name:JSONObject.getNames(input)) {
                            JSONObject o = input.getJSONObject(name);
                            InputElement inputData = new InputElement();
                            inputData.setKey(name);
                            inputData.setValue(o.getString("data"));
                            inputData.setValueTitle(o.getString("view"));
                            inputData.setKeyTitle(o.getString("title"));
                            data.put(name,inputData);
                        }                    
                    }
                }
                connector.showParams(templateName, data);
                return;
            }
            if ("onlinerequest".equals(what)) {
                logger.debug("Запрошен <onlinerequest> метод");
                RequestData rd = new RequestData();
                // The int is narrowed to short and boxed; a value above 32767 wraps, e.g. 70000
                // becomes 70000 − 65536 = 4464.
                Short idService = (short)req.getInt("idservice");
                Short idProvider = (short)req.getInt("idprovider");
                String function = req.getString("function");
                Map<String,InputElement> params = new HashMap<>();
                JSONObject input = req.getJSONObject("params");
                // An empty "params" object is allowed and gives an empty map; every value present
                // must be a string.
                if (input!=null && JSONObject.getNames(input)!=null) {
                    for (String name:JSONObject.getNames(input)) {
                        String v = input.getString(name);
                        // Each parameter's name is passed as both of the first two constructor
                        // arguments, with its string value third.
                        params.put(name,new InputElement(name,name,v));                            
                    }
                }
                rd.setIdService(idService);
                rd.setFunction(function);
                rd.setIdProvider(idProvider);
                rd.setParamsIe(params);
                connector.sendRequest(rd);
                return;
            }
            if ("candistribute".equals(what)) {
                logger.debug("Запрошен <commissioncalc> метод");
                // Unlike "finish", the key is required here, so distribute is never null when
                // showCode is called.
                Integer distribute = req.getInt("distribute");
                connector.showCode(distribute);
                return;
            }
            if ("mobileservice".equals(what)) {
                logger.debug("Запрошен <mobileservice> метод");
                String number = req.getString("number");
                connector.showMessageBox(number);
                return;
            }
            if ("smsnotificationinfo".equals(what)) {
                logger.debug("Запрошен <smsnotificationinfo> метод");
                connector.refresh();
                return;
            }
            if ("smsnotificationswitch".equals(what)) {
                logger.debug("Запрошен <smsnotificationswitch> метод");
                boolean selected = req.getBoolean("selected");                
                connector.setEnabled(selected);
                return;
            }
            if ("setsumpurchase".equals(what)) {
                logger.debug("Запрошен <setsumpurchase> метод");
                double sum = req.getDouble("sum");
                // Only negative sums become null here: −1 gives showTotal(null) while 0 gives
                // showTotal(new Sum(0.0)); the cast ties the null to the Sum parameter type.
                if (sum<0){
                    connector.showTotal((Sum)null);
                    return;
                }
                connector.showTotal(new Sum(sum));
                return;
            }
            if ("continuepayment".equals(what)) {
                logger.debug("Запрошен <continuepayment> метод");
                connector.start();
                return;
            }
            if ("cardpayment".equals(what)) {
                logger.debug("Запрошен <cardpayment> метод");
                double sum = req.getDouble("sum");
                // The bound differs from "setsumpurchase": zero is also turned into null, so 0
                // gives showSum(null) and 250.0 gives showSum(new Sum(250.0)).
                if (sum<=0){
                    connector.showSum((Sum)null);
                    return;
                }
                connector.showSum(new Sum(sum));
                return;
            }
            if ("checkdisp".equals(what)) {
                logger.debug("Запрошен <checkdisp> метод");
                connector.stop();
                return;
            }              
            // Reached only when no branch above matched "what"; the connector is told to finish
            // just as on a failure.
            logger.error("Запрошен неизвестный метод");
            connector.finish();
        } catch (Throwable e) {
            logger.error("Сбой при работе с методом.", e);            
            connector.finish();
        }

    }

}
