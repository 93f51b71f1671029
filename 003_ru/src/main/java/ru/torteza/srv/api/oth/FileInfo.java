package ru.torteza.srv.api.oth;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Mapped only through JAXB. Unlike the other message classes it does not implement Serializable.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileInfo")
public class FileInfo {

  /**
   * One-letter attribute names keep the XML compact. The receiving side reads these exact names,
   * so renaming them breaks the exchange.
   */
  @XmlAttribute(name = "n")
  private String name;
  @XmlAttribute(name = "s")
  private long size;
  /**
   * Modification time in milliseconds, per the getter contract.
   */
  @XmlAttribute(name = "m")
  private long modified;
  /**
   * A long holds an unsigned 32-bit checksum without it turning negative.
   */
  @XmlAttribute(name = "c")
  private long crc;

  /**
   * Конструктор по умолчанию, используется JAXB
   */
  public FileInfo() {
  }

  /**
   * Создает информацию о файле
   *
   * @param name     имя файла
   * @param size     размер файла
   * @param modified время последнего изменения файла
   * @param crc      контрольная сумма
   */
  public FileInfo(String name, long size, long modified, long crc) {
    // Values are stored unchecked. A null name makes JAXB leave out the "n" attribute.
    this.name = name;
    this.size = size;
    this.modified = modified;
    this.crc = crc;
  }

  /**
   * Название файла
   *
   * @return строку с названием файла
   */
  public String getName() {
    return name;
  }

  /**
   * Время последнего изменения файла в мс
   *
   * @return время последнего изменения файла
   */
  public long getModified() {
    return modified;
  }

  /**
   * Контрольная сумма файла
   *
   * @return целочисленная сумма файла
   */
  public long getCrc() {
    return crc;
  }

  /**
   * Размер файла
   *
   * @return размер файла
   */
  public long getSize() {
    return size;
  }

  /**
   * Устанавилвает имя файла
   *
   * @param name имя файла
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Устанавливает размер файла
   *
   * @param size размер файла
   */
  public void setSize(long size) {
    this.size = size;
  }

  /**
   * Устанавливает время последнего изменения файла в мс
   *
   * @param modified время последнего изменения файла
   */
  public void setModified(long modified) {
    this.modified = modified;
  }

  /**
   * Устанавливает контрольную сумму
   *
   * @param crc контрольная сумма файла
   */
  public void setCrc(long crc) {
    this.crc = crc;
  }


  @Override
  public String toString() {
    return "FileInfo{" + "name=" + name + ", size=" + size + ", modified=" + modified + ", crc=" + crc + '}';
  }
}
