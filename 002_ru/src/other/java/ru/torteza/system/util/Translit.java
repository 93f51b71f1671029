/*
 * Transliterates Cyrillic text to Latin in three passes over the string. Hard and soft signs are
 * deleted first. Then each letter with a one-letter Latin counterpart is replaced through two
 * parallel strings. Finally, the remaining letters are looked up in two parallel arrays for
 * multi-letter spellings. Characters that match in no pass are copied unchanged.
 */
package ru.torteza.system.util;

import java.util.Arrays;

public class Translit {

	/**
	 * Parallel to lettersTo: the character at each index maps to the character at the same index
	 * there, so both strings must keep equal length and order.
	 */
	private static final String lettersFrom = "абвгдезиклмнопрстуфыэйхёАБВГДЕЗИКЛМНОПРСТУФЫЭЙХЁ";
	private static final String lettersTo   = "abvgdeziklmnoprstufyejxeABVGDEZIKLMNOPRSTUFYEJXE";
	private static final String[] biLetters = {"ж" ,"ц" ,"ч" ,"ш" ,"щ" ,"ю" ,"я"};
    private static final String[] biLettersTo = {"zh","ts","ch","sh","sch","ju","ja"};

	public static String translit(String source) {
		String dest = "";
        int index = 0;
        
        // Example: "объём" becomes "обём" here and "obem" after the next loop.
        source = source.replaceAll("(ь|Ь|ъ|Ъ)", "");//Убираем ненужные знаки
        //Меняем все одиночные русские буквы
        for(int i = 0; i < source.length(); i++){
            if((index = lettersFrom.indexOf(source.charAt(i))) > - 1)
                dest += lettersTo.charAt(index);
            else
                dest += source.charAt(i);
        }
        source = dest;
        dest = "";
        
        //Транслитерация биграфами
        for(int i = 0; i < source.length(); i++){
            if((index = Arrays.binarySearch(biLetters, source.substring(i, i + 1))) > -1){
                dest += biLettersTo[index];
            }
            else if((index = Arrays.binarySearch(biLetters, source.substring(i, i + 1).toLowerCase())) > -1){
            	dest += biLettersTo[index].toUpperCase();
            }
            else
            	dest += source.charAt(i);
        }        
        
        return dest;
	}
}
