/*
 * Reads settings rows from a UTF-8 CSV resource on the system class path into TableData objects;
 * an IOException is logged and gives null.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public final class TableLoader{

	public static List<TableData> loadRows(){
		final Logger log = Logger.getLogger("print");
		log.info("Читаю файл настроек");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("ru/torteza/hardware/device/print/kkm/yarus/yarus_01k.csv"), "utf8"));
			String line;
			List<TableData> tables = new LinkedList<TableData>();
			while((line = br.readLine()) != null){
				// Lines are trimmed first, so indented // comment lines are skipped too.
				line = line.trim();
				if(line.startsWith("//")){
					continue;
				}
				// Only nine-field lines count: fields 0-2 are ids, 7 the name, 8 the value with
				// quotes stripped, so 1,2,3,a,b,c,d,Tax,"5" gives ids 1/2/3, name Tax, value 5. A
				// non-numeric id or value escapes as NumberFormatException.
				String[] spl = line.split(",");
				if(spl == null || spl.length != 9){
					continue;
				}else{                                                                          
					TableData td = new TableData(Integer.parseInt(spl[0]), Integer.parseInt(spl[1]), Integer.parseInt(spl[2]), spl[7], Integer.parseInt(spl[8].replace("\"", "")));
					log.info("Добавлена строка: " + td);
					tables.add(td);
				}
			}
			return tables;
		} catch (IOException ex) {
			log.info("Сбой при чтении настроек", ex);
			return null;
		} finally{
			if(br != null){
				try{
					br.close();
				}catch(IOException ex){
				}
			}
		}
	}
}
