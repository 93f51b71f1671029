/*
 * Header-only command 0x00/0x01 with no dh2 and no data.
 */
package ru.torteza.hardware.device.cdm.f56.request.command;

public class StatusRequest extends NoDataRequest {

    public StatusRequest(){
        super(0x00,0x01);
    }

}
