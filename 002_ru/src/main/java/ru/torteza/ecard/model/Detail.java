/*
 * JAXB mapping of the DETAIL element, the record passed to TPOListener.onEvent and onResult.
 * Request and response actions, status and update flags arrive as string attributes, while error
 * code, error text, display and print data arrive as child elements. Unmarshalling fills each
 * field through its annotated setter, and anything absent stays null. The class only stores and
 * prints values and does not check them.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DETAIL")
public class Detail {
    

    /**
     * Action strings kept as constants for comparison with reqAction or respAction; none is
     * referenced inside this class. ERROR_MESSAGE holds Reset_session, so go by the value, not the
     * constant's name.
     */
    public static final String START_OF_CARD_SERVICE = "Start_of_card_service";
    public static final String CALL_BACK_REQUEST = "CallBack request";
    public static final String USER_ACTION = "User action";
    public static final String PRINT_STATUS = "Print status";
    public static final String IDLE_STATUS_REQUEST = "Idle_status_request";
    public static final String IDLE_UPDATE = "Idle_update";
    public static final String ERROR_MESSAGE = "Reset_session";
    public static final String WAITING = "Waiting";
    public static final String STOP_OF_CARD_SERICE = "Stop_of_card_service";
    
    /**
     * respStatus is an ordinary String, so a check must compare text, e.g.
     * RESP_STATUS_SUCCESS.equals(respStatus), which is also false when the attribute is missing.
     */
    public static final String RESP_STATUS_SUCCESS = "Success";
    public static final String RESP_STATUS_ERROR = "Error";
    
    private String reqAction;
    private String respAction;
    private String respStatus;
    /**
     * LongProcess and the update and upload flags are stored as raw attribute text, not booleans,
     * so no value is validated or converted.
     */
    private String longProcess;
    private String availableSoftwareUpdate;
    private String availableConfigurationUpdate;
    private String updateStatus;
    private String availableUploadData;
    /**
     * Nested elements; each stays null unless the matching child element was present.
     */
    private ErrorCode errorCode;
    private ErrorText errorText;
    private Display display;
    private Print print;

    public String getReqAction() {
        return reqAction;
    }

    /**
     * The annotations are on the setters, so JAXB reads and writes each property through its
     * getter and setter pair.
     */
    @XmlAttribute(name = "ReqAction")
    public void setReqAction(String reqAction) {
        this.reqAction = reqAction;
    }

    public String getRespAction() {
        return respAction;
    }

    @XmlAttribute(name = "RespAction")
    public void setRespAction(String respAction) {
        this.respAction = respAction;
    }

    public String getRespStatus() {
        return respStatus;
    }

    @XmlAttribute(name = "RespStatus")
    public void setRespStatus(String respStatus) {
        this.respStatus = respStatus;
    }

    public String getLongProcess() {
        return longProcess;
    }

    @XmlAttribute(name = "LongProcess")
    public void setLongProcess(String longProcess) {
        this.longProcess = longProcess;
    }

    public String getAvailableSoftwareUpdate() {
        return availableSoftwareUpdate;
    }

    @XmlAttribute(name = "AvailableSoftwareUpdate")
    public void setAvailableSoftwareUpdate(String availableSoftwareUpdate) {
        this.availableSoftwareUpdate = availableSoftwareUpdate;
    }

    public String getAvailableConfigurationUpdate() {
        return availableConfigurationUpdate;
    }

    @XmlAttribute(name = "AvailableConfigurationUpdate")
    public void setAvailableConfigurationUpdate(String availableConfigurationUpdate) {
        this.availableConfigurationUpdate = availableConfigurationUpdate;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    @XmlAttribute(name = "UpdateStatus")
    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public String getAvailableUploadData() {
        return availableUploadData;
    }

    @XmlAttribute(name = "AvailableUploadData")
    public void setAvailableUploadData(String availableUploadData) {
        this.availableUploadData = availableUploadData;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @XmlElement(name = "ERROR_CODE")
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorText getErrorText() {
        return errorText;
    }

    @XmlElement(name = "ERROR_TEXT")
    public void setErrorText(ErrorText errorText) {
        this.errorText = errorText;
    }

    public Display getDisplay() {
        return display;
    }

    @XmlElement(name = "DISPLAY")
    public void setDisplay(Display display) {
        this.display = display;
    }

    public Print getPrint() {
        return print;
    }

    @XmlElement(name = "PRINT")
    public void setPrint(Print print) {
        this.print = print;
    }

    /**
     * Prints every field in declaration order, nested objects through their own toString, and null
     * fields as the word null.
     */
    @Override
    public String toString() {
        return "Detail{" + "reqAction=" + reqAction + ", "
                + "respAction=" + respAction + ", "
                + "respStatus=" + respStatus + ", "
                + "longProcess=" + longProcess + ", "
                + "availableSoftwareUpdate=" + availableSoftwareUpdate + ", "
                + "availableConfigurationUpdate=" + availableConfigurationUpdate + ", "
                + "updateStatus=" + updateStatus + ", "
                + "availableUploadData=" + availableUploadData + ", "
                + "errorCode=" + errorCode + ", "
                + "errorText=" + errorText + ", "
                + "display=" + display + ", "
                + "print=" + print + '}';
    }
}
