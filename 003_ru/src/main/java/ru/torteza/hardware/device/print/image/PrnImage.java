/*
 * Holds an image's width, height and raw bytes. The field accessors and the filling constructor
 * are private, so code elsewhere can only create an empty instance with the public constructor and
 * read it back through toString.
 */
package ru.torteza.hardware.device.print.image;

public final class PrnImage {

    private int width;
    private int height;
    private byte[] data;

    public PrnImage() {
    }

    private PrnImage(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    private byte[] getData() {
        return data;
    }

    private void setData(byte[] data) {
        this.data = data;
    }

    private int getHeight() {
        return height;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    private int getWidth() {
        return width;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    @Override
    public final String toString() {
        // Reports datalen as null while data is not set.
        return "PrnImage{" + "width=" + width + ", height=" + height + ", datalen="  + (data == null ? null : data.length) + '}';
    }

}
