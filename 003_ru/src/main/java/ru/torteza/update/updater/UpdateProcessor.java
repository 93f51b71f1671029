/*
 * Decides which files listed in a remote list.xml must be downloaded, and then downloads them into
 * an update directory while checking each file's CRC32. checkForUpdates refreshes the local
 * list.xml when its CRC differs from the store's index. It then compares every listed item against
 * the update directory, falling back to the application directory. downloadItems re-reads the same
 * local list, keeps only the requested names and fetches them with retries. The remoteInfo field
 * is set during checkForUpdates, so downloadItems relies on that call having run first to compare
 * later index reads against.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.CorruptedFileException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

final class UpdateProcessor {

    /**
     * Highest retry index; the loop in downloadItems runs n from 0 to this value inclusive, giving
     * up to 16 fetch rounds per item.
     */
    private static final int MAX_RETRY_COUNT=15;

    private UpdateStore updateStore;
    private File appDir;
    private   File updateDir;
    private Logger logger;
    /**
     * Store index snapshot (CRC, size, mtime of list.xml) taken while checking the list; a later
     * differing index means the store changed mid-update.
     */
    private RemoteListInfo remoteInfo;

    public UpdateProcessor(UpdateStore updateStore,File appDir,File updateDir) {
        if (updateStore==null) throw new NullPointerException("UpdateStore");
        if (appDir==null) throw new NullPointerException("AppDir");
        if (updateDir==null) throw new NullPointerException("UpdateDir");
        this.updateStore = updateStore;
        this.appDir = appDir;
        this.updateDir = updateDir;
        this.logger=Logger.getLogger("update");
    }




    public final UpdateSize checkForUpdates() throws
               IOException,
               RemoteFileNotFoundException,
               InvalidStoreException,
               CorruptedFileException{
        // Throws before any network access if either directory is unusable or free space is under
        // 50 MiB.
        checkDirectories();

        if (needsListUpdate()){
            logger.info("Needs to update list.xml");
            downloadListFile();
        }else logger.info("Update list.xml is not needed");

        // readItemList parses the list.xml just ensured above, so a list that failed to download
        // surfaces as an exception rather than stale data.
        List<UpdateItem> outdatedItems=findOutdatedItems(readItemList());
        // Returns null rather than an empty result when nothing is outdated; callers must check
        // for null.
        if (outdatedItems.size()>0){
            int updateSize=0;
            List<String> names=new LinkedList<String>();
            for (UpdateItem item:outdatedItems){
                // Sizes are summed into an int, so the total is only meaningful while it stays
                // below about 2 GiB.
                updateSize+=item.getSize();
                names.add(item.getFileName());
            }
            return new UpdateSize(updateSize, outdatedItems.size(), names);
        }else  return null;
    }




    public final void downloadItems(List<String> files,ProgressListener progress, UpdatePolicy updateControl ) throws
        CorruptedFileException,
        IOException,
        RemoteFileNotFoundException,
        InvalidStoreException,
        ChangeStoreException{

        if (updateControl==null) throw new NullPointerException("UpdateControl");
        checkDirectories();
        logger.info("Start download");
        // Names not present in list.xml are silently dropped, and list order, not the caller's
        // order, decides download order.
        List<UpdateItem> toDownload=selectRequiredItems(readItemList(), files);
        // Скачиваем

        if (toDownload.size()>0){
            logger.debug("Required items: "+toDownload);
            long tStart=System.currentTimeMillis();
            int totalSize=0;

            for (int i = 0; i < toDownload.size(); i++)
                totalSize+=toDownload.get(i).getSize();
            int totalDownloaded=0;
            for (int i = 0; i <  toDownload.size(); i++) {
                UpdateItem item=toDownload.get(i);
                // Reports the position before this item starts; totalDownloaded only advances
                // after the item is fully verified.
                progress.onProgress(item.getFileName(),totalSize, totalDownloaded);
                File local=new File(updateDir, item.getFileName() );
                // Item names may contain subdirectories, so the parent path under the update
                // directory is created first.
                if (!local.getParentFile().exists())
                    local.getParentFile().mkdirs();
                logger.info("Start "+String.format("%2d",i+1)+"/"+toDownload.size()+" "+item+"->"+local);
                boolean downloaded=false;
                // Only IOException leads to another round; CRC or store-change exceptions from the
                // inner loop leave this loop at once.
                for (int n=0;n<=MAX_RETRY_COUNT && !downloaded;n++) {
                    try{
                        // At most two fetches per round: a first CRC mismatch with an unchanged
                        // index deletes the file and refetches, and a second mismatch is treated
                        // as corruption.
                        for(int j=0;j<2;j++){
                            updateStore.fetch(item, local,new OffsetProgressListener(progress, totalSize, totalDownloaded),String.valueOf(i+1)+'/'+toDownload.size());
                            if (item.getCrc()==computeCrc(local)){
                                break;
                            }
                            logger.info("Crc is corrupted, check list.xml changes");
                            RemoteListInfo actualInfo=updateStore.readIndex();
                            // An equal index means the store is unchanged, so the bad CRC is
                            // blamed on the transfer; a different index means every checksum in
                            // the local list may be stale.
                            if (actualInfo.equals(remoteInfo)){
                                if (j==0){
                                    local.delete();
                                }else throw new CorruptedFileException("Crc "+local.getAbsolutePath()+" is not correct");
                            } else    throw new ChangeStoreException("list.xml was changed on server. Needs to restart the update process");
                        }
                        logger.info("Downloaded!");
                        downloaded=true;
                    }catch(IOException e) {
                        logger.error(e, e);
                        // The n < 20 test always holds, since n never exceeds 15, so the
                        // UpdatePolicy alone decides whether to retry.
                        if (n< 20 && updateControl.allowRetry(n)){
                            logger.error("Sleep 10 seconds");
                            try {
                                // The pause grows with the attempt: n=0 retries at once, n=3 waits
                                // 15 s, n=15 waits 75 s.
                                Thread.sleep((n*5*1000));
                            } catch (InterruptedException e1) {
                                // Restores the interrupt flag before abandoning the download, so
                                // code further up still sees the interruption.
                                Thread.currentThread().interrupt();
                                throw new IOException(e);
                            }
                        }else throw e;
                    }finally{
                        // Runs after every round, success or failure, stamping the file with the
                        // list's mtime.
                        local.setLastModified(item.getMtime());
                    }
                }
                totalDownloaded+=item.getSize();
                progress.onProgress(item.getFileName(),totalSize, totalDownloaded);
            }
        }else logger.info("Nothing todo");
    }







    /**
     * An existing copy in the update directory takes precedence: if its CRC matches, the item
     * counts as current even when the application copy differs. Only when no update copy exists is
     * the application directory checked. A missing or unreadable file (CRC null) always counts as
     * outdated.
     */
    private List<UpdateItem> findOutdatedItems(List<UpdateItem> list) {
        if (list==null) throw new NullPointerException("List<UpdateItem>");
        logger.info("Check files crc");
        List<UpdateItem> toDownload=new LinkedList<UpdateItem>();
        for (Iterator<UpdateItem> iterator = list.iterator(); iterator.hasNext();) {
            UpdateItem item = iterator.next();
            File local=new File(updateDir, item.getFileName());
            if (local.exists()){ // Файл в папке обновлений существует
                Long crc=computeCrc(local);
                if (crc==null || item.getCrc()!=crc.longValue()) // контрольная сумма не совпадает
                    toDownload.add(item); // добавляем
            }else{ // Его нет в папке обновлений
                local=new File(appDir, item.getFileName()); // смотрим основное приложение
                Long crc=computeCrc(local);
                if (!local.exists()
                        || crc==null
                        || item.getCrc()!=crc.longValue()) // расхождение
                    toDownload.add(item); // добавляем
            }
        }
        logger.info("Check comlete");
        return toDownload;

    }

    /**
     * Filters the parsed list down to items whose file name appears in names; a null names list
     * throws NullPointerException on the first item.
     */
    private static List<UpdateItem> selectRequiredItems(
            List<UpdateItem> list,
            List<String> names){
        if (list==null) throw new NullPointerException("List<UpdateItem>");
        List<UpdateItem> result=new LinkedList<UpdateItem>();

        for (Iterator<UpdateItem> iterator = list.iterator(); iterator.hasNext();) {
            UpdateItem item = iterator.next();
            if (names.contains(item.getFileName())){
                result.add(item) ;
            }
        }
        return result;

    }
    private List<UpdateItem> readItemList() throws CorruptedFileException{
        List<UpdateItem> result=new LinkedList<UpdateItem>();
        SAXReader reader=new SAXReader();
        // Every external entity or DTD reference is answered with empty content, so parsing reads
        // nothing but list.xml itself.
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc;
        try {
            doc =    reader.read(new File(updateDir, "list.xml"));
            Element root=doc.getRootElement();
            // Each child element of the root is one item with name, crc, size and mtime
            // attributes. A missing or non-numeric number attribute throws NumberFormatException,
            // which is not wrapped.
            Iterator elements = root.elements().iterator();
            while (elements.hasNext()) {
                Element e=(Element) elements.next();
                String fileName=e.attributeValue("name");
                // Rejects names that resolve outside the update directory, for example
                // "../app.jar", before any file is created from them.
                if (fileName==null || !isInsideDir(updateDir, fileName))
                    throw new CorruptedFileException("Invalid file name in list.xml: "+fileName);
                long crc=Long.parseLong(e.attributeValue("crc"));
                int size=Integer.parseInt(e.attributeValue("size"));
                long mtime=Long.parseLong(e.attributeValue("mtime"));
                result.add(new UpdateItem(fileName, crc, size, mtime));

            }
        }  catch (DocumentException e) {
            throw new CorruptedFileException(e);
        }  catch (IOException e) {
            throw new CorruptedFileException(e);
        }

        return result;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The appended
     * separator keeps base "/u" from accepting "/u2/x", since "/u2/x" does not start with "/u/".
     * With base "/u" and name "a/b", "/u/a/b" is accepted.
     */
    private static boolean isInsideDir(File base, String name) throws IOException {
        String basePath=base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath+=File.separator;
        String path=new File(base, name).getCanonicalPath();
        return path.startsWith(basePath);
    }

    private void downloadListFile()
                                throws IOException,
                                       RemoteFileNotFoundException,
                                       InvalidStoreException,
                                       CorruptedFileException {
        logger.info("Download update items list");
        if (remoteInfo==null){
            logger.info("Get list info");
            remoteInfo=updateStore.readIndex();
        }
        File listFile=new File(updateDir, "list.xml");
        long localCRC = 0;
        // Two attempts. If the downloaded CRC differs, the index is re-read once; if the fresh
        // index matches the file, it is kept. Otherwise the file is deleted and the next attempt
        // fetches again against the refreshed index.
        for(int i=0;i<2;i++){
            logger.info("attempt "+(i+1));
            // Built from remoteInfo on each pass, so the second attempt uses the refreshed CRC,
            // size and mtime.
            UpdateItem item=new UpdateItem("list.xml", remoteInfo.getCrc(), remoteInfo.getSize(), remoteInfo.getMtime());
            try {
                updateStore.fetch(item, listFile,null,null);
            } finally{
                listFile.setLastModified(item.getMtime());
            }

            logger.info("Downloaded");
            localCRC=computeCrc(listFile);
            logger.info("Local crc="+localCRC+", remote crc="+remoteInfo.getCrc());
            if (localCRC != remoteInfo.getCrc()){
                logger.info("Try to refresh remote crc");
                remoteInfo=updateStore.readIndex();
                logger.info("Success, remote crc="+remoteInfo.getCrc());
            }
            if (localCRC == remoteInfo.getCrc()) return;
            logger.info("Crc not correct, try one more");
            listFile.delete();
        }
        throw new  CorruptedFileException("Crc list.xm is not correct, local crc="+localCRC+", remote crc="+remoteInfo.getCrc());

    }


    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, the minimum free space required in the update
     * directory.
     */
    private static final long SIZE_50M=50*1024*1024;
    private  void checkDirectories() throws  InvalidStoreException {

        if (!appDir.exists()) throw new InvalidStoreException("Application dir not exist");
        if (!appDir.isDirectory()) throw new InvalidStoreException("Application dir is not directory");
        if (!updateDir.exists()) {
            // mkdirs also creates missing parents; a false result here means the folder could not
            // be made at all.
            if (!updateDir.mkdirs()) throw new InvalidStoreException("Can' create update folder");
        }else if (!updateDir.isDirectory()) throw new InvalidStoreException("Update dir is not directory");
        if (updateDir.getFreeSpace()<SIZE_50M)  throw new InvalidStoreException("Disk has no free space. Exit");
    }

    /**
     *   Проверка необходимости обновления list.xml
     * @return true - нужно обновить файл, false - файл не нуждается в обновлении
     * @throws IOException
     * @throws RemoteFileNotFoundException
     */
    private  boolean needsListUpdate() throws IOException, RemoteFileNotFoundException{
        logger.info("Check for updates");
        File listXml=new File(updateDir, "list.xml");
        if (!listXml.exists()) { // нет локальной версии файла
            return true;
        }
        // A file that exists but cannot be read gives null and forces a fresh download without
        // contacting the store.
        Long localCrc=computeCrc(listXml);
        if (localCrc==null) return true;
        // Only this path sets remoteInfo before downloadListFile; when it returns true early,
        // downloadListFile reads the index itself.
        remoteInfo=updateStore.readIndex();
        if (localCrc.longValue()!=remoteInfo.getCrc())
            return true;
        else  return false;

    }

    /**
     * Returns the CRC32 of the whole file, or null on any failure, including a missing file. An
     * empty file yields 0. The file is read in 1 KiB chunks until read returns -1.
     */
    private static Long computeCrc(File file){
        FileInputStream in=null;
        try {
            CRC32 crc=new CRC32();
            crc.reset();
            in=new FileInputStream(file);
            byte[] buff=new byte[1024];
            int length;
            while ((length=in.read(buff))>=0){
                crc.update(buff,0,length);
            }
            return new Long(crc.getValue());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in!=null)in.close();
            } catch (Exception ex) {}
        }
    }

}
