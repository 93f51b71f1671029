/*
 * Turns a transport message into a text string and back. serialize writes JSON with the shared
 * Gson instance, gzip-compresses its cp1251 bytes and Base64-encodes the result. deserialize
 * undoes these steps in reverse order. Both sides must use this charset and this Gson setup, or
 * the decoded JSON will not match the expected field names and types.
 */
package ru.torteza.dynamic.input.model.transport;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.transport.adapter.TypeAdapterFactory;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;

/**
 * Подготовка сообщений для отправки в виде строки и обратное действие - мы имеем строку и надо получить сообщение. В результирующей строке - сжатое gzip представление исходного сообщения в кодировке base64.
 */
public class MessageSerializer {

    /**
     * Used both for the JSON bytes and for the Base64 text, so a character that cp1251 cannot
     * represent does not survive a round trip.
     */
    private final static String CHARSET = "cp1251";
    
    
    
    /**
     * Skips transient and static fields, keeps Java field names as JSON keys and writes nulls
     * explicitly. Field gets both a serializer and a deserializer, while TransportMessage gets
     * only a deserializer that picks the subclass by its "type" value.
     */
    private static Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC).setDateFormat("yyyy-MM-dd HH:mm:ss").setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).serializeNulls().registerTypeAdapter(Field.class, TypeAdapterFactory.createFieldAdapter()).registerTypeAdapter(Field.class, TypeAdapterFactory.createFieldAdapterSerializer()).registerTypeAdapter(TransportMessage.class, TypeAdapterFactory.createTransportMessageAdapter()).create();
    
    /**
     * Обрабатывает сообщение, и отдает закодированное представление.
     */
    public static String serialize(TransportMessage message) throws IOException {
        return compress(gson.toJson(message));
    }

    /**
     * Восстанавливаем исходное сообщение.
     */
    public static TransportMessage deserialize(String messageString) throws IOException {
        return gson.fromJson(decompress(messageString), TransportMessage.class);
    }
    
    private static String compress(String string) throws IOException {
        ByteArrayOutputStream os = null;
        try {
            // The JSON length is only the starting capacity; the buffer grows as needed.
            os = new ByteArrayOutputStream(string.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(string.getBytes(CHARSET));
            // Closing the gzip stream writes its trailer, so reading os only after this yields a
            // complete archive.
            gos.close();
            byte[] compressed = os.toByteArray();
            return new String(Base64.encodeBase64(compressed), CHARSET);
        } finally {
            if ( os != null )
                os.close();
        }
    }
    
    private static String decompress(String  compressed) throws IOException {
        final int BUFFER_SIZE = 32;
        ByteArrayInputStream is = null;
        GZIPInputStream gis = null;
        try {
            is = new ByteArrayInputStream(Base64.decodeBase64(compressed.getBytes(CHARSET)));
            gis = new GZIPInputStream(is, BUFFER_SIZE);
            StringBuilder sb = new StringBuilder();
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                sb.append(new String(data, 0, bytesRead, CHARSET));
            }
            
            return sb.toString();

        } finally {
            if ( gis != null )
                gis.close();
            if ( is != null )
                is.close();
        }
    }
}
