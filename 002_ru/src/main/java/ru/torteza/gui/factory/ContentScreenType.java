/*
 * Lists the kinds of content screen passed to createScreen. The trailing numbers are ordinals, so
 * inserting constants earlier shifts them.
 */
package ru.torteza.gui.factory;

/**
 * Типы экранов содержимого
 */
public enum ContentScreenType {
	Menu,// 0
	Offer, 
	Communal, // 2
	AddressSelector, 
	CustomSum, 
	BilektronEntryPoint, // 5
	BilektronSessions, 
	BilektronHall, 
	OperatorSelect, 
	SearchService, // 9
	
	BilektronConcertMain,
	BilektronConcertTickets,

	UkGiocServicesScreen,
	UkGiocCountersScreen,
	UkGiocConfirmScreen,
	
	UkGiocServicesEditScreen,
	UkGiocCountersEditScreen
}
