/*
 * Produces 16-digit cheque numbers from four digits of point id, a two-digit year, a four-digit
 * hour count, a two-digit minute and four random digits. The random suffix is redrawn until it
 * differs from every number already issued under the same 12-character prefix.
 */
package ru.torteza.app.context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;

public class ChequeNumbers {

	private static volatile ChequeNumbers instance;

	private static List<String> recentCheques = new ArrayList<String>();
	private static final Random random = new Random();
	private final Logger logger = Logger.getLogger(ChequeNumbers.class);


	private ChequeNumbers() {
	}


	public final String nextChequeNumber() {

		Calendar now = Calendar.getInstance();

		// Day 10 at 15:xx gives 10*24+15=255, formatted "0255". The largest value, 366*24+23=8807,
		// still fits four digits, which FastDateFormat keeps as literals.
		int hours = now.get(Calendar.HOUR_OF_DAY) + (now.get(Calendar.DAY_OF_YEAR) * 24);

		FastDateFormat f = FastDateFormat.getInstance("yy" + String.format("%04d", hours) + "mm");

		String common = f.format(now);

		int id = 9999;
		try {

			Point p = ReferenceManager.getInstance().getPoint();

			id = p.getId() % 10000;

		}
		catch (Throwable t) {
			logger.error("Не могу получить PointId, устанавливаем префикс чека 9999", t);
		}

		String prefix = String.format("%04d", id) + common;

		// The list only holds numbers that share the current prefix, so it is emptied when the
		// minute, hour or point id changes.
		if (!recentCheques.isEmpty() &&
				!recentCheques.get(recentCheques.size() - 1).regionMatches(0, prefix, 0, 12)) {
			recentCheques.clear();
		}

		String cheque;
		do {
			cheque = prefix + String.format("%04d", random.nextInt(10000));
		}
		while (recentCheques.contains(cheque));

		recentCheques.add(cheque);

		return cheque;
	}


	public static ChequeNumbers getInstance() {
		if (instance == null) {
			instance = new ChequeNumbers();
		}
		return instance;
	}
}
