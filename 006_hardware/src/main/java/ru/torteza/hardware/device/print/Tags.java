/*
 * Maps each receipt formatting command to the literal markup string that marks it inside text to
 * be printed; getString returns that string for a constant.
 */
package ru.torteza.hardware.device.print;

public enum Tags {
    BoldBegin("<b>"),
    BoldEnd("</b>"),
    UnderLineBegin("<u>"),
    UnderLineEnd("</u>"),
    UpsideDownBegin("<upside>"),
    UpsideDownEnd("</upside>"),
    ReverseBegin("<r>"),
    ReverseEnd("</r>"),
    AlignLeft("<left/>"),
    AlignRight("<right/>"),
    AlignCenter("<center/>"),
    MarkFeedBeforePrint("<mark-feed-before-print/>"),
    MarkFeedBeforeCut("<mark-feed-before-cut/>"),
    Line("<hr/>"),
    SmallBegin("<small>"),
    SmallEnd("</small>"),
    Br("<br>"),
    Eq("<eq>"),
    DoubleWidthBegin("<dw>"),
    DoubleWidthEnd("</dw>"),
    DoubleHeightBegin("<dh>"),
    DoubleHeightEnd("</dh>"),
    DoubleSizeBegin("<ds>"),
    DoubleSizeEnd("</ds>"),
    /**
     * Unlike the others, Euro holds the euro character itself rather than a tag.
     */
    Euro("€"),
    Image("<image/>"),
    // Штрихкоды
    BarcodeItf("<bc-itf/>"),
    BarcodeCode39("<bc-code39/>"),
    BarcodeCode39Small("<bc-code39-small/>"),
    BarcodeCode128("<bc-code128/>"),
    BarcodeCodabar("<bc-codabar/>"),
    BarcodeCode93("<bc-code93/>"),
    BarcodeCodabarSmall("<bc-codabar-small/>"),
    //Служебные тэги
    Null("<null/>");

    /**
     * Set once per constant by the constructor and never changed.
     */
    private final String content;

    Tags(String c) {
        content = c;
    }

    /**
     * Returns the markup exactly as declared; for example, BoldBegin gives <b> and Line gives
     * <hr/>.
     */
    public String getString() {
        return content;
    }
}
