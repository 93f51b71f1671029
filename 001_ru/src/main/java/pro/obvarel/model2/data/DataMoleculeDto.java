/*
 * Holds a list of key-value atoms and finds them by key.
 */
package pro.obvarel.model2.data;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Набор данных (элементы-атомы)")
@Keep
public class DataMoleculeDto {
	@Schema( description = "Элементы" )
	@SerializedName( value = "atoms" )
	private final List<DataAtomDto> atoms;

	public DataMoleculeDto( List<DataAtomDto> atoms ) {
		this.atoms = atoms;
	}

	public List<DataAtomDto> getAtoms() {
		return atoms;
	}

	/**
	 * @return the first atom with the key, or null
	 */
	public DataAtomDto getAtom( String key ) {
		// Scans in list order and returns the first match, so later atoms with a repeated key are
		// never found. The key must not be null, because equals is called on it.
		if( atoms == null ) return null;
		for( DataAtomDto atom : atoms ) if( key.equals( atom.getKey() ) ) return atom;
		return null;
	}

	public boolean hasNonBlankAtom( String key ) {
		DataAtomDto atom = getAtom( key );
		// A missing atom, a null value and a value like "  " all give false.
		return atom != null && atom.getValue() != null && !atom.getValue().isBlank();
	}

	@Override
	public String toString() {
		return "DataMoleculeDto(atoms=" + atoms + ")";
	}
}
