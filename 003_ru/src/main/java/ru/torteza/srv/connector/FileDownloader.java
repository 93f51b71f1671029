/*
 * Saves a remotely named image or file into a given local File.
 */
package ru.torteza.srv.connector;

import java.io.File;

public interface FileDownloader {

    public void downloadImage(String img, File whereToSave) throws ConnectorException;

    public void downloadFile(String img, File whereToSave) throws ConnectorException;
}
