package ru.torteza.hdw.dev.printer.pos;

import java.io.File;
import java.io.IOException;

public interface ImageApi {


	/**
	 * Mode values for loadImageWithMode; ImagePrinting.printBitmap sends its mode as the single
	 * byte after 1D 76 30.
	 */
	@SuppressWarnings("UnusedDeclaration")
	static final int MODE_DEFAULT = 0;
	
	static final int MODE_DOUBLE = 1;

	@SuppressWarnings("UnusedDeclaration")
	static final int MODE_WIDE = 2;

	@SuppressWarnings("UnusedDeclaration")
	static final int MODE_TALL = 3;

	/**
	 * load image by printer api
	 * @param image File
	 * @throws java.io.IOException With io error
	 * @throws ru.torteza.hdw.dev.printer.pos.WrongImageException With wrong image
	 * @throws InterruptedException When interrupted
	 */
	void loadImage(File image) throws IOException, WrongImageException, InterruptedException;

	void loadImageWithMode(File image, int mode) throws IOException, WrongImageException, InterruptedException;
}
