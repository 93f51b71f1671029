/*
 * Keeps one serialized Java object in a file opened in "rwd" mode, so every content write reaches
 * the storage device before returning. writeObject truncates the file and writes the whole
 * serialized form; readObject seeks back to the start and deserializes it. getInputStream and
 * getOutputStream expose raw byte access through inner streams that share the single file pointer,
 * so using one stream moves the position seen by the other and by readObject.
 */
package ru.torteza.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class ObjectReadWriteStream {

    private RandomAccessFile file;

    public ObjectReadWriteStream(String fileName) throws FileNotFoundException {
        try {
            file=new RandomAccessFile(fileName, "rwd");
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("Can't create file: "+fileName);
        }
    }

    public ObjectReadWriteStream(File file) throws FileNotFoundException {
        try {
            this.file=new RandomAccessFile(file, "rwd");
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("Can't create file: "+file);
        }
    }

    /**
     * Truncates before serializing; if serialization then fails, the file is left empty and the
     * earlier object is gone.
     */
    public void writeObject(Serializable object) throws IOException {
        file.setLength(0);
        // The object is serialized fully into memory first, then written with one file.write call.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream outputStream=null;
        try {
            outputStream= new ObjectOutputStream(byteOutputStream);
            outputStream.writeObject(object);
            file.write(byteOutputStream.toByteArray());
        } finally{
            if (outputStream!=null)
                try {
                    outputStream.close();
                } catch (Exception e) {}


        }

    }


    public Object readObject() throws IOException{
        ObjectInputStream inputStream=null;
        try {
            file.seek(0);
            inputStream=new ObjectInputStream(new RandomInputStream()){
                @Override
                protected Object resolveObject(Object obj) throws IOException {
                    return obj;
                }
            };
            return inputStream.readObject();
        } catch (EOFException e) {
            return null;
        } catch (Exception e) {
            // Any other failure, including an unknown class or a corrupt stream, is wrapped as
            // IOException.
            throw new IOException(e);
        } finally{
            if (inputStream!=null)
                try {
                    // Closing the wrapper does not close the RandomAccessFile, because
                    // InputStream.close does nothing by default; the file stays open until close()
                    // is called.
                    inputStream.close();
                } catch (Exception e) {}
        }



    }

    /**
     * Reads one byte per call straight from the shared file pointer; at end of file it returns -1
     * as the InputStream contract requires.
     */
    private class RandomInputStream  extends InputStream{

        @Override
        public int read() throws IOException {
            return   file.read();
        }
    }

    private class RandomOutputStream  extends OutputStream{

        @Override
        public void write(int b) throws IOException {
            file.write(b);

        }
    }

    public InputStream getInputStream() throws IOException{
        file.seek(0);
        return new RandomInputStream();
    }

    /**
     * Empties the file at once, so existing content is lost even if nothing is written to the
     * returned stream.
     */
    public OutputStream getOutputStream() throws IOException{
        file.seek(0);
        file.setLength(0);
        return new RandomOutputStream();
    }

    public void close() throws IOException{
        file.close();
    }

}
