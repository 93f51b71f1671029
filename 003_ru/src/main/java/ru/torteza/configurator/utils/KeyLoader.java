/*
 * Reads a key file as XML whose root must be auth, takes the point id and private key from point
 * children and the server address, ports and public key from server children, and builds a
 * TerminalKey from them. Checks that each needed value was found and throws an Exception with a
 * message naming the first missing one. Every failure inside the parse is wrapped once more in a
 * new Exception before it leaves the method.
 */
package ru.torteza.configurator.utils;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ru.torteza.configurator.TerminalKey;

/**
 * Класс занимается парсингом файла с настройками
 */
public class KeyLoader {

    /**
     * Загрузка с диска и преобразование файла с ключами
     */
    public static TerminalKey loadKey(File file) throws Exception {
        // All values start as null, which the checks after the loop read as "not found"; if
        // several point or server elements appear, later ones overwrite earlier values.
        String pubKey = null;
        String privKey = null;
        String ip = null;
        String port = null;
        String httpPort = null;
        Integer idPoint = null;

        // Bad arguments are rejected before any logging or parsing, and these two exceptions are
        // thrown outside the wrapping try.
        if (file == null) {
            throw new IllegalArgumentException("Не выбран файл");
        }
        if (!file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("Невозможно прочитать файл");
        }
        Logger log = Logger.getLogger("app");
        // Stops messages from the "app" logger also going to parent appenders; this changes that
        // shared logger for every user, not only this method.
        log.setAdditivity(false);
        log.info("Выбран файл: " + file.getAbsolutePath());

        try {
            log.info("Читаю файл с параметрами подключения к серверу");
            File configFile = file;
            SAXReader reader = new SAXReader();
            // запрет загрузки внешних сущностей и DTD
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(configFile);
            Element rootElement = document.getRootElement();

            if (!rootElement.getName().equals("auth")) {
                throw new Exception("Неверный формат XML. Не найден элемент auth");
            } else {
                // Only direct children of auth are visited, and elements with other names are
                // ignored.
                List sectionsList = rootElement.elements();
                Element e;

                for (Object o : sectionsList) {
                    e = (Element) o;
                    if (e.getName().equals("point")) {
                        try {
                            // A missing or non-numeric id attribute makes parseInt throw, which is
                            // rethrown with a message and the parse error as its cause.
                            idPoint = Integer.parseInt(e.valueOf("@id"));
                        } catch (NumberFormatException ex) {
                            throw new Exception("Ошибка при получении номера точки", ex);
                        }
                        log.info("Найдена секция с параметрами точки: " + idPoint);
                        Element privateKey = e.element("key");
                        if (privateKey != null) {
                            // getStringValue returns the text content of the key element, so the
                            // key is taken exactly as written in the file.
                            privKey = privateKey.getStringValue();
                        }
                    } else if (e.getName().equals("server")) {
                        ip = e.valueOf("@ip");
                        port = e.valueOf("@port");
                        httpPort = e.valueOf("@http_port");
                        log.info("Найдена секция с параметрами сервера: " + ip + ":" + port);
                        Element key = e.element("key");
                        if (key != null) {
                            pubKey = key.getStringValue();
                        }
                    }
                }
                if (idPoint == null) {
                    throw new Exception("Не найден номер точки");
                }
                // ip and port are checked for both null and zero length, because the attribute
                // lookup can yield an empty value.
                if (ip == null || ip.length() == 0) {
                    throw new Exception("Не найден ip адрес сервера");
                }
                if (port == null || port.length() == 0) {
                    throw new Exception("Не найден порт сервера");
                }
                if (privKey == null) {
                    throw new Exception("Не найден закрытый ключ точки");
                }
                if (pubKey == null) {
                    throw new Exception("Не найден открытый ключ сервера");
                }

                // httpPort has no presence check above, so a missing or non-numeric http_port
                // fails here with NumberFormatException, which the catch below wraps.
                return new TerminalKey(privKey, null, pubKey, ip, Integer.parseInt(httpPort), Integer.parseInt(port), idPoint);
            }
        } catch (Exception ex) {
            // The caller always gets a plain Exception whose cause is the original one; its
            // message is the cause's toString().
            throw new Exception(ex);
        }
    }
}
