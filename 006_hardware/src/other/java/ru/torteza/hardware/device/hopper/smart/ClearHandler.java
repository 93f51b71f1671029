/*
 * Handler that asks the SmartHopper API to empty everything and logs the integer result code after
 * passing it through m.get. An IOException from the call reaches the caller.
 */
package ru.torteza.hardware.device.hopper.smart;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.essp.SmartHopperApi;
import ru.torteza.hardware.proto.essp.m;

/**
 * Очистить монетоприемник
 */
public class ClearHandler implements Handler {
	private final SmartHopperApi api;
	private final Logger log;

	public ClearHandler(SmartHopperApi api, Logger log) {
		this.api = api;
		this.log = log;
	}
	@Override
	public void process() throws IOException {
		log.info("Clear hopper");
		int res = api.emptyAll();
		log.info(m.get(res));

	}
}
