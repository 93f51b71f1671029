/*
 * Holds email authentication data, a user name and password plus an optional settings string,
 * mapped by JAXB field access: user and password become XML attributes and emailSettings a
 * settings child element.
 */
package ru.torteza.reference.email;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные email-аутентификации
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Auth")
public class Auth implements Serializable {

    static final long serialVersionUID = 1767138000861866214L;
    /**Имя пользователя*/
    @XmlAttribute(name = "user") 
    private String user;
    /**Пароль*/
    @XmlAttribute(name = "password") 
    private String password;
    /**
     * The only field with a setter; user and password come from the checking constructor or from
     * JAXB, which writes fields directly.
     */
    @XmlElement(name = "settings")
    private String emailSettings;

    /**
     * Конструктор для установки атрибутов
     */
    public Auth(String user, String password) {
        // Both checks throw IllegalArgumentException for null or empty values, so an Auth built
        // with this constructor carries both credentials, while emailSettings stays null until
        // setEmailSettings runs.
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в имени пользователя");
        }
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в пароле");
        }
        this.user = user;
        this.password = password;
    }

    /**
     * Конструктор
     */
    public Auth() {
    }

    /**
     * Получить пароль
     */
    public String getPassword() {
        return password;
    }

    /**
     * Получить имя пользователя
     */
    public String getUser() {
        return user;
    }

    public String getEmailSettings() {
        return emailSettings;
    }

    public void setEmailSettings(String emailSettings) {
        this.emailSettings = emailSettings;
    }
}
