package ru.torteza.fxstub;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * JavaFX stub application: start shows an empty 400x300 window, and startLaunch launches this
 * class while a helper thread posts the init callback.
 */
public class FxStub extends Application
{
    /**
     * Set on the FX application thread by the first posted callback that runs; it ends the posting
     * loop.
     */
    private static boolean inited;
    private static Runnable initable;

    @Override
    public void start(Stage stage) throws Exception
    {
        Pane root = new Pane();
        Scene scene = new Scene(root, 400, 300);

        stage.setTitle("My JavaFX Application");
        stage.setScene(scene);
        stage.show();
    }
    
    public static void startLaunch(Runnable init)
    {
        initable = init;
        
        // Keeps posting the init callback until the FX toolkit is up and runs it
        Thread initter = new Thread(() -> {
            while(!inited && !Thread.currentThread().isInterrupted())
            {
                try
                {
                    // Platform.runLater throws IllegalStateException until the toolkit is
                    // initialized, so the failure is ignored and the post is retried every 50 ms.
                    Platform.runLater(() -> {
                        inited = true;
                        initable.run();
                    });
                }catch(Exception e){}
                
                try
                {
                    Thread.sleep(50);
                }catch(InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
        
        // A toolkit that never comes up (no GTK) leaves it waiting in runLater: it must not keep
        // the process alive.
        initter.setDaemon(true);
        initter.start();        
        
        try
        {
            // launch blocks until the platform exits. A second launch in the same JVM throws
            // IllegalStateException, which is ignored.
            launch();
        }catch(IllegalStateException e){}
    }    
}
