/*
 * Turns a receipt template string into an ordered list of print blocks: text runs become
 * TextPrintBlock, self-closing img tags become ImagePrintBlock and barcode tags become
 * BarcodePrintBlock. The template is split on the tag pattern to get the text pieces, while a
 * matcher over the same pattern walks the tags in order. After each tag the next text piece is
 * appended, so blocks interleave as in the source. If anything throws, the blocks already added
 * stay and the whole template is appended as one text block.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TemplateParser {

    private static final Logger log = Logger.getLogger("print");

    public static List<PrintBlock> parce(String template) {

        List<PrintBlock> result = new LinkedList<>();
        try {
            // split drops trailing empty pieces, so res can hold fewer than tags + 1 entries; for
            // example "a<img src=\"x\"/>" gives just ["a"]. A template that starts with a tag
            // gives an empty res[0], which prints nothing.
            String[] res = template.split("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)");
            result.add(new TextPrintBlock(res[0]));
            // i is the index of the last text piece added; it advances once per tag.
            int i = 0;
            Matcher m = Pattern.compile("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)").matcher(template);
            String img;
            while (m.find()) {
                if (m.group(1) != null) {
                    img = m.group(1);
                    String src;
                    // j stays 0, normal size, when size is absent or not one of the three
                    // recognised words.
                    int j = 0;
                    Matcher mscr = Pattern.compile("src=\"([^\"]+)\"").matcher(img);
                    if (mscr.find()) {
                        src = mscr.group(1);
                        // An img without a non-empty src adds no block, but the text after it is
                        // still added below.
                        if (!src.isEmpty()) {

                            Matcher matcher = Pattern.compile("size=\"([^\"]+)\"").matcher(img);
                            if (matcher.find()) {
                                String sizeStr = matcher.group(1);
                                if ("double".equalsIgnoreCase(sizeStr)) {
                                    j = ImagePrintBlock.SIZE_DOUBLE;
                                } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                                    j = ImagePrintBlock.SIZE_DOUBLE_WIDTH;
                                } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                                    j = ImagePrintBlock.SIZE_DOUBLE_HEIGHT;
                                }
                            }

                            result.add(new ImagePrintBlock(src, j));
                        }
                    }
                    // This bounds check stops the index from running past the trimmed split result
                    // when no text follows the last tag.
                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }
                } else {
                    String barcode = m.group(2);
                    String value;
                    String type;
                    int size = 0;

                    Matcher msize = Pattern.compile("size=\"([^\"]+)\"").matcher(barcode);
                    if (msize.find()) {
                        String sizeStr = msize.group(1);
                        if ("double".equalsIgnoreCase(sizeStr)) {
                            size = ImagePrintBlock.SIZE_DOUBLE;
                        } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                            size = ImagePrintBlock.SIZE_DOUBLE_WIDTH;
                        } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                            size = ImagePrintBlock.SIZE_DOUBLE_HEIGHT;
                        }
                    }

                    // A barcode needs both value and type attributes or it is dropped; the
                    // following text is still added.
                    Matcher mvalue = Pattern.compile("value=\"([^\"]+)\"").matcher(barcode);
                    if (mvalue.find()) {
                        value = mvalue.group(1);
                        Matcher mtype = Pattern.compile("type=\"([^\"]+)\"").matcher(barcode);
                        if (mtype.find()) {
                            String typesrc = mtype.group(1);
                            // An unrecognised type string defaults to QR code; matching is
                            // case-insensitive, for example "PDF417" becomes pdf417.
                            type = BarcodePrintBlock.TYPE_QRCODE;
                            if (BarcodePrintBlock.TYPE_PDF417.equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_PDF417;
                            } else if (BarcodePrintBlock.TYPE_ITF.equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_ITF;
                            } else if (BarcodePrintBlock.TYPE_CODE128.equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_CODE128;
                            }
                            result.add(new BarcodePrintBlock(type, value, size, getParams(barcode), log));
                        }
                    }
                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }
                }

            }

        } catch (Throwable ex) {
            // A null template also ends here, and the appended block then holds null text, which
            // prints nothing.
            log.error("Error on parce template", ex);
            result.add(new TextPrintBlock(template));
        }

        return result;
    }

    /**
     * Reads params="k1=v1,k2=v2" into a map. A pair that does not split into exactly two parts,
     * such as "a", "a=" or "a=b=c", is skipped, and a repeated key keeps its last value. Without
     * the attribute the map is empty.
     */
    private static Map<String, String> getParams(String barcode) {
        Map<String, String> res = new HashMap<>();
        Matcher mparams = Pattern.compile("params=\"([^\"]+)\"").matcher(barcode);
        if (mparams.find()) {
            String params = mparams.group(1);
            for (String p : params.split(",")) {
                String[] vals = p.split("=");
                if (vals.length == 2) {
                    res.put(vals[0], vals[1]);
                }
            }
        }
        return res;
    }

}
