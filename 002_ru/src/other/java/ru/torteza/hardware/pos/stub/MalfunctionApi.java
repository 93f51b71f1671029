/*
 * Emulates a faulty printer. It keeps NormalApi's no-op behaviour, but its status reports -7 and
 * it offers no info API.
 */
package ru.torteza.hardware.pos.stub;

import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;

class MalfunctionApi extends NormalApi {

    @Override
    public PosPrinterState getStatus() {
        return new PosPrinterState(-7, 0);
    }

    @Override
    public InfoApi getInfoApi() {
        return null;
    }

}
