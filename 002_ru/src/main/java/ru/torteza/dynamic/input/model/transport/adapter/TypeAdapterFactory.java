/*
 * Builds the Gson adapters that let abstract Field and TransportMessage values be read and written
 * as their concrete classes. Each deserializer reads the "type" string from the JSON object, maps
 * it through FieldType or TransportMessageType to one concrete class, and passes the same JSON
 * back to the context for that class. The serializer works the other way, writing a Field by its
 * runtime class so that subclass fields are included. Both deserializers are built on first
 * request and kept in static fields, so later calls return the same instance.
 */
package ru.torteza.dynamic.input.model.transport.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldType;
import ru.torteza.dynamic.input.model.field.impl.DateField;
import ru.torteza.dynamic.input.model.field.impl.NumericField;
import ru.torteza.dynamic.input.model.field.impl.SelectorField;
import ru.torteza.dynamic.input.model.field.impl.SimpleField;
import ru.torteza.dynamic.input.model.field.impl.TextField;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.GetNextScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetPrevScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetScreenResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionResponse;

/**
 * Создает адаптеры для различных типов. Десериализаторы выбирают конкретный класс по значению поля "type".
 */
public class TypeAdapterFactory {
    /**
     * Filled on the first call to createFieldAdapter and returned unchanged on later calls.
     */
    private static JsonDeserializer<Field> FIELD_TYPEADAPTER;

    /**
     * Filled on the first call to createTransportMessageAdapter and reused afterwards.
     */
    private static JsonDeserializer<TransportMessage> TRANSPORTMESSAGE_TYPEADAPTER;
    
    /**
     * Адаптер для сериализации полей.
     */
    public static JsonSerializer<Field> createFieldAdapterSerializer() {
        return new JsonSerializer<Field>() {
            @Override
            public JsonElement serialize(Field src, Type typeOfSrc, JsonSerializationContext context) {
                // Passing src.getClass() instead of the declared type makes Gson write the
                // concrete class, for example DateField, with all of its fields. In
                // MessageSerializer the adapter is registered for Field alone, so DateField is
                // handled by default and this method is not entered again.
                return context.serialize(src, src.getClass());
            }
        };
    }
    
    /**
     * Адаптер для десериализации типа Field.
     */
    public static JsonDeserializer<Field> createFieldAdapter() {
        if ( FIELD_TYPEADAPTER == null ) {
            FIELD_TYPEADAPTER = new JsonDeserializer<Field>() {
                @Override
                public Field deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // The element must be a JSON object with a string "type"; for example
                    // {"type":"DATE", ...} selects DateField. FieldType.valueOf is case-sensitive
                    // and throws IllegalArgumentException for a name that is not a constant, such
                    // as "date", before the switch is reached.
                    String typeString = ((JsonObject) json).get("type").getAsString();
                    final FieldType fieldType = FieldType.valueOf(typeString);
                    final Type actualType;
                    switch (fieldType) {
                        case DATE:
                            actualType = (Type) DateField.class;
                            break;
                        case NUMERIC:
                            actualType = (Type) NumericField.class;
                            break;
                        case SELECTOR:
                            actualType = (Type) SelectorField.class;
                            break;
                        case TEXT:
                            actualType = (Type) TextField.class;
                            break;
                        case SIMPLE:
                            actualType = (Type) SimpleField.class;
                            break;
                        // Reached only for a FieldType constant that has no case above.
                        default:
                            throw new JsonParseException("Не известный тип поля: "+typeString);
                    }
                    // The whole object, including its "type" key, is read again as the chosen
                    // concrete class.
                    return context.deserialize(json, actualType);
                }
            };
        }
        return FIELD_TYPEADAPTER;
    }
    
    /**
     * Адаптер для десериализации типа, унаследованного от TransportMessage.
     */
    public static JsonDeserializer<TransportMessage> createTransportMessageAdapter() {
        if ( TRANSPORTMESSAGE_TYPEADAPTER == null ) {
            TRANSPORTMESSAGE_TYPEADAPTER = new JsonDeserializer<TransportMessage>() {
                @Override
                public TransportMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // Same lookup as for fields: "START_SESSION_REQUEST" selects
                    // StartSessionRequest, and an unknown or lowercase name fails in valueOf with
                    // IllegalArgumentException.
                    TransportMessageType type = TransportMessageType.valueOf(((JsonObject) json).get("type").getAsString());

                    final Type actualType;
                    switch (type) {
                        case NEXT_SCREEN_REQUEST:
                            actualType = (Type) GetNextScreenRequest.class;
                            break;
                        case PREV_SCREEN_REQUEST:
                            actualType = (Type) GetPrevScreenRequest.class;
                            break;
                        case SCREEN_RESPONSE:
                            actualType = (Type) GetScreenResponse.class;
                            break;
                        case FINISH_SESSION_REQUEST:
                            actualType = (Type) FinishSessionRequest.class;
                            break;
                        case FINISH_SESSION_RESPONSE:
                            actualType = (Type) FinishSessionResponse.class;
                            break;
                        case START_SESSION_REQUEST:
                            actualType = (Type) StartSessionRequest.class;
                            break;
                        case START_SESSION_RESPONSE:
                            actualType = (Type) StartSessionResponse.class;
                            break;
                        // Every one of the seven TransportMessageType constants has a case, so
                        // this is reached only if a new constant is added without a matching case.
                        default:
                            throw new JsonParseException("Не задан тип поля.");
                    }

                    // Only TransportMessage itself has this adapter, so the chosen subclass is
                    // read with Gson's default handling and does not come back here.
                    return context.deserialize(json, actualType);
                }
            };
        }
        return TRANSPORTMESSAGE_TYPEADAPTER;
    }
}
