/*
 * An input module whose start does no screen work: it marks the application frame as minimized and
 * iconifies it through an injected FrameMaximizer. Restore does nothing.
 */
package ru.torteza.module.input.maximize;

import ru.torteza.application.FrameMaximizer;
import ru.torteza.app.context.AppContext;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.Restorable;

public final class MaximizeModule extends AbstractInputModule
{
    /**
     * Injected through setFrameMaximizer and used without a null check, so it must be set before
     * the module starts.
     */
    private FrameMaximizer frameMaximizer;
    
    public MaximizeModule(
            AppContext context)
    {
        super(context);       
    }
            
    @Override
    protected final void _start(
            Environment environment, 
            Restorable restorable) 
                throws DescriptionException, ModuleInitException
    {
        frameMaximizer.markMinimized(true);
        frameMaximizer.iconify(true);
    }

    public final void setFrameMaximizer(
            FrameMaximizer frameMaximizer)
    {
        this.frameMaximizer = frameMaximizer;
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
    
    
}
