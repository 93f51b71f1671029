/*
 * Wraps a packed 1-bit PrnImage, whose rows are whole bytes with the most significant bit
 * leftmost, so the register can load it row by row. createOrtImage builds a transposed copy in a
 * new adapter, and getString returns one row, optionally preceded by zero margin bytes.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.util.Arrays;

import ru.torteza.hdw.dev.printer.pos.img.PrnImage;

public class PrnImageAdapter {

    PrnImage img;
    public final int heigth;
    public final int width;

    public PrnImageAdapter(PrnImage img) {
        // Width in bytes is rounded up: 100 px gives 12 full bytes and wbrest -4, so 13 bytes; 96
        // px gives exactly 12.
        int wbsrc = img.getWidth()/8;
        int wbrest = wbsrc*8 - img.getWidth();
        int wbdest = 0;
        if (wbrest!=0){
            wbdest = wbsrc+1;
        }
        else
            wbdest = wbsrc;
        this.img = img;
        this.width = wbdest;
        this.heigth = img.getHeight();
    }

    public byte[] getString(int ystr, int margin) {
        byte[] data = getString(ystr);
        // The row starts at index margin; a new Java array is already zero in front of it.
        byte[] ret = new byte[data.length + margin];
        System.arraycopy(data, 0, ret, margin, data.length);
        if (margin>0)
            Arrays.fill(ret, 0, margin-1, (byte)0);
        return ret;
        
    }

    public byte[] getString(int yStr) {
        byte[] data = new byte[width];
        // Copies the whole padded row, including a trailing partial byte.
        System.arraycopy(img.getData(), yStr*width, data, 0, width);
        return data;
    }

    public PrnImageAdapter createOrtImage() {
        PrnImage prnImage = new PrnImage();
        prnImage.setHeight(img.getWidth());
        prnImage.setWidth(img.getHeight());
        //Заполняем данными
        int h = prnImage.getHeight();
        int w = prnImage.getWidth()/8;
        byte[] data = new byte[h*w];
        // The new width is the source height, which must be a multiple of 8 so that each row ends
        // on a whole byte.
        if (prnImage.getWidth()-w*8 != 0) {
            throw new ArithmeticException("can't transform image");
        }
        for(int x=0;x<img.getWidth();x++){
            for(int y=0;y<img.getHeight();y++){
                // Pixel (x, y) of the source goes to (y, x) of the copy; source rows are read with
                // stride width and copy rows are written with stride height/8.
                setBit(getBit(x, y,img.getData(),width),y,x,data, prnImage.getWidth()/8);
            }
        }
        prnImage.setData(data);
        return new PrnImageAdapter(prnImage);
    }

    private void setBit(int value, int x, int y, byte[] data, int strLen) {
        if (value != 0) {
            data[y * strLen + x / 8] |= 1 << (7 - x % 8);
        } else {
            data[y * strLen + x / 8] &= ~(1 << (7 - x % 8));
        }
    }

    private int getBit(int x, int y, byte[] data, int strLen) {
        byte targetByte = data[y * strLen + x / 8];
        int bitMask = 1 << (7 - x % 8);
        return ((targetByte & bitMask) == 0 ? 0 : 1);
    }
}
