/*
 * Turns an int dialog code into the buttons a popup shows. cases switches on the code and builds a
 * new array of one or two DisplayedUserCase objects. Each one pairs the UserCase it reports (Ok or
 * Cancel) with a label fetched from LocalizedMessages by message key for a locale, plus an image
 * file name for the pay-out choices. The one-argument cases reads the shared locale field written
 * by setLocale, so setLocale must run first for it to apply; the three-argument form takes the
 * locale and any MessageFormat arguments directly. Each code from 1 to 41 has its own case, and
 * any other code yields null.
 */
package ru.torteza.gui.screen.popup.dialog;

import static ru.torteza.gui.screen.popup.dialog.UserCase.Cancel;
import static ru.torteza.gui.screen.popup.dialog.UserCase.Ok;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * The int constants below serve as case labels in cases(int, Locale, Object...), so each must stay
 * a distinct compile-time constant. Adding a code means adding both a constant and a matching
 * case, since an unmatched code falls to the default and returns null.
 */
public class DC {
/** 
 * only 'close'button
 */

public static final int CLOSE = 1;

/** 
 * 'ok' -> 'ok'
 * 'cancel' -> 'cancel' 
 */

public static final int OK_CANCEL = 2;

/** 
 * 'ok' -> 'ok'
 * 'cancel' -> 'exit' 
 */

public static final int OK_EXIT = 3;

/** 
 * 'ok' -> 'make payment' 
 * 'cancel'-> 'cancel' 
 */

public static final int PAY_OK_CANCEL = 4;

/**
 * 'ok' -> 'proceed with payment'
 * 'cancel' -> 'cancel payment'
 */

public static final int PAY_PROCEED_CANCEL = 5;


/** 
 * 'ok' -> 'continue' 
 * 'cancel'-> 'cancel' 
 */

public static final int CONTINUE_CANCEL = 6;

/** 
 * 'ok' -> 'service' 
 * 'cancel'-> 'payment' 
 */

public static final int SERVICE_PAYMENT = 7;

/** 
 * 'ok' -> 'ok' 
 */

public static final int OK = 8;

/** 
 * 'ok' -> 'exit' 
 * 'cancel'-> 'cancel' 
 */

public static final int EXIT_CANCEL = 9;


/** 
 * 'ok' -> 'delete' 
 * 'cancel'-> 'cancel' 
 */

public static final int DELETE_CANCEL = 10;

/** 
 * 'ok' -> 'try' 
 * 'cancel'-> 'continue' 
 */

public static final int TRY_CONTINUE = 11;

/** 
 * 'ok' -> 'agree' 
 * 'cancel'-> 'not agree' 
 */

public static final int AGREE_NOT_AGREE = 12;

/** 
 * 'ok' -> 'print' 
 * 'cancel'-> 'not print' 
 */

public static final int PRINT_NOT_PRINT = 13;


/** 
 * 'ok' -> 'change' 
 * 'cancel'-> 'not change' 
 */

public static final int CHANGE_NOT_CHANGE = 14;


/** 
 * 'ok' -> 'payment' 
 * 'cancel'-> 'cbc' 
 */

public static final int PAYOUT_CBC_SERVICE = 15;

/** 
 * 'ok' -> 'top' 
 * 'cancel'-> 'bottom' 
 */

public static final int TOP_BOTTOM = 16;


/** 
 * 'ok' -> 'change' 
 * 'cancel'-> 'cancel' 
 */

public static final int CHANGE_CANCEL = 17;


/** 
 * 'ok' -> 'cash' 
 * 'cancel'-> 'cbc' 
 */

public static final int PAYOUT_CBC_CASH = 18;

/** 
 * 'ok' -> 'cash' 
 * 'cancel'-> 'payment' 
 */

public static final int PAYOUT_CASH_SERVICE = 19;

/** 
 * 'ok' -> 'redirect' 
 * 'cancel'-> 'not redirect' 
 */

public static final int REDIRECT_NOT_REDIRECT = 20;

/**
 * 'ok' -> 'add_more'
 * 'cancel' -> 'annul'
 */

public static final int MORE_ANNUL = 21;

/**
 * 'ok' -> 'redirect_ok'
 * 'cancel' -> 'add_more'
 */

public static final int REDIRECT_MORE = 22;

/**
 * 'cancel' -> 'cancel'
 */

public static final int CANCEL = 23;

/**
 * 'ok' -> 'yes'
 * 'cancel' -> 'no'
 */

public static final int YES_NO = 24;

/**
 * 'ok' -> 'Payout-to-Save'
 * 'cancel' -> 'CBC'
 */
public static final int PAYOUT_CBC_TOSAVE = 25;

/**
 * 'ok' -> 'Payout-to-Save'
 * 'cancel' -> 'Payment'
 */

public static final int PAYOUT_TOSAVE_SERVICE = 26;


/**
 * 'ok' -> 'Payout-to-Save'
 * 'cancel' -> 'Cash'
 */

public static final int PAYOUT_TOSAVE_CASH = 27;


/**
 * 'ok' -> 'Add'
 * 'cancel' -> 'Overwrite'
 */

public static final int ADD_OVERWRITE = 28;

/**
 * 'ok' -> 'Menu'
 */

public static final int MAIN_MENU = 29;

/**
 * 'ok' -> 'Payout-to-Mobile'
 * 'cancel' -> 'CBC'
 */
public static final int PAYOUT_MOBILE_CBC = 30;

/**
 * 'ok' -> 'Payout-to-Mobile'
 * 'cancel' -> 'Cash'
 */

public static final int PAYOUT_MOBILE_CASH = 31;


/**
 * 'ok' -> 'Payout-to-Mobile'
 * 'cancel' -> 'Payment'
 */

public static final int PAYOUT_MOBILE_SERVICE = 32;


/**
 * 'ok' -> 'Payout-to-Mobile'
 * 'cancel' -> 'Payout-to-Save'
 */

public static final int PAYOUT_MOBILE_TOSAVE = 33;

/**
 * 'cancel' -> 'ContactMe'
 * 'ok' -> 'Close'
 */

public static final int CONTACTME_CLOSE = 34;

/**
 * 'ok' -> 'Sms'
 * 'cancel' -> 'Mail'
 */

public static final int SMS_MAIL = 35;

/**
 * 'ok' -> 'NewPayment'
 * 'cancel' -> 'Exit'
 */

public static final int NEWPAYMENT_EXIT = 36;

/**
 * 'ok' -< 'Payout-to-Keeper'
 * 'cancel' -< 'CBC'
 */

public static final int PAYOUT_TOCBC_KEEPER = 37;


/**
 * 'ok' -< 'Payout-to-Keeper'
 * 'cancel' -< 'CASH'
 */

public static final int PAYOUT_TOCASH_KEEPER = 38;


/**
 * 'ok' -< 'Payout-to-Keeper'
 * 'cancel' -< 'Payout-to-mobile'
 */

public static final int PAYOUT_TOMOBILE_KEEPER = 39;


/**
 * 'ok' -< 'Payout-to-Keeper'
 * 'cancel' -< 'PAYMENT'
 */

public static final int PAYOUT_TOSERVICE_KEEPER = 40;

/**
 * 'ok' -< 'Payout-to-Keeper'
 * 'cancel' -< 'Payout-to-Save'
 */

public static final int PAYOUT_TOSAVE_KEEPER = 41;
	

/**
 * Locale used by cases(int). It is null until setLocale is called and is passed to LocalizedMessages.get
 * unchanged. All callers in the process share it.
 */
public static Locale locale=null;


/**
 * @param dc - код для двух кнопок {@link DC}
 * @return массив двух обекктов DisplayedUserCase 
 * в соответствии с {@link #setLocale(Locale)}
 */

public static DisplayedUserCase[] cases(int dc){
	// Delegates with the shared locale and an empty argument array, so the formatted cases
	// (REDIRECT_NOT_REDIRECT, MORE_ANNUL, REDIRECT_MORE, YES_NO) get no values and MessageFormat
	// leaves a placeholder such as {0} in the label as literal text.
	return cases(dc,locale);
}

/**
 * Replaces the locale for later cases(int) calls only; arrays already built keep the labels they
 * were given.
 */
public static void setLocale(Locale locale) {
	DC.locale = locale;
}

/** 
 * @param dc - код для двух кнопок {@link DC}
 * @param lc- используемая локаль 
 * @return массив двух обекктов DisplayedUserCase 
 */

public static DisplayedUserCase[] cases(int dc, Locale lc, Object... objects){
	// Each call builds a fresh array and fresh entries, so a caller may change an entry's url
	// through setUrl without touching other dialogs. Array order follows the order written below:
	// Ok comes first in most cases, but PRINT_NOT_PRINT and CONTACTME_CLOSE put Cancel first, so
	// callers must read getUserCase rather than rely on index.
	switch(dc){
	// The single-button cases CLOSE, OK and MAIN_MENU all report Ok and differ only in label, so a
	// listener given just the UserCase cannot tell them apart; CANCEL is the only single-button
	// case that reports Cancel.
	case CLOSE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.close",lc))
		};
	case OK_CANCEL:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.ok",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.cancel",lc))
		};		
	case OK_EXIT:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.ok",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.exit",lc))
		};		
	// PAY_OK_CANCEL and PAY_PROCEED_CANCEL share the Action.pay.cancel label and differ only in
	// the key used for Ok.
	case PAY_OK_CANCEL:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.pay.do",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.pay.cancel",lc))
		};		
	case PAY_PROCEED_CANCEL:
		return new DisplayedUserCase[]{
				new DisplayedUserCase(Ok, LocalizedMessages.get("Action.pay.proceed",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.pay.cancel",lc))
		};
	case CONTINUE_CANCEL:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.continue",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.cancel",lc))
		};		
	case SERVICE_PAYMENT:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.service",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payment",lc))
		};		
	case OK:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.ok",lc))
		};		
	case EXIT_CANCEL:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.exit",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.cancel",lc))
		};		
		case DELETE_CANCEL:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.delete",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.cancel",lc))
		};		
	// TRY_CONTINUE puts the Action.continue label on Cancel, while CONTINUE_CANCEL puts it on Ok,
	// so the same text reports different results depending on the code.
	case TRY_CONTINUE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.try",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.continue",lc))
		};		
	case AGREE_NOT_AGREE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.agree",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.notagree",lc))
		};		
	// Cancel is first here: index 0 is the not-print choice and index 1 reports Ok.
	case PRINT_NOT_PRINT:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.notprint",lc)),
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.print",lc))
		};		
	case CHANGE_NOT_CHANGE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.change",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.notchange",lc))
		};		
	// Pay-out cases pass a third argument that becomes the entry's url, and every case here pairs
	// each key with the same image, for example Action.payout.cbc with action_payout_cbc.png.
	// Entries built without it have a null url.
	case PAYOUT_CBC_SERVICE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.payment",lc),"action_payout_payment.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cbc",lc),"action_payout_cbc.png")
		};
	case TOP_BOTTOM:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.dispense.top",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.dispense.bottom",lc))
		};		
	case CHANGE_CANCEL:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.change",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.cancel",lc))
		};		
		
	case PAYOUT_CBC_CASH:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.cash",lc),"action_payout_cash.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cbc",lc),"action_payout_cbc.png")
		};		
	case PAYOUT_CASH_SERVICE:
		return new DisplayedUserCase[]{
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.cash", lc),"action_payout_cash.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.payment",lc),"action_payout_payment.png")
		};
	// In this case and in MORE_ANNUL, REDIRECT_MORE and YES_NO, the label passes through
	// MessageFormat.format with the caller's objects. For example, a pattern like Go to {0} with
	// objects holding Desk gives Go to Desk. MessageFormat also treats a single quote as a quoting
	// character, so a literal apostrophe in these strings must be doubled, which the plain lookups
	// do not require.
	case REDIRECT_NOT_REDIRECT:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,MessageFormat.format(LocalizedMessages.get("Action.redirect",lc),objects)),
				new DisplayedUserCase(Cancel,MessageFormat.format(LocalizedMessages.get("Action.notredirect",lc),objects))
		};		
	case MORE_ANNUL:
		return new DisplayedUserCase[]{
				new DisplayedUserCase(Ok,MessageFormat.format(LocalizedMessages.get("Action.addmore",lc),objects)),
				new DisplayedUserCase(Cancel,MessageFormat.format(LocalizedMessages.get("Action.annul",lc),objects))
		};
	// Action.addmore sits on Ok in MORE_ANNUL but on Cancel here, so the same label reports a
	// different UserCase depending on the code.
	case REDIRECT_MORE:
		return new DisplayedUserCase[]{
				new DisplayedUserCase(Ok,MessageFormat.format(LocalizedMessages.get("Action.redirect2",lc),objects)),
				new DisplayedUserCase(Cancel,MessageFormat.format(LocalizedMessages.get("Action.addmore",lc),objects))
		};
	case CANCEL:
        return new DisplayedUserCase[]{ new DisplayedUserCase(Cancel, LocalizedMessages.get("Action.cancel",lc)) };
    // Even these plain yes/no texts go through MessageFormat; with no objects the text comes out
    // unchanged unless it contains braces or single quotes.
    case YES_NO:
    	return new DisplayedUserCase[]{ 
    		new DisplayedUserCase(Ok,MessageFormat.format(LocalizedMessages.get("Action.yes",lc),objects)),
    		new DisplayedUserCase(Cancel,MessageFormat.format(LocalizedMessages.get("Action.no",lc),objects))
    	};
	case PAYOUT_CBC_TOSAVE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-save",lc),"action_payout_tosave.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cbc",lc),"action_payout_cbc.png")
		};
		
	case PAYOUT_TOSAVE_SERVICE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-save",lc),"action_payout_tosave.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.payment",lc),"action_payout_payment.png")
		};

	case PAYOUT_TOSAVE_CASH:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-save",lc),"action_payout_tosave.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cash",lc),"action_payout_cash.png")
		};		
	case ADD_OVERWRITE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.add",lc)),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.overwrite",lc))
		};		
	case MAIN_MENU:
		return new DisplayedUserCase[]{
				new DisplayedUserCase(Ok, LocalizedMessages.get("Action.menu",lc))
		};
	case PAYOUT_MOBILE_CBC:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-mobile",lc),"action_payout_tomobile.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cbc",lc),"action_payout_cbc.png")
		};

	case PAYOUT_MOBILE_CASH:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-mobile",lc),"action_payout_tomobile.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cash",lc),"action_payout_cash.png")
		};

	case PAYOUT_MOBILE_SERVICE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-mobile",lc),"action_payout_tomobile.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.payment",lc),"action_payout_payment.png")
		};
	case PAYOUT_MOBILE_TOSAVE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-mobile",lc),"action_payout_tomobile.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.to-save",lc),"action_payout_tosave.png")
		};		
	// Like PRINT_NOT_PRINT, this lists Cancel first: the contact-me choice reports Cancel and
	// Close reports Ok.
	case CONTACTME_CLOSE:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Cancel, LocalizedMessages.get("Action.contactme", lc)),
				new DisplayedUserCase(Ok, LocalizedMessages.get("Action.close", lc))
		};		
	case SMS_MAIL: 
		return new DisplayedUserCase[] {
			new DisplayedUserCase(Ok, LocalizedMessages.get("Action.sms", lc)),
			new DisplayedUserCase(Cancel, LocalizedMessages.get("Action.mail", lc))
		};		
	case NEWPAYMENT_EXIT:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok, LocalizedMessages.get("Action.pay.new", lc)),
				new DisplayedUserCase(Cancel, LocalizedMessages.get("Action.exit", lc))			
		};
	// The keeper cases all put Action.payout.to-keeper on Ok and vary only the Cancel side.
	case PAYOUT_TOCBC_KEEPER:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-keeper",lc),"action_payout_tokeeper.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cbc",lc),"action_payout_cbc.png")
		};
	case PAYOUT_TOCASH_KEEPER:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-keeper",lc),"action_payout_tokeeper.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.cash",lc),"action_payout_cash.png")
		};	
	case PAYOUT_TOMOBILE_KEEPER:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-keeper",lc),"action_payout_tokeeper.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.to-mobile",lc),"action_payout_tomobile.png")
		};			
	case PAYOUT_TOSERVICE_KEEPER:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-keeper",lc),"action_payout_tokeeper.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.payment",lc),"action_payout_payment.png")
		};		
	case PAYOUT_TOSAVE_KEEPER:
		return new DisplayedUserCase[] {
				new DisplayedUserCase(Ok,LocalizedMessages.get("Action.payout.to-keeper",lc),"action_payout_tokeeper.png"),
				new DisplayedUserCase(Cancel,LocalizedMessages.get("Action.payout.to-save",lc),"action_payout_tosave.png")
		};				
		
	// Any code outside the listed ones, including 0 and negatives, returns null rather than an
	// empty array, so a caller passing an unchecked code must test for null before reading it.
	default:
		return null;
	}	
	}
}
