/*
 * Builds a "fiscal#get-transaction" request for one service and passes the outcome to an
 * InputCallback. The request carries an optional amount and commission plus the input elements
 * taken from the given data map, or from the first payment's data when no map is given. execute
 * sends the request through the context's client interface and returns either the response or the
 * ConnectorException it caught. onResult takes that same object and turns it into a message key or
 * a map of result elements for the listener.
 */
package ru.torteza.module.input;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Payment;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;

/**
 * Запрос на фискализацию
 */
public class FiscalRequestTask implements AsyncTask{
    
    private final int serviceId;
    private final AppContext ctx;
    private final InputCallback listener;
    /**
     * When non-null, this map is the source of request elements and the payments list is not read.
     */
    private final Map<String, Object> data;
    private final List<Payment> payments;
    private final Sum fiscalAmount;
    private final Sum comm;    
    
    private final Logger log = Logger.getLogger("pay");

    public FiscalRequestTask(int serviceId, AppContext ctx, InputCallback listener, Map<String, Object> data, List<Payment> payments) {
        this(serviceId, ctx, listener, data, payments, null, null);
    }

    public FiscalRequestTask(int serviceId, AppContext ctx, InputCallback listener, Map<String, Object> data, List<Payment> payments, Sum fiscalAmount, Sum comm) {
        this.serviceId = serviceId;
        this.ctx = ctx;
        this.listener = listener;
        this.data = data;
        this.payments = payments;
        this.fiscalAmount = fiscalAmount;
        this.comm = comm;
    }

        
    
    @Override
    public Object execute() {
        RequestData rd = new RequestData();
        // The id is narrowed to short, so it must lie within -32768..32767 to reach the request
        // unchanged.
        rd.setIdService((short)serviceId);
        rd.setFunction("fiscal#get-transaction");
        
        Map<String,InputElement> map = new HashMap<>();
        // Amount and commission go out as the decimal text of getBasicSum(). They are put first,
        // so an input element using the same key later replaces them.
        if (fiscalAmount!=null)
            map.put("fiscal#amount", new InputElement("fiscal#amount", ""+fiscalAmount.getBasicSum()));
        if (comm!=null)
            map.put("fiscal#commission", new InputElement("fiscal#commission", ""+comm.getBasicSum()));
        if (data!=null) {
            // Entries are re-keyed by each element's own getKey(), not by the map key. Values that
            // are not InputElement are skipped.
            for(String key :data.keySet()){
                if (data.get(key) instanceof InputElement) {
                    InputElement ie = (InputElement) data.get(key);
                    map.put(ie.getKey(), ie);
                }
            }
        } else if (payments!=null){
            // Only the first payment's data is used, so this branch needs a non-empty list.
            Map<String, Object> dt = payments.get(0).getData();
            for(String key :dt.keySet()){
                if (dt.get(key) instanceof InputElement) {
                    InputElement ie = (InputElement) dt.get(key);
                    map.put(ie.getKey(), ie);
                }
            }
        }
        rd.setParamsIe(map);
        try {
            log.info("Выполняю запрос фискализации: "+rd);
            return ctx.getClientInterface().request(rd);
        } catch (ConnectorException ex) {
            // The exception is returned rather than thrown, so onResult can tell failure apart
            // from a response by type.
            return ex;
        }
    }

    @Override
    public void onResult(Object result) {
        log.info("result="+result);
        // Any Exception object counts as a failed request and produces the exception message key.
        if (result instanceof Exception){
            listener.handleMessage("Module.input.fiscal.request.exception");
        } else {
            Response<Data> resp = (Response<Data>)result;
            // Data is handed over only when both server and service error codes are zero. A
            // successful response without data produces no listener call.
            if (resp.getServerError()==0 && resp.getServiceError()==0) {
                if (resp.getData()!=null) {
                    // LinkedHashMap keeps the response's element order. A repeated key keeps its
                    // first position but takes the later element.
                    LinkedHashMap<String,Object> resData = new LinkedHashMap<>();
                    Data dt = resp.getData();
                    if (dt.getElements()!=null) {
                        for(InputElement el : dt.getElements()) {
                            resData.put(el.getKey(), el);
                        }                        
                    }
                    listener.handleData(resData);
                }
            } else {
                listener.handleMessage("Module.input.fiscal.request.error");
            }
        }
    }

    @Override
    public String toString() {
        return "FiscalRequestTask{" + '}';
    }
    
    
    
}
