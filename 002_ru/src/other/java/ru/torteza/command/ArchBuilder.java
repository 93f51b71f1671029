/*
 * Builds a zip archive in a temporary file. The constructor opens a maximally compressed
 * ZipOutputStream, setLabel and addEntry append entries, and finish closes the stream and hands
 * back the file. All entries must be added before finish, because finish sets the stream to null.
 * Most write errors are logged or ignored rather than thrown, so the archive may lack entries.
 */
package ru.torteza.command;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ArchBuilder {
    private File zipFile;
    private ZipOutputStream zos;
    private Logger log = Logger.getLogger("app");

    public ArchBuilder() throws IOException {
        log.setAdditivity(false);
        try {
            // Creates a file such as tortezaNNN.zip in the default temp directory; it is not
            // removed here.
            zipFile = File.createTempFile("torteza",".zip");
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            zos.setLevel(Deflater.BEST_COMPRESSION);
        } catch (IOException ex) {
            log.error("Ошибка при создании временного файла", ex);
            // Closes the stream if it was already opened before the failure.
            if(zos != null){
                try{
                    zos.close();
                }catch(Exception e){}
            }
            // Rethrows the error, so a caller never gets an instance without an open stream.
            throw new IOException("Ошибка при создании временого файла", ex);
        }
    }

    /**
     * Writes the label as a label.txt entry using the platform default charset. A null label adds
     * nothing, and any IOException is ignored, including the ZipException for a duplicate name if
     * this is called twice.
     */
    public void setLabel(String label){
        if(label != null){
            ZipEntry ze = new ZipEntry("label.txt");
            try {
                zos.putNextEntry(ze);
                zos.write(label.getBytes(), 0, label.getBytes().length);
            } catch (IOException ex) {
            } finally {
                try{
                     zos.closeEntry();
                 }catch(Exception ex0){
                 }
            }
        }
    }

    /**
     * Files that cannot be read are skipped and only the earlier info line is logged.
     */
    public void addEntry(String name, String path) throws IOException {
        log.info("Добавляю файл: "+path+", имя вложения: "+name);
        // The file is copied in chunks of up to 1000 bytes. read returns -1 at end of file, which
        // ends the loop.
        byte[] buf = new byte[1000];
        File file = new File(path);
        if(file.canRead()){
            ZipEntry ze = new ZipEntry(name);
            InputStream is = null;
            try {
                zos.putNextEntry(ze);
                is = new BufferedInputStream(new FileInputStream(path));
                int read;
                while((read = is.read(buf)) >= 0) {
                    zos.write(buf, 0, read);
                }
            } catch(Exception ex){
                log.error("Сбой при упаковке файла", ex);
            } finally{
                if(is != null){
                    try{
                        is.close();
                    }catch(Exception ex0){}
                }
                // The entry is closed even after a failure, so the next putNextEntry can start a
                // new entry.
                try{
                    zos.closeEntry();
                }catch(Exception ex0){}
            }
        }
    }

    /**
     * Closing writes the zip's central directory. Returns null if the archive was already finished
     * or closing failed.
     */
    public File finish(){
        if(zos != null){
            try {
                zos.close();
                zos = null;
                return zipFile;
            } catch (IOException ex) {
                log.error("Ошибка при закрытии файла", ex);
                return null;
            }
        }else{
            return null;
        }
    }

}
