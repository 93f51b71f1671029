/*
 * Bidirectional driver that adds an extended status query, a dispense command and an optional
 * challenge-response exchange with the printer. getModel tries the exchange up to twice, and once
 * it succeeds, print repeats it before every job. The extended status is used only after reset has
 * enabled it. Any failure turns it off and falls back to the inherited status query until the next
 * reset.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.BidirectionPort;

public class CustomVkp80Api_bd extends GenericPrinterApi2_bd {
	/**
	 * Read once from SystemProp when the object is built; when true, bit 0x40 of the third
	 * extended status byte also counts as an error.
	 */
	private boolean useJammSensor = false;
	/**
	 * Set only by getModel after a successful exchange, and never cleared.
	 */
	private boolean useSecurity;
    private boolean useNewStatus;

    public CustomVkp80Api_bd(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
        tags.put(Tags.MarkFeedBeforePrint, new byte[]{});
        tags.put(Tags.MarkFeedBeforeCut, new byte[]{});
        useJammSensor = SystemProp.isUseJammSensor();
    }

    @Override
    public void reset() throws IOException {
        useNewStatus = true;
        super.reset();
    }

    @Override
  public void fullCut() throws IOException {
    port.setTimeout(2000);
    log.debug("Cut paper");
    port.write((byte) 0x0c);
  }

  @Override
  public void print(String text) throws IOException {
    if (useSecurity) {
      checkSecurity();
    }
    super.print(text);
  }

  @Override
  public void dispense(int steps) throws IOException {
    // steps is packed into a single byte by ByteUtils.toByte.
    port.write((byte)0x1d, (byte)0x65, (byte)0x8, ru.torteza.io.util.ByteUtils.toByte(steps));
  }

  @Override
  public String getVendor() {
    return "Custom";
  }

  @Override
  public String getModel() {
    if (!useSecurity) {
      useSecurity = checkSecurity();
      log.info("Result: " + useSecurity);
    }
    if (!useSecurity) {
      useSecurity = checkSecurity();
      log.info("Result: " + useSecurity);
    }
    return "";
  }

  @Override
    public PrinterStatus getStatus() throws IOException {
        if (useNewStatus) {
            try {
                port.setTimeout(1500);
                port.write((byte)16, (byte)4, (byte)20);
          for (int i = 0; i < 10; i++) {
            // Up to 10 bytes other than 0x10 are skipped. The first 0x10 decides the outcome,
            // because a wrong second byte throws instead of searching further.
            if (port.readByte() == 0x10) {
              int second = port.readByte();
              if (second == 0x0f) {
                byte[] res = port.read(4);
                PrinterStatus status = new PrinterStatus();
                // In byte 0, 0x01 means paper end and 0x04 means near end. Bytes 1 to 3 flag
                // errors on the bits tested; for example, res[1] = 0x02 sets error.
                status.setPaperEnd((res[0] & 0x01) > 0);
                status.setPaperNearEnd((res[0] & 0x04) > 0);
                status.setError((res[1] & 0x01) > 0 || (res[1] & 0x02) > 0);
                status.setError((res[2] & 0x01) > 0 || status.isError());
                status.setError((res[2] & 0x01) > 0 || status.isError());
				if (useJammSensor) {
					status.setError((res[2] & 0x40) > 0 || status.isError());
				}
                status.setError((res[3] & 0x01) > 0 || status.isError());
                if(status.isError()) {
                    log.error("status bytes: " + ByteUtils.toString(res));
                }
                return status;
              }
              throw new IOException("second byte 0x0f not found, value="  + String.format("", second));
            }
          }
          throw new IOException("start byte 0x10 not found");
            } catch (Exception e) {
                log.error("Error on get status", e);
                // Every exception here, including the two thrown above, disables the extended
                // query until reset sets the flag again.
                useNewStatus = false;
            }
        }
            return  super.getStatus();

  }

	/**
	 * Builds the 7-byte answer: a fixed 3-byte prefix, then four bytes each mixed from the four
	 * challenge bytes with fixed masks. in must hold at least 4 bytes.
	 */
	private byte[] formAns(byte[] in) {
        byte[] res = new byte[7];
        res[0] = 0x1c;
        res[1] = 0x24;
        res[2] = 0x57;

        res[3] = ru.torteza.io.util.ByteUtils.toByte((in[1] & in[3]) | ((in[2] ^ 0xff)));
        res[4] = ru.torteza.io.util.ByteUtils.toByte((0x4B & in[0]) ^ in[3]);
        res[5] = ru.torteza.io.util.ByteUtils.toByte((in[2] ^ in[1]) & 0xb4);
        res[6] = ru.torteza.io.util.ByteUtils.toByte((in[0] ^ in[3]) | 0x4b);

        return res;
    }

    private boolean checkSecurity() {
        try {
            log.info("send req");
            port.write((byte)0x1C, (byte)0x24, (byte)0x52);
            byte[] res = port.read(4);
            log.info("<<" + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(res));
            res = formAns(res);
            log.info(">>" + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(res));
            port.write(res);
            // The one-byte reply is only logged. The result is true whatever it holds, and any
            // IOException in the exchange returns false.
            log.info("<<" + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(port.read(1)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
