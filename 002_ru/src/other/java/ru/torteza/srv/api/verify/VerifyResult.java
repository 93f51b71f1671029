/*
 * Carries the answer of a payment check: a result type, an optional purchase sum and title, rows
 * of data items, an optional table of alternatives and display hints, all bound to short XML
 * element names. Every constructor chains into the five-argument one, which refuses a null result
 * type. The table is set only through setDataTable. The editable-sum, sum-without-commission and
 * redirect fields have no setter here, so they get values only when JAXB fills the fields from
 * XML.
 */
package ru.torteza.srv.api.verify;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Результат вызова проверки возможности платежа
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "verifyResult" )
public class VerifyResult {

    /**
     * Статус проверки платежа
     */
    @XmlElement( name = "rt" )
  private VerifyResultType resultType;

    /**
     * Сумма покупки
     */
    @XmlElement( name = "sum" )
  private Sum sumPurchase;

	@XmlElement( name = "title" )
	private String title;

    @XmlElement( name = "table" )
	private VerifyTableItem[] dataTable;

    @XmlElement( name = "di" )
	private VerifyDataItem[] dataItems;

    @XmlElement( name = "screen" )
	private VerifyScreenType screenType;
	
	/**
	 * Primitive, so it reads false when the XML element is absent.
	 */
	@XmlElement( name = "es" )
	private boolean editableSum;
	
	@XmlElement( name = "sswc" )
	private boolean showSumWithoutComm;

	/**
	 * Integer rather than int, so an absent service stays null instead of 0.
	 */
	@XmlElement( name = "redirectService" )
	private Integer redirectService;
	
    /**
     * Конструктор для внутренней сериализации
     */
	public VerifyResult() {
		// Defaults to an Ok result with every other field null, so an object that JAXB creates
		// before reading XML already has a status.
		this( VerifyResultType.Ok, null, null, null, null );
	}

    /**
     * Конструктор. Финальные параметры
     *
     * @param vrt Статус проверки
     */
	public VerifyResult( VerifyResultType vrt ) {
		this( vrt, null, null, null, null );
	}

    /**
     * Конструктор. Финальные параметры
     *
     * @param vrt Статус проверки
     * @param sp Сумма счета
     */
	public VerifyResult( VerifyResultType vrt, Sum sp ) {
		this( vrt, sp, null, null, null );
	}

    /**
     * Конструктор. Финальные параметры
     * 
     * @param vrt Статус проверки
     * @param sp Сумма счета
     * @param title Заголовок таблицы
     * @param di Таблица счета
     * @param screenType Тип вывода таблицы
     */
  public VerifyResult( final VerifyResultType vrt, final Sum sp, String title,
		VerifyDataItem[] di, VerifyScreenType screenType ) {
    // Checking here covers all constructors, since each of them delegates to this one.
    if( vrt == null )
      throw new IllegalArgumentException( "Нуждаюсь в VerifyResultType" );

    this.resultType = vrt;
    this.sumPurchase = sp;
    this.title = title;
    this.dataItems = di;
    this.screenType = screenType;
  }

  /**
   * Returns the internal array itself, so changes by the caller alter this result.
   */
  public VerifyDataItem[] getDataItems() 
  {
    return this.dataItems;
  }

  public VerifyResultType getResultType() {
    return this.resultType;
  }

  public Sum getSumPurchase() {
    return this.sumPurchase;
  }

  public VerifyScreenType getScreenType() {
    return this.screenType;
  }

  public String getTitle() {
    return this.title;
  }

	/**
	 * Табличные данные для множественного выбора
	 * @return 
	 */
  public VerifyTableItem[] getDataTable() {
    return dataTable;
  }

	public void setDataTable( VerifyTableItem[] dataTable ) {
		this.dataTable = dataTable;
	}

  public boolean isEditableSum() {
    return editableSum;
  }

  public boolean isShowSumWithoutComm() {
    return showSumWithoutComm;
  }

  public Integer getRedirectService() {
    return redirectService;
  }

  @Override
  public String toString() {
    return "[result=" + resultType + ", sumPurchase=" + sumPurchase
            + ",title=" + title
            + ",data=" + Arrays.toString( dataItems )
            + ",screen=" + screenType
            + ",table=" + Arrays.toString( dataTable )
						+ ",redirect=" + redirectService
            + "]";
  }
}
