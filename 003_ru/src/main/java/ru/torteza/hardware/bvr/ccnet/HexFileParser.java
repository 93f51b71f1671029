/*
 * Turns an Intel HEX firmware file into CcnetFrames for runUpdate. It reads lines with spaces
 * removed and keeps only extended address, 16-byte data and end records. It fails unless the end
 * record is present, then slices each address group into frames of up to blocksize bytes.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import ru.torteza.hdw.UpdateFailureException;

final class HexFileParser {

	private HexFileParser() {
	}

	/**
	 * Records are grouped by extended address. Each frame takes blocksize/16 consecutive records
	 * and uses the first record's offset. With blocksize 256, 40 records give 2 full frames and a
	 * third, 128 bytes long, of the last 8 records.
	 */
	public static List<CcnetFrame> parseHexFile(File source, int blocksize)
			throws UpdateFailureException {

		String alineS;
		boolean endFlag = false;
		int cAdrBytes = 0;
		LinkedHashMap<Integer, List<String>> adressBlocks = new LinkedHashMap<>();

		LinkedList<String> strings = new LinkedList<>();
		LinkedList<CcnetFrame> result = new LinkedList<>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(source));

			while ((alineS = br.readLine()) != null) {

				alineS = alineS.replace(" ", "");

				// An extended address record first flushes the pending data records to the
				// previous address. Its four hex digits after the record type then become the
				// address for the records that follow.
				if (alineS.matches("^:02000004[0-9a-fA-F]{6}")) {

					if (!strings.isEmpty()) {

						// An address seen again appends to its earlier group, so the groups keep
						// first-seen order.
						if (adressBlocks.containsKey(cAdrBytes)) adressBlocks
								.get(cAdrBytes).addAll(strings);
						else adressBlocks.put(cAdrBytes, strings);

						strings = new LinkedList<String>();
					}
					cAdrBytes = Integer.parseInt(alineS.substring(9, 13), 16);

				} else if (alineS.matches("^:10.*")) strings.add(alineS);
				else if (alineS.matches("^:00000001FF")) {
					endFlag = true;
					if (adressBlocks.containsKey(cAdrBytes)) adressBlocks
							.get(cAdrBytes).addAll(strings);
					else adressBlocks.put(cAdrBytes, strings);
				}

			}

			if (!endFlag) throw new UpdateFailureException("Ending of code not founded");

			for (Map.Entry<Integer, List<String>> entry : adressBlocks
					.entrySet()) {
				// Frames per group are the ceiling of 16 times the record count divided by
				// blocksize; for example, 17 records with 256 give (272+255)/256 = 2 frames, the
				// second 16 bytes long.
				for (int i = 0; i < (16 * entry.getValue().size()
						+ blocksize - 1) / blocksize; i++) {
					CcnetFrame frame = new CcnetFrame();
					int length = Math.min(blocksize, 16 * entry.getValue().size() - i * blocksize);
					frame.setLength(length);
					frame.setHighAddress(entry.getKey().intValue());
					// Characters 3 to 7 hold a record's 16-bit offset. Only the frame's first
					// record offset is read, so the following records are treated as contiguous.
					frame.setLowAddress(Integer.parseInt(
							entry.getValue().get(i * (blocksize / 16))
									.substring(3, 7), 16));
					// Characters 9 to 41 are the 32 hex digits of a record's 16 data bytes,
					// leaving out the checksum.
					for (int j = 0; j < length / 16; ++j) {
						frame.appendHex(entry.getValue()
								.get(i * (blocksize / 16) + j)
								.substring(9, 41));
					}
					result.add(frame);
				}
			}

			return result;

		} catch (IOException ex) {
			throw new UpdateFailureException(ex);
		} finally {
			// Closes the reader on every path, including the UpdateFailureException thrown for a
			// missing end record.
			IOUtils.closeQuietly(br);
		}
	}
}
