/*
 * Builds the EPP stub window from stub_pane.fxml and forwards each clicked button's label to one
 * replaceable ButtonEvent callback. The handlers install and clear that callback around each
 * session.
 */
package ru.torteza.hardware.epp.stub.driver.handler;

import java.net.URL;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

import ru.torteza.fxstub.FxStubApp;

public class StubApp extends FxStubApp {

    private ButtonEvent listener;

    @Override
    protected void createScene() throws Exception {
        Stage stage = new Stage();
        stage.setTitle("EPP stub");

        URL resource = getClass().getResource("stub_pane.fxml");
        FXMLLoader l = new FXMLLoader(resource);
        // Registering this object as controller binds the FXML buttons' action to onButtonAction,
        // so button labels must match the ids the handlers switch on.
        l.setController(this);
        Pane pane = (Pane) l.load();

        Scene scene = new Scene(pane);
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);
        stage.setX(0);
        stage.setY(0);
        stage.show();

        stageApp = stage;
    }

    public void initApp() {
        // Stage creation is deferred to the JavaFX application thread with runLater, and failures
        // are logged rather than passed back to the caller.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    createScene();
                } catch (Exception ex) {
                    Logger.getLogger(StubApp.class).error("Error createScene:" + ex.getMessage(), ex);
                }
            }
        });
    }

    @FXML
    public void onButtonAction(ActionEvent event) {
        Button b = (Button) event.getTarget();
        // With no callback installed, clicks are dropped.
        if (listener != null) {
            listener.onButton(b.getText());
        }
    }

    public void setListener(ButtonEvent listener) {
        this.listener = listener;
    }

    public interface ButtonEvent {

        void onButton(String id);
    }
}
