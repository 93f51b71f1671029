/*
 * Turns a print template into an ordered list of print blocks: plain text, images from
 * self-closing img tags and barcodes from self-closing barcode tags. parse splits the template on
 * these tags to get the text between them. It then walks the tags in order, adding each tag's
 * block followed by the next text piece, so the list keeps the template's reading order. Tag
 * attributes are read with small regexes, and parseParams turns a barcode's params attribute into
 * a map. A failure adds the whole template as text.
 */
package ru.torteza.hardware.device.print.pos.block;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class TemplateParser {

    private static final Logger log = Logger.getLogger("print");

    public static List<PrintBlock> parse(String template) {
        List<PrintBlock> result = new LinkedList<PrintBlock>();
        try {
            // text pieces between the tags; each matched tag is followed by the next piece
            String[] res = template.split("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)");
            // Added even when empty, such as when the template starts with a tag; an empty text
            // block prints nothing.
            result.add(new TextPrintBlock(res[0]));
            // Index of the last text piece used; each tag moves it forward by one.
            int i = 0;

            Pattern blockPattern = Pattern.compile("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)");
            Matcher blockMather = blockPattern.matcher(template);

            // Example: "A<img src=\"logo.png\"/>B" splits into A and B and yields Text(A),
            // Image(logo.png, 0), Text(B).
            while (blockMather.find()) {
                if (blockMather.group(1) != null) {
                    String img = blockMather.group(1);

                    Pattern srcPattern = Pattern.compile("src=\"([^\"]+)\"");
                    Matcher srcMather;
                    String src;
                    // An img with no src, or an empty one, adds no image block, but the text after
                    // it is still added below.
                    if ((srcMather = srcPattern.matcher(img)).find() && !(src = srcMather.group(1)).isEmpty()) {
                        Pattern sizePattern = Pattern.compile("size=\"([^\"]+)\"");
                        Matcher sizeMather;
                        // Same size bits as ImagePrintBlock; an absent or unrecognised size stays
                        // normal.
                        int size = 0b00;
                        if ((sizeMather = sizePattern.matcher(img)).find()) {
                            String sizeStr = sizeMather.group(1);
                            if ("double".equalsIgnoreCase(sizeStr)) {
                                size = 0b11;
                            } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                                size = 0b01;
                            } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                                size = 0b10;
                            }
                        }
                        result.add(new ImagePrintBlock(src, size));
                    }

                    // split drops trailing empty strings, so a template ending in a tag has fewer
                    // pieces than tags plus one; this guard stops the index from running past the
                    // array.
                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }

                } else {
                    String barcode = blockMather.group(2);

                    Pattern sizePattern = Pattern.compile("size=\"([^\"]+)\"");
                    Matcher sizeMather;
                    int size = 0b00;
                    if ((sizeMather = sizePattern.matcher(barcode)).find()) {
                        String sizeStr = sizeMather.group(1);
                        if ("double".equalsIgnoreCase(sizeStr)) {
                            size = 0b11;
                        } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                            size = 0b01;
                        } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                            size = 0b10;
                        }
                    }

                    Pattern valuePattern = Pattern.compile("value=\"([^\"]+)\"");
                    Matcher valueMather;
                    // A barcode needs both a value and a type; if either is missing, no block is
                    // added.
                    if ((valueMather = valuePattern.matcher(barcode)).find()) {
                        String value = valueMather.group(1);

                        Pattern typePattern = Pattern.compile("type=\"([^\"]+)\"");
                        Matcher typeMather;
                        if ((typeMather = typePattern.matcher(barcode)).find()) {
                            String type = typeMather.group(1);

                            // Any type other than pdf417, itf or code128 (compared ignoring case)
                            // falls back to qrcode.
                            String typesrc = "qrcode";

                            if ("pdf417".equalsIgnoreCase(type)) {
                                typesrc = "pdf417";
                            } else if ("itf".equalsIgnoreCase(type)) {
                                typesrc = "itf";
                            } else if ("code128".equalsIgnoreCase(type)) {
                                typesrc = "code128";
                            }

                            result.add(new BarcodePrintBlock(typesrc, value, size, parseParams(barcode), log));

                        }
                    }

                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }
                }
            }
        } catch (Throwable ex) {
            // Catching Throwable also covers a null template: split fails at once, and the result
            // is a single null text block that prints nothing. Blocks added before a failure stay
            // in the list, ahead of the full-template text.
            log.error("Error on parce template", ex);

            result.add(new TextPrintBlock(template));
        }
        return result;
    }

    private static Map<String, String> parseParams(String barcode) {
        Map<String, String> res = new HashMap<String, String>();

        Pattern paramsPattern = Pattern.compile("params=\"([^\"]+)\"");
        Matcher paramsMatcher;

        if ((paramsMatcher = paramsPattern.matcher(barcode)).find()) {

            String params = paramsMatcher.group(1);
            // "a=1,b=2" gives {a=1, b=2}. Items without exactly one '=' are skipped, and a
            // repeated key keeps its last value.
            for (String item : params.split(",")) {
                String[] keyValue = item.split("=");
                if (keyValue.length == 2) {
                    res.put(keyValue[0], keyValue[1]);
                }
            }
        }

        return res;
    }

}
