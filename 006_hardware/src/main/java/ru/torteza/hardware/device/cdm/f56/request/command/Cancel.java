/*
 * Header-only command 0x00/0x10; bit 6 is clear, so no dh2 byte.
 */
package ru.torteza.hardware.device.cdm.f56.request.command;

public class Cancel extends NoDataRequest {

    public Cancel(){
        super(0,0x10);
    }

}
