/*
 * Demo entry point that prints the known device descriptions, scans the serial ports, searches
 * them for those devices and prints what was found. It stops early when no serial port exists, and
 * shuts the searcher down after printing the result list and its timeout.
 */
package ru.torteza.hdw.app;

import java.util.Set;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hardware.search.ConnectedDevice;
import ru.torteza.hardware.search.DeviceSearcher;
import ru.torteza.hardware.search.SearchListener;
import ru.torteza.hardware.search.SearchResult;
import ru.torteza.hardware.search.UsbConnectedDevice;
import ru.torteza.hardware.search.VoidSearchFilter;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.PortScanner;
import ru.torteza.io.serial.SerialParams;

/**
 * This class demonstrate search devices logic.
 */
public class Search {
  public static void main(String[] args) throws CreatingException {
    Set<DeviceDescription> dds = HardwareLookup.lookup();
    for(DeviceDescription dd : dds) {
      System.out.println(dd);
    }

    String[] serials = PortScanner.scanSerial();
    if(serials.length == 0) {
      System.out.println("Serial ports is not found");
      return;
    }
    // The searcher is sized by the number of ports found.
    DeviceSearcher ms = new DeviceSearcher(serials.length, 5, true);
    // Uses a VoidSearchFilter and the local listener, which echoes progress to standard output.
    SearchResult sr = ms.search(serials, dds, null, new VoidSearchFilter(), new LocalSearchListener());
    System.out.println(">>==================");
    for(ConnectedDevice cd : sr.getDevices()) {
      System.out.println(cd);
    }
    System.out.println("<<==================");
    System.out.println(sr.getTimeout());
    ms.shutdown();
  }

  /**
   * Prints each serial search event with a marker prefix; the overload with String params and the
   * USB result overload do nothing.
   */
  private static class LocalSearchListener implements SearchListener{
    @Override
    public void onBegin(String port) {
      System.out.println(">>>>beg>>>>"+ port);
    }

    public void onProgress(String port, DeviceDescription dd, SerialParams params) {
      System.out.println(">>>>pro>>>>"+ port + ", "+dd.getType()+", "+params);
    }

    @Override
    public void onResult(String port, ConnectedDevice cd) {
      System.out.println(">>>>res>>>>"+ port + ", "+cd);
    }

    @Override
    public void onProgress(String port, DeviceDescription dd, String params) {

    }

    @Override
    public void onResult(String port, UsbConnectedDevice cd) {

    }
  }
}
