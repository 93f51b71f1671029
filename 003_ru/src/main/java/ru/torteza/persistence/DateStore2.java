package ru.torteza.persistence;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Класс для сохранения даты в заданный файл,
 * с возможностью считывания из него.
 * Данный класс ориентирован на считывание первого
 * найденного в файле объекта типа Date.
 */
public final class DateStore2 {
    /**
     * Путь к файлу.
     */
    private String fileName;
    /**
     * Последняя дата, считанная из файла.
     */
    private Date date;

    /**
     * Конструктор.
     * @param afile путь к файлу.
     */
    public DateStore2(String afile) {
        // A null or empty path is rejected here, so every read and write has a file name to open.
        if (afile == null || afile.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в имени файла");
        }
        fileName = afile;
    }

    /**
     * Метод для получения даты в файле.
     * @return date - дата сохранения события или null при ошибке чтения
     */
    public Date readDate() {
        Date result = null;
        ObjectInputStream m_ois = null;
        try {
            m_ois = new ObjectInputStream(new FileInputStream(fileName));
            Object obj = m_ois.readObject();
            // Only a Date is taken. Any other object leaves the last date read unchanged, so an
            // older date can be returned instead of the file's content.
            if (obj instanceof Date) {
                date = (Date) obj;
            }
            result = date;
            return result;
        } catch (Exception e) {
            // Any failure, such as a missing file, a damaged stream or an unknown class, yields
            // null rather than an exception.
            return null;
        } finally {
            // A failure to close is ignored, so the result already chosen is kept.
            try {
                if (m_ois != null) {
                    m_ois.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Метод для записи текущей даты в файл.
     * @throws IOException при ошибке записи
     */
    public void writeDate() throws IOException {
        ObjectOutputStream oos = null;
        try {
            // Opening the stream truncates the file, so a write that fails part way can leave a
            // file that later reads as null.
            oos = new ObjectOutputStream(new FileOutputStream(fileName));
            // Always stores the current time; no date can be passed in.
            oos.writeObject(new Date());
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
