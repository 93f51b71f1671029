/*
 * Bean for an extra keyboard button that names a file to display and a service id. It is built
 * either empty and filled through setters, or in one call with all three values.
 */
package ru.torteza.input.model.screen;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import ru.torteza.keeper.annotation.documentation.FieldDoc;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

/**
 * Кнопка для вызова окна с информацией
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@TypeDoc(value = "Дополнительная кнопка для клавиатуры")
public class ExtraButton implements Serializable {

    public static final long serialVersionUID = 0L;

    private String name;

    @FieldDoc(value = "Имя файла с доп. информацией для отображения")
    private String file;
    /**
     * Being a primitive, it is 0 when unset, and the class-level NON_NULL rule never drops it from
     * the JSON.
     */
    @FieldDoc(value = "Идентификатор сервиса")
    private int serviceId;

    /**
     * Leaves every field at its default: name and file null, serviceId 0; the setters fill them
     * afterwards.
     */
    public ExtraButton() {
    }

    public ExtraButton(String name, String file, int serviceId) {
        this.name = name;
        this.file = file;
        this.serviceId = serviceId;
    }

    public String getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "ExtraButton{" + "name=" + name + ", file=" + file + ", serviceId=" + serviceId + '}';
    }

}
