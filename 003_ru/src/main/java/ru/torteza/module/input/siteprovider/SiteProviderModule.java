/*
 * Shows the shared "site-provider" screen and reacts to its actions. On a next action the screen's
 * data decides the outcome: a template name is handed to a PrintDispatcher, or a redirect opens
 * another provider, either by numeric code or by ProviderType name. A "Prev" action goes back, and
 * any other action cancels the module. Restore does nothing.
 */
package ru.torteza.module.input.siteprovider;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.AppContext;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.advanced.PrintDispatcher;
import ru.torteza.module.Restorable;
import ru.torteza.provider.ProviderType;

public final class SiteProviderModule extends AbstractInputModule
{
    /**
     * Built in the constructor from the context's printer queue; the listener hands template names
     * to it.
     */
    private PrintDispatcher templateLoader;
    
    public SiteProviderModule(
            AppContext context)
    {
        super(context);
        
        this.templateLoader = new PrintDispatcher(context.getPrinterQueue());  
    }

    @Override
    protected final void _start(
            Environment environment, 
            Restorable restorable) 
                throws DescriptionException, ModuleInitException
    {
        try
        {
            CommonScreen siteScreen = CommonScreenStore.getScreen("site-provider");
            // The screen gets an empty ScreenDescription and a screen init built from the
            // environment with an empty parameter map.
            siteScreen.init(new ScreenDescription(), InputScreenHelper.createScreenInit(environment, new HashMap<>()));            
            siteScreen.setListener(new SiteProviderListener());
            context.showScreen(new CommonContentScreen(siteScreen));
        }
        catch(InitException ex)
        {
            // Init failures reach the caller as ModuleInitException.
            throw new ModuleInitException(ex);
        }
    }

    @Override
    protected final void _restore()
    {
       
    }

    @Override
    protected final SumScreenDescription _createSSD(
            Environment environment)
    {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
    
    final class SiteProviderListener extends ScreenAdapter
    {
        private SiteProviderListener()
        {
        }

        @Override()
        public final void onAction(
                String action, 
                Map<String, Object> data,
                Runnable cancelListener)
        {
            if(ActionType.isNext(action))
            {
                // The template is checked first, so when both template and redirect are present
                // only the template is handled; with neither, a next action does nothing.
                if(data.get("template") != null)
                {
                    String templateName = (String)data.get("template");
                
                    templateLoader.handle(templateName, new HashMap<>());
                }
                else if(data.get("redirect") != null)
                {
                    String providerName = (String)data.get("redirect");
                    
                    // a numeric value is a provider code, anything else a provider type name
                    if(providerName.trim().matches("^\\d+$"))
                    {
                        try
                        {
                            // The text is trimmed before parsing, so " 42 " redirects to 42; digit
                            // strings beyond int range throw and are only logged.
                            _redirect((Integer.parseInt(providerName.trim())));
                        }
                        catch(Exception ex)
                        {
                            log.error(ex);
                        }
                    }
                    else
                    {
                        try
                        {
                            // valueOf uses the untrimmed text, which must match a constant name
                            // exactly; an unknown name throws IllegalArgumentException, and that
                            // is only logged.
                            AppEnvironment.getInstance().open(ProviderType.valueOf(providerName));
                        }
                        catch(Exception ex)
                        {
                            log.error(ex);
                        }
                    }                    
                }  
            }
            else if("Prev".equals(action))
            {
                back();
            }
            else
            {
                // Any action that is neither next nor Prev cancels, with a null argument.
                cancel(null);
            }
        }
    }
    
}
