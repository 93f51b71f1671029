package pro.obvarel.daemon.web.core.docreader;

import com.google.gson.annotations.SerializedName;

/**
 * Body of /obvarel/local/reader/recognize: the kind of document and how long to wait for it (s).
 */
class RecognizeRequest {

    @SerializedName("documentType")
    private String documentType;
    @SerializedName("timeout")
    private int timeout;

    public String getDocumentType() {
        return documentType;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return "RecognizeRequest{documentType='" + documentType + "', timeout=" + timeout + '}';
    }
}
