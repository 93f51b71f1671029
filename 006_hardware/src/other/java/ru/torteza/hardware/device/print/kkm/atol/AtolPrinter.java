/*
 * Adapts an Atol register's API to the generic printer interface over a serial port. print removes
 * the markup tags, cuts the text into chunks no wider than the paper width for the detected model,
 * and sends each chunk as a line. print also records whether the text ended with the center tag,
 * and a later printImage call reads that flag to indent the logo. printImage transposes a logo
 * from the templates folder and loads it row by row. The register type is queried once and then
 * cached, and status comes from the register's short state.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.img.ImageReader;
import ru.torteza.hdw.dev.printer.pos.img.PrnImage;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;

public class AtolPrinter extends BasePrinterApi {

    private AtolApi api;
    private Logger log;
    private Map<Tags,String> tags;
    /**
     * Cached register type; it stays null while the type query fails, so every getType call
     * retries until one succeeds.
     */
    private AtolType atolType;
    /**
     * Fixed characters per line; when null, print picks the width from the model.
     */
    private Integer maxLen;
    private int model;
    /**
     * Set by print and read by printImage, so print must run first for a logo to be centered.
     */
    private boolean centered;
    

    public AtolPrinter(SerialPort port, Integer maxLen) {
       if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в порте");
        }
        api = new AtolApi(port);
        this.maxLen = maxLen;
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        // Every formatting tag maps to nothing except Br, which becomes a newline; the splitting
        // pattern's dot never matches a newline, so each Br starts a new chunk.
        tags = new EnumMap<Tags, String>(Tags.class);
        tags.put(Tags.BoldBegin,"");
        tags.put(Tags.BoldEnd,"");
        tags.put(Tags.UnderLineBegin,"");
        tags.put(Tags.UnderLineEnd,"");
        tags.put(Tags.AlignCenter,"");
        tags.put(Tags.AlignLeft,"");
        tags.put(Tags.AlignRight,"");
        tags.put(Tags.SmallBegin,"");
        tags.put(Tags.SmallEnd,"");
        tags.put(Tags.Br,"\n");
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }
   

   
    @Override
    public void print(String text) throws IOException {
        log.info("Печатаю текст");
        if (text != null && !text.isEmpty()) {
            // Checked before the tags are replaced, because the center tag is gone afterwards.
            centered = text.endsWith(Tags.AlignCenter.getString());
            for(Tags tag:Tags.values()){
                String data = tags.get(tag);
                text = text.replace(tag.getString(), data==null?"":data);
            }
            int textLen = 0;
            AtolType type = getType();
            if (type!=null)
                model = type.getModel();
            // The default is 42 characters; models 39 and 46 get 40, and models 38 and 45 get 52.
            // If the type cannot be read, model keeps its earlier value, which is 0 at first.
            if (maxLen == null){
                textLen = 42;
                if (model == 39 || model == 46){
                    log.info("Ширина печати для PayCTS2000 40 символов");
                    textLen = 40;
                }
                else if (model == 38 || model == 45){
                    log.info("Ширина печати для PayPPU700 56 символов");
                    textLen = 52;
                }
            }
            else textLen = maxLen;
            api.setMaxLen(textLen);
            // Matches chunks of 1 to textLen characters and skips newlines; with width 42, a
            // 100-character line gives chunks of 42, 42 and 16.
            Matcher matcher = Pattern.compile(".{1,"+textLen+"}").matcher(text);
            while(matcher.find()){
                String prn = matcher.group(0);
                // Only chunks under 40 characters are trimmed, so full-width chunks keep their
                // spaces.
                if (prn.length()<40)
                    prn = prn.trim();
                int res = api.printText(prn,1,1,0);
                log.info("Печатаю строку: "+prn+", результат="+res);
            }
        }
        log.info("Закончил печать текста");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Each scroll step feeds one empty text line.
        for(int i=0;i<scroll;i++)
            api.printText("");
    }

    
    
    @Override
    public void fullCut() throws IOException {
        log.info("Cut paper");
        api.cutPaper((byte)0);
    }

    @Override
    public void partialCut() throws IOException {
        log.info("Partial cut paper");
        api.cutPaper((byte)0);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        AtolShortState as = api.getShortState();
        PrinterStatus ps = new PrinterStatus();
        // A register that is not working sets the error flag, and a connected printer counts as
        // online.
        ps.setError(!as.isWork());
        ps.setPaperEnd(as.isPaperEnd());
        ps.setOnline(as.isPrinterConnected());
        return ps;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getConnection() {
        return api.getPort();
    }

    @Override
    public String getVendor() {
        return "PAYKiosk";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

     private AtolType getType() throws IOException {
        if (atolType == null) {
            AtolResult<AtolType> ar = api.getKkmType();
            if (ar.getError() == 0)
                atolType = ar.getData();
        }
        return atolType;
    }

    @Override
    public void reset() throws IOException {
        
    }

    @Override
    public void dispense(int steps) {
        
    }

    @Override
    public void printImage(String name, int size) throws IOException {
        // The margin in bytes is 260/8 - width/2; an image 16 bytes wide gets 32 - 8 = 24 zero
        // bytes in front of each row.
        int halfCheckWidth = 260; 
        try {
            PrnImage image = ImageReader.getImage(PathUtils.getFilePath("/templates/logo/" + name));
            // The image is transposed, so its pixel height becomes the printed width and must be a
            // multiple of 8.
            PrnImageAdapter img =new PrnImageAdapter(image).createOrtImage();
            int margin = 0;
            if (centered){
                margin = (halfCheckWidth/8 - img.width/2);
                log.debug("margin="+margin);
            }
            // The declared width includes the margin, so it matches the length of every row sent
            // below.
            api.initPrintingImage(0, img.width+margin, img.heigth);
            for(int y = 0;y<img.heigth;y++){
                api.loadImagePart(img.getString(y,margin));
            }
        } catch (WrongImageException ex) {
            throw new IOException("Wrong Image",ex);
        }
    }
    
    
}
