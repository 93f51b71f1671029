/*
 * Keeps an external timer from firing by starting a daemon thread in the constructor that sends a
 * kick command through the protocol at fixed intervals for the life of the process. Every device
 * operation opens the port, sends one command and closes it again. The operations are synchronized
 * on the watchdog, so the pinger thread and outside callers of reset or getDeviceInfo never share
 * the port at the same moment. When the pinger stops, it sends a final stop command.
 */
package ru.torteza.hardware.device.watchdog.keepalive;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public final class KeepAliveWatchDog extends EventDispatcher
{
	private final KeepAliveProtocol protocol;
	private final Logger log;
	private DeviceInfo info;

	public KeepAliveWatchDog(SerialPort port)
	{
		this.protocol = new KeepAliveProtocol(port);
		this.info = new DeviceInfo(DeviceType.TorteZa);
		info.setVendor("Examplecorp");
		info.setPort(port.getName());
		this.log = Logger.getLogger("watchdog");
		log.setAdditivity(false);
		// All fields are assigned before the thread starts, so the pinger never sees a null
		// protocol or logger.
		Thread th = new Thread(new KeepAlivePinger(), "ExamplecorpWatchDogPinger");
		th.setDaemon(true);
		th.start();
	}

	@Override
	public synchronized final void reset() throws IOException
	{
		try
		{
			protocol.open();
			// The mode query is what the device receives as a reset. Its result is discarded, and
			// any IOException reaches the caller after the port is closed.
			protocol.readMode();
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			protocol.close();
		}
	}

	@Override
	public synchronized final DeviceInfo getDeviceInfo()
	{
		try
		{
			protocol.open();
			// The device is queried on every call, and the result overwrites the model in the
			// shared info object. On any failure the model falls back to the plain vendor name, so
			// the method never throws.
			info.setModel(protocol.readVersion());
			log.info("Получено имя таймера: " + info.getModel());
		}
		catch (Exception e)
		{
			log.error("Ошибка при запросе названия: ", e);
			info.setModel("Examplecorp");
		}
		finally
		{
			protocol.close();
		}
		return info;
	}

	private synchronized void kick() throws IOException
	{
		try
		{
			protocol.open();
			protocol.readTimeout();
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			protocol.close();
		}
	}

	private synchronized void stopTimer()
	{
		try
		{
			protocol.open();
			protocol.readDelay();
		}
		catch (Exception e)
		{
			log.error("Ошибка при остановке таймера: " + e.getMessage());
		}
		finally
		{
			protocol.close();
		}
	}

	private final class KeepAlivePinger implements Runnable
	{
		private KeepAliveWatchDog owner;

		private KeepAlivePinger()
		{
			owner = KeepAliveWatchDog.this;
		}

		@Override
		public final void run()
		{
			owner.log.info("Start thread");
			// The first kick is outside the inner catch. If it fails, the loop is never entered
			// and control passes straight to the finally block and stopTimer.
			try
			{
				// тестовый запрос
				owner.kick();

				while (!Thread.currentThread().isInterrupted())
				{
					try
					{
						owner.kick();
					}
					catch (IOException ex)
					{
						owner.log.error("Ошибка при сбросе таймера: ", ex);
					}
					// The sleep runs after both successful and failed kicks, so one bad exchange
					// does not stop the pinging.
					ThreadUtil.sleep(10000L);
				}
			}
			catch (IOException ex)
			{
				owner.log.error("Ошибка при запуске таймера", ex);
			}
			finally
			{
				// Runs on every exit path. stopTimer logs its own failures instead of throwing, so
				// the final log line is still reached.
				owner.stopTimer();
			}
			owner.log.info("Stop thread");
		}
	}
}
