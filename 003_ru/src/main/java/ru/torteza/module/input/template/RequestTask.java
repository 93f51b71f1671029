/*
 * Sends one service request as a Task2. execute builds RequestData from the service id, function
 * name and input elements, sends it through the context's client interface, and returns either the
 * Response or the caught exception. onComplete then dispatches that object to the ResultListener
 * as an error, as a success with data, or as the two error codes.
 */
package ru.torteza.module.input.template;

import i18n.LocalizedMessages;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.Task2;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;

public final class RequestTask implements Task2
{
    private AppContext context;
    private short serviceId;
    private String function;
    private Map<String, InputElement> data;
    private Locale locale;
    private ResultListener listener;

    public RequestTask(
            AppContext context, 
            short serviceId, 
            String function,
            Map<String, InputElement> data,
            Locale locale,
            ResultListener listener)
    {
        this.serviceId = serviceId;
        this.context = context;
        this.function = function;
        this.data = data;
        this.locale = locale;
        this.listener = listener;
    }
    
    @Override
    public final String getTitle()
    {
        return LocalizedMessages.get("Keeper.request.wait", locale);        
    }

    @Override
    public final Object execute()
    {
        try
        {
            RequestData rd = new RequestData();
            
            Integer idProvider;
            
            // The provider id is optional config: when absent no provider is set on the request,
            // and when present it is narrowed to short.
            if((idProvider = AppDefaults.getInstance().getIntegerValue("Module.input.template.provider.id")) != null)
            {
                rd.setIdProvider(idProvider.shortValue());
            }
            
            rd.setIdService(serviceId);
            rd.setFunction(function);
            rd.setParamsIe(data);

            return context.getClientInterface().request(rd);
        }
        catch(Exception ex)
        {
            // Exceptions are returned rather than thrown so that onComplete can route them to
            // onError.
            return ex;
        }
    }

    @Override
    public final void onComplete(
            Object result)
    {
        if(result instanceof Exception)
        {
            listener.onError((Exception)result);
            return;
        }
        
        Response<Data> resp = (Response<Data>)result;
        
        // Success requires both the server and service error codes to be zero. Otherwise the
        // listener gets the codes and null data; for example, server 0 and service 5 gives
        // onResult(0, 5, null).
        if(resp.getServerError() == 0 && resp.getServiceError() == 0)
        {
            if(listener != null)
            {
                String status = null;
                
                if(resp.getData() != null && resp.getData().getElements() != null && !resp.getData().getElements().isEmpty())
                {
                    status = resp.getData().getElements().get(0).getValue();
                }   
                
                listener.onResult(0, 0, resp.getData());
            }
        }
        else
        {  
            listener.onResult(resp.getServerError(), resp.getServiceError(), null);
        }
    }
 
}
