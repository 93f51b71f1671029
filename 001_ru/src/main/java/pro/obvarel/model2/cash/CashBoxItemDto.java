/*
 * Holds the banknotes or coins one device accepted, as a map from denomination to piece count, and
 * derives per-currency figures from it. getCurrencies() lists the distinct currency codes present.
 * getTotal() and getCount() filter the same map by one such code to give a money amount or a piece
 * count. The map is kept by reference, not copied.
 */
package pro.obvarel.model2.cash;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

import ru.ralriro.currency.Denomination;
import ru.ralriro.currency.Sum;
import ru.ralriro.model.hardware.BoxId;

@Schema(description = "Массив принятых купюр/монет одним устройством")
@Keep
public class CashBoxItemDto {
	@Schema( description = "Описание устройства", requiredMode = Schema.RequiredMode.REQUIRED )
	@SerializedName( value = "box" )
	private final BoxId box;

	@Schema( description = "Покупюрный набор, купюры - количество", requiredMode = Schema.RequiredMode.REQUIRED )
	@SerializedName( value = "cashCount" )
	private final Map<Denomination, Integer> cashCount;

	public CashBoxItemDto( BoxId box, Map<Denomination, Integer> cashCount ) {
		Preconditions.checkNotNull( box, "box" );
		Preconditions.checkNotNull( cashCount, "cashCount" );
		this.box = box;
		this.cashCount = cashCount;
	}

	@Schema(hidden = true)
	public synchronized Integer[] getCurrencies() {
		// The TreeSet drops duplicate codes and sorts them in ascending order, so two
		// denominations of one currency give a single entry.
		SortedSet<Integer> set = new TreeSet<>();
		// The constructor refuses a null map, so this guard matters only for instances created
		// without it.
		if( cashCount == null ) return new Integer[0];
		for( Denomination denomination : cashCount.keySet() ) set.add( denomination.getNominal().getCurrencyCode() );
		return set.toArray( new Integer[0] );
	}

	@Schema(hidden = true)
	public synchronized Sum getTotal( int currencyCode ) {
		// A null map yields a zero Sum labelled RUB, whatever currencyCode was asked for.
		if( cashCount == null ) return new Sum( 0L, "RUB" );
		// The first matching entry seeds the result with nominal times count, and later matches
		// are added to it. For example, 3 notes of one nominal and 2 of another give 3·n1 + 2·n2.
		// If no denomination matches currencyCode, null is returned.
		Sum result = null;
		for( Map.Entry<Denomination, Integer> entry : cashCount.entrySet() )
			if( currencyCode == entry.getKey().getNominal().getCurrencyCode() )
				result = result == null
					? entry.getKey().getNominal().mul( entry.getValue() )
					: result.add( entry.getKey().getNominal().mul( entry.getValue() ) );
		return result;
	}

	@Schema(hidden = true)
	public int getCount( int currencyCode ) {
		if( cashCount == null ) return 0;
		// This counts pieces, not value: the same 3 and 2 notes give 5, and an unmatched currency
		// gives 0. Unlike the two methods above, this one is not synchronized.
		int result = 0;
		for( Map.Entry<Denomination, Integer> entry : cashCount.entrySet() )
			if( currencyCode == entry.getKey().getNominal().getCurrencyCode() )
				result += entry.getValue();
		return result;
	}

	public BoxId getBox() {
		return box;
	}

	public Map<Denomination, Integer> getCashCount() {
		return cashCount;
	}

//==== to string =======================================================================================================
	@Override
	public String toString() {
		return "CashBoxItemDto(box=" + this.getBox() + ", cashCount=" + this.getCashCount() + ")";
	}
}
