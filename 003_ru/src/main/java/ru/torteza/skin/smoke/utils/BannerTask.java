/*
 * Holds everything BannerScheduler needs to call BannerPlacer.showBanner again for a panel: the
 * panel, service, place, size and redirect listener, plus the id of the banner currently shown.
 */
package ru.torteza.skin.smoke.utils;

import java.awt.Dimension;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.content.BannerRedirectListener;
import ru.torteza.reference.service.Service;

public final class BannerTask {

	/**
	 * Wall-clock milliseconds when the banner was put up, taken from System.currentTimeMillis in
	 * BannerPlacer.
	 */
	private long startTime;
	/**
	 * How long the banner stays, in milliseconds; the task is due once now minus startTime exceeds
	 * it.
	 */
	private long showTime;

	private Service service;
	private String place;
	private Dimension size;

	private ImagePanel panel;

	private BannerRedirectListener listener;
	/**
	 * The scheduler records a show event for this id after the re-display, not for the id of the
	 * banner that replaces it.
	 */
	private int bannerId;


	public BannerTask(long startTime,
										long showTime, ImagePanel panel,
										Service service,
										String place,
										Dimension size,
										BannerRedirectListener listener,
										int bannerId) {
		this.startTime = startTime;
		this.showTime = showTime;
		this.panel = panel;
		this.service = service;
		this.place = place;
		this.size = size;
		this.listener = listener;
		this.bannerId = bannerId;
	}



	public final long getStartTime() {
		return startTime;
	}

	public final long getShowTime() {
		return showTime;
	}

	public final ImagePanel getPanel() {
		return panel;
	}

	public final Service getService() {
		return service;
	}

	private void setService(Service service) {
		this.service = service;
	}

	public final String getPlace() {
		return place;
	}

	public final Dimension getSize() {
		return size;
	}

	private void setSize(Dimension size) {
		this.size = size;
	}

	public final BannerRedirectListener getListener() {
		return listener;
	}

	private void setListener(BannerRedirectListener listener) {
		this.listener = listener;
	}

	public final int getBannerId() {
		return bannerId;
	}

	@Override
	public final String toString() {
		return "BannerManagerTask{" +
			 "startTime=" + startTime +
			 ", showTime=" + showTime +
			 ", targetPanel =" + panel +
			 ", service=" + service +
			 ", place=" + place +
			 ", size = " + size +
			 ", listener=" + listener +
			 ", bannerId=" + bannerId +
			 '}';
	}
}
