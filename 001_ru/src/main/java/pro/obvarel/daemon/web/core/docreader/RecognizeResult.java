package pro.obvarel.daemon.web.core.docreader;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * The recognized document, pushed on /obvarel/local/reader/recognize/success, with the paths of
 * the saved page and face images (null when there is no image).
 */
class RecognizeResult {

    @SerializedName("document")
    private final String document;
    @SerializedName("fields")
    private final Map<String, String> fields;
    @SerializedName("pageImage")
    private final String pageImage;
    @SerializedName("faceImage")
    private final String faceImage;

    RecognizeResult(String document, Map<String, String> fields, String pageImage, String faceImage) {
        this.document = document;
        this.fields = fields;
        this.pageImage = pageImage;
        this.faceImage = faceImage;
    }

    @Override
    public String toString() {
        return "RecognizeResult{document='" + document + "', fields=" + fields + ", pageImage='" + pageImage
                + "', faceImage='" + faceImage + "'}";
    }
}
