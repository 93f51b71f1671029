/*
 * Loading the class starts a thread that runs FxStub.startLaunch, and the init callback sets the
 * shared ready flag once the JavaFX toolkit runs it. isInited, hideApp and showApp all depend on
 * stageApp, which stays null until set.
 */
package ru.torteza.fxstub;

import javafx.application.Platform;
import javafx.stage.Stage;

public abstract class FxStubApp
{
    protected static boolean ready = false;
    protected Stage stageApp;
    
    static 
    {
        // A separate thread is needed because startLaunch calls Application.launch, which blocks
        // until the application exits.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FxStub.startLaunch(() -> ready = true);
            }
        }).start();
    }
    
    protected abstract void createScene() throws Exception;
    
    public boolean isReady()
    {
        return ready;
    }
    
    public boolean isInited()
    {
        return stageApp != null;
    }
    
    public void hideApp()
    {
        // Queued to the FX thread with the null check done there, so a call before stageApp is set
        // does nothing.
        Platform.runLater(() -> {
            if(stageApp != null)
            {
                stageApp.hide();
            }
        });
    }
    
    public void showApp()
    {
        Platform.runLater(() -> {
            if(stageApp != null)
            {
                stageApp.show();
            }
        });        
    }
}
