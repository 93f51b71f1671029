/*
 * Turns an Intel HEX firmware file into FirmwareBlock chunks. readAddressBlocks first groups the
 * 16-byte data records by the upper 16 address bits that extended linear address records set, and
 * it requires an end-of-file record. parse then cuts each group into blocks of blockSize bytes,
 * each addressed by the upper bits plus the load offset of the block's first record. Records of
 * other types are ignored.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hdw.UpdateFailureException;

/**
 * 
 * Разбор hex-файла ройма на блоки
 * 
 *
 */
final class HexFileParser implements RomParser {

	private final Logger logger;

	HexFileParser(Logger log) {
		this.logger = log;
	}

	@Override
	public final List<FirmwareBlock> parse(File inputFile, int blockSize) throws UpdateFailureException {
		LinkedList<FirmwareBlock> blockList = new LinkedList<>();
		logger.debug("-----------Start parsing file");
		try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
			LinkedHashMap<Integer, List<String>> adressBlocks = readAddressBlocks(reader);

			for (Map.Entry<Integer, List<String>> adressBlock : adressBlocks.entrySet()) {
				// blockSize is expected to be a multiple of 16, since every data line holds 16
				// bytes. Lines after the last full block make a last, shorter block.
				int sizeInBlocks = (16 * adressBlock.getValue().size() + blockSize - 1) / blockSize;

				// For example, 10 data lines with blockSize 64 make 160 bytes, so (160 + 63) / 64
				// = 3 blocks of 64, 64 and 32 bytes, each starting at line i * 4.
				for (int i = 0; i < sizeInBlocks; i++) {
					byte[] buffer = new byte[Math.min(blockSize, 16 * adressBlock.getValue().size() - i * blockSize)];
					int linesInBuffer = blockSize / 16;
					// The address is the group's upper bits shifted left by 16 plus the 4-digit
					// offset of the chunk's first line. For example, upper bits 0x0001 and offset
					// 0x2000 give 0x12000. The offsets of the other lines in the chunk are not
					// read.
					int offset = (adressBlock.getKey() << 16)
							+ Integer.parseInt(adressBlock.getValue().get(i * linesInBuffer).substring(3, 7), 16);
					for (int k = 0; k < buffer.length / 16; k++) {
						// Characters 9 to 40 are the 32 hex digits of the record's 16 data bytes,
						// which come after the colon, count, offset and type fields. Line k fills
						// buffer bytes k*16 onward.
						String line = adressBlock.getValue().get(i * linesInBuffer + k).substring(9, 41);
						copyHexData(line, buffer, k << 4);
					}
					blockList.add(new FirmwareBlock(offset, buffer));
				}
			}
			logger.debug("-----------Parsed blocks: " + blockList.size());
		} catch (FileNotFoundException e) {
			throw new UpdateFailureException("Can't open rom file", e);
		} catch (IOException e) {
			throw new UpdateFailureException(e);
		}
		return blockList;
	}

	private LinkedHashMap<Integer, List<String>> readAddressBlocks(BufferedReader reader)
			throws IOException, UpdateFailureException {
		LinkedHashMap<Integer, List<String>> adressBlocks = new LinkedHashMap<>();
		boolean endFlag = false;
		int currenthAdr = 0;
		LinkedList<String> strings = new LinkedList<>();
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			// Spaces are removed so that records written with spaces still match the patterns
			// below.
			String current = line.replace(" ", "");
			logger.debug("current line: " + current);
			// An extended linear address record closes the current group. Lines gathered under an
			// upper address seen before are appended to that group, which keeps its first-seen
			// position in the LinkedHashMap.
			if (current.matches("^:02000004[0-9a-fA-F]{6}")) {
				if (!strings.isEmpty()) {
					if (adressBlocks.containsKey(currenthAdr)) {
						logger.debug("  adding to existing key");
						adressBlocks.get(currenthAdr).addAll(strings);
					} else {
						logger.debug("  creating new address key");
						adressBlocks.put(currenthAdr, strings);
					}
					strings = new LinkedList<>();
				}
				// Digits 9 to 12 hold the new upper 16 address bits.
				currenthAdr = Integer.parseInt(current.substring(9, 13), 16);
			} else if (current.matches("^:10.*")) {
				logger.debug(String.format("    put data into address key: 0x%04x", currenthAdr));
				strings.add(current);
			} else if (current.matches("^:00000001FF")) {
				// The end record flushes the last group and sets endFlag. Reading still continues
				// to the end of the reader.
				logger.debug(" parsing finished");
				endFlag = true;
				if (adressBlocks.containsKey(currenthAdr))
					adressBlocks.get(currenthAdr).addAll(strings);
				else
					adressBlocks.put(currenthAdr, strings);
			}
		}
		if (!endFlag)
			throw new UpdateFailureException("Ending of code not founded");
		return adressBlocks;
	}

	private static void copyHexData(String source, byte[] dest, int position) {
		for (int i = 0; i < source.length() / 2; i++) {
			// Each pair of hex digits becomes one byte, and values above 0x7F become negative byte
			// values through the cast.
			dest[position + i] = (byte) Integer.parseInt(source.substring(2 * i, 2 * (i + 1)), 16);
		}
	}
}
