/*
 * Splits a raw binary firmware image into FirmwareBlock chunks of at most blockSize bytes. Each
 * chunk's address is its byte offset in the file, counting from 0. A failed open or read becomes
 * an UpdateFailureException.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hdw.UpdateFailureException;

/**
 * 
 * Разбор бинарного файла ройма на блоки
 * 
 *
 */
final class BinaryRomParser implements RomParser {

	private final Logger logger;

	BinaryRomParser(Logger log) {
		this.logger = log;
	}

	@Override
	public final List<FirmwareBlock> parse(File inputFile, int blockSize) throws UpdateFailureException {
		ArrayList<FirmwareBlock> blockList = new ArrayList<>();
		int address = 0;
		try (InputStream fileInputStream = new FileInputStream(inputFile)) {
			logger.debug("-----------Start parsing file");
			int available;
			// The stream's available() count is taken as the bytes still left. For example, a
			// 1000-byte file with blockSize 256 yields blocks at 0, 256, 512 and 768, and the last
			// block holds 232 bytes.
			while ((available = fileInputStream.available()) > 0) {
				int actualBlockSize = available > blockSize ? blockSize : available;
				logger.debug("  actual block length");
				byte[] buffer = new byte[actualBlockSize];
				int readLength;
				// A single read must fill the whole buffer; otherwise parsing stops with an error
				// and no partial block is added.
				if ((readLength = fileInputStream.read(buffer)) < buffer.length)
					throw new UpdateFailureException("Read less bytes than available");

				blockList.add(new FirmwareBlock(address, buffer));
				address += actualBlockSize;
			}
			// At this point address equals the total number of bytes split into blocks.
			logger.debug("-----------Parsed blocks: " + address);
		} catch (FileNotFoundException fnf) {
			throw new UpdateFailureException("Can't open rom file", fnf);
		} catch (IOException e) {
			throw new UpdateFailureException(e);
		}
		return blockList;
	}
}
