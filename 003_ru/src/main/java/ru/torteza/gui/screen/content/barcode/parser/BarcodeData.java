package ru.torteza.gui.screen.content.barcode.parser;

import java.util.Map;

import ru.torteza.cash.Sum;

/**
 * Разобранный штрих-код: сумма к оплате и поля для показа (в порядке разбора).
 */
public class BarcodeData {

	private Sum sumTrade;
	private Map<String, String> data;

	public Sum getSumTrade() {
		return sumTrade;
	}

	public void setSumTrade(Sum sumTrade) {
		this.sumTrade = sumTrade;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "BarcodeData{sum=" + sumTrade + ", data=" + data + "}";
	}
}
