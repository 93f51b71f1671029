/*
 * A JavaFX window stands in for a card reader. A tester picks a card from a list loaded from XML,
 * edits its name and tracks, and presses Insert or Pick up. The driver thread calls initApp,
 * updateDevState and updateCardState, which hand all UI work to the FX thread through
 * Platform.runLater. It reads the card state and the track fields back. The update flag, guarded
 * by lock, keeps the fields being filled on a selection change from being written back into the
 * card. Save writes the list and the selected index back to the same file.
 */
package ru.torteza.hardware.crd.stub.driver;

import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.log4j.Logger;

import ru.torteza.fxstub.FxStubApp;
import ru.torteza.hdw.dev.crd.CRMsg;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.HdwMsg;

public class StubApp extends FxStubApp {

    @FXML
    private Label lblDevState;

    @FXML
    private Label lblCardState;

    @FXML
    private Label lblFile;

    @FXML
    private Button btnInsert, btnPickup;

    @FXML
    private TextField tfName, tfTrack1, tfTrack2, tfTrack3;

    @FXML
    private ComboBox cbSelector;

    /**
     * Volatile because it is written on the FX thread, by the buttons and runLater, and read on
     * the driver thread through getCardState.
     */
    private volatile int cardState;

    ObservableList<CardInfo> cards;

    private TrackChangeListener tcl;
    private final Object lock = new Object();
    /**
     * False while a selection copies a card into the fields, so TrackChangeListener ignores those
     * edits; true otherwise.
     */
    private boolean update;
    private String xmlFile;

    @Override
    protected void createScene() throws Exception {
        Stage stage = new Stage();
        stage.setTitle("Cardreader stub");

        URL urlPane = getClass().getResource("stub_pane.fxml");
        FXMLLoader loader = new FXMLLoader(urlPane);
        loader.setController(this);
        Pane pane = (Pane) loader.load();
        Scene scene = new Scene(pane);

        stage.setScene(scene);
        stage.setAlwaysOnTop(true);

        stage.setX(0);
        stage.setY(0);
        stage.show();
        stageApp = stage;
    }

    /**
     * Setup order matters. The text listeners are attached last, after the saved selection has
     * filled the fields. If createScene fails, the rest is skipped and the list is never loaded.
     */
    public void initApp(String initParams) {
        xmlFile = initParams;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    createScene();
                } catch (Exception ex) {
                    Logger.getLogger(ru.torteza.hardware.epp.stub.driver.handler.StubApp.class).error("Error createScene:" + ex.getMessage(), ex);
                    return;
                }

                lblFile.setText(xmlFile);
                loadTrack();
                // Shows each card by its name; converting text back to a card is not supported.
                cbSelector.setConverter(new StringConverter<CardInfo>() {
                    @Override
                    public String toString(CardInfo object) {
                        return object.getName();
                    }

                    @Override
                    public CardInfo fromString(String string) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                });

                tcl = new TrackChangeListener();

                cbSelector.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CardInfo>() {
                    @Override
                    public void changed(ObservableValue<? extends CardInfo> observable, CardInfo oldValue, CardInfo newValue) {
                        // selection is cleared when the last remaining card is deleted
                        if (newValue == null) {
                            return;
                        }

                        // Without this, the first setText, on tfName, would fire
                        // TrackChangeListener. It would copy the new name together with the
                        // previous card's three track texts into newValue, overwriting its tracks.
                        synchronized (lock) {
                            update = false;
                        }

                        tfName.setText(newValue.getName());
                        tfTrack1.setText(newValue.getTrack1());
                        tfTrack2.setText(newValue.getTrack2());
                        tfTrack3.setText(newValue.getTrack3());

                        synchronized (lock) {
                            update = true;
                        }
                    }
                });

                cbSelector.setItems(cards);
                // Restores the selection index stored in the same XML file.
                cbSelector.getSelectionModel().select(loadSelected());

                tfName.textProperty().addListener(tcl);
                tfTrack1.textProperty().addListener(tcl);
                tfTrack2.textProperty().addListener(tcl);
                tfTrack3.textProperty().addListener(tcl);
            }
        });
    }

    public void updateDevState(DeviceState devState) {
        final String state = HdwMsg.getState(devState);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                lblDevState.setText(state);
            }
        });
    }

    /**
     * Runs on the FX thread. State 4 enables Pick up and shows the window. State 0 with
     * protoEnabled true enables Insert and shows it. Every other case disables the button
     * concerned.
     */
    public void updateCardState(int state, boolean protoEnabled) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                cardState = state;
                lblCardState.setText(CRMsg.getCardState(state));
                if (state == 4) {
                    btnPickup.setDisable(false);
                    showApp();
                } else {
                    btnPickup.setDisable(true);
                }
                if ((state == 0) && protoEnabled) {
                    btnInsert.setDisable(false);
                    showApp();
                } else {
                    btnInsert.setDisable(true);
                }
            }
        });
    }

    private void loadTrack() {
        // The extractor makes the list report a card as updated when its name property changes, so
        // the combo box redraws the new name.
        Callback<CardInfo, Observable[]> extractor = new Callback<CardInfo, Observable[]>() {
            @Override
            public Observable[] call(CardInfo s) {
                return new Observable[]{
                    s.getNameProperty()};
            }
        };
        cards = FXCollections.observableArrayList(extractor);

        List<CardInfo> tracks = TrackReader.readXML(xmlFile);
        cards.addAll(tracks);
    }

    private int loadSelected() {
        return TrackReader.readXMLSelected(xmlFile);
    }

    /**
     * Called from the driver thread. An empty field counts as a failed read of that track, and the
     * same holds for tracks 2 and 3.
     */
    public String getTrack1() throws TrackErrorException {
        String track = tfTrack1.getText();
        if (track.isEmpty()) {
            throw new TrackErrorException("Read track#1 error");
        }
        return track;
    }

    public String getTrack2() throws TrackErrorException {
        String track = tfTrack2.getText();
        if (track.isEmpty()) {
            throw new TrackErrorException("Read track#2 error");
        }
        return track;
    }

    public String getTrack3() throws TrackErrorException {
        String track = tfTrack3.getText();
        if (track.isEmpty()) {
            throw new TrackErrorException("Read track#3 error");
        }
        return track;
    }

    @FXML
    public void onInsertClick() throws TrackErrorException {
        cardState = 2;
        hideApp();
    }

    @FXML
    public void onPickUpClick() throws TrackErrorException {
        cardState = 0;
        hideApp();
    }

    // Возвращает состояние карты
    public int getCardState() {
        return cardState;
    }

    class TrackChangeListener implements ChangeListener<String> {
        //Обработчик ввода текста в полях треков 

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            // An edit to any of the four fields copies all four into the selected card. With no
            // selection, nothing is stored.
            synchronized (lock) {
                if (update) {
                    CardInfo item = (CardInfo) cbSelector.getSelectionModel().getSelectedItem();
                    if (item != null) {
                        item.setName(tfName.getText());
                        item.setTrack1(tfTrack1.getText());
                        item.setTrack2(tfTrack2.getText());
                        item.setTrack3(tfTrack3.getText());
                        cbSelector.setPromptText(item.getName());
                    }
                }
            }
        }
    }

    @FXML
    public void onAddClick() {
        CardInfo ci = new CardInfo("", "", "", "");
        cards.add(ci);
        cbSelector.getSelectionModel().select(ci);
    }

    @FXML
    public void onDelClick() {
        // The previous card is selected before the current one is removed, so the fields switch to
        // that card.
        CardInfo it = (CardInfo) cbSelector.getSelectionModel().getSelectedItem();
        cbSelector.getSelectionModel().selectPrevious();
        cards.remove(it);
    }

    @FXML
    public void onSaveClick() {
        // Writes all cards and the current index to the file read at start, so the next start
        // reselects this card.
        TrackReader.saveToXML(xmlFile, cards, cbSelector.getSelectionModel().getSelectedIndex());
    }
}
