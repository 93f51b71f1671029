/*
 * Drives a gx firmware update over the shared CcnetApi in the order prepare, perform, finish, with
 * cancel returning the device and port to normal. prepare puts the device into update mode at
 * 115200 baud and returns the write size. perform sends blocks with retries, and finish ends
 * update mode and waits for the restart. The shared UpdateContext is locked around device
 * exchanges and given validator status.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetStatus;
import ru.torteza.hardware.device.cashin.validator.ccnet.UpdateContext;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

class GxFlasher implements Flasher
{

    private final CcnetApi api;
    private final Logger log;
    private final UpdateContext context;

    GxFlasher(CcnetApi api, Logger log, UpdateContext context)
    {
        this.api = api;
        this.log = log;
        this.context = context;
    }

    @Override
    public int prepare() throws UpdateFailureException, IOException
    {
        context.lock();
        boolean cantAccepting;
        try
        {
            //проверим, в каком состоянии девайс
            CcnetStatus status = api.poll();
            // A failed poll is treated the same as status 0x47.
            cantAccepting = status.getStatus() == 0x47;
        } catch(IOException ignore)
        {
            cantAccepting = true;
        }
        try
        {
            //если гх не может принимать банкноты, значит устройство находится в обслуживании,
            // поставим об этом соответствующий статус
            if(cantAccepting)
            {
                log.info("Device can't accepting. Set servicing flag");
                context.onStatus(ValidatorStatus.Servicing);
            }
            //прочитаем статус обновления

            int us = api.getUpdateStatus();
            // The update status is only logged, not checked.
            log.info("Update status: " + ByteUtils.intToHexByte(us));
            //запрос старта обновления
            if(!api.updateStart())
                throw new UpdateFailureException("Updating mode not activated");
            log.info("Updating mode activated");
            //подождем выхода девайса из ресета
            ThreadUtil.sleep(1000);
            //устанавливаем, что устройство будет общаться на максимальной скорости
            api.setHighBaudrate();
            // The port follows the device to 115200 only after setHighBaudrate, so that request
            // still goes out at the old speed.
            api.close();
            api.getPort().putParams(new SerialParams(115200));
            api.open();
        } catch(IOException ignore)
        {
            // An IOException from any step above is taken to mean the device already talks at
            // 115200; if this poll fails too, the exception leaves prepare.
            api.close();  //такая попытка для определения baudrate
            log.error("Device don't answer. Try high baud rate");
            api.getPort().putParams(new SerialParams(115200));
            api.open();
            api.poll();
            log.info("Device answered on high baud rate. resume updating");
        }
        //определим максимальный блок прошивки для этой модели
        int blockSize = 2 << (api.getBlockSize() - 1);
        log.info("Block size: " + blockSize);
        context.unlock();
        return blockSize;

    }

    @Override
    public void perform(List<UpdateBlock> rom) throws UpdateFailureException, IOException
    {
        int currentBlock = 0;
        ThreadUtil.sleep(1000);
        log.info("Write updating...");
        for(UpdateBlock data : rom)
        {
            context.lock();
            //записываем блок памяти по адресу
            for(int i = 0; i < 5; i++)
            {
                // Up to five attempts per block: 0xE0 accepts it, other replies wait 500 ms and
                // retry, and the fifth failure (i = 4) throws.
                int response = api.writeUpdating(data.buildRequest());
                if(response == 0xE0)
                {
                    //если ок, выходим из цикла
                    log.info("Response for block " + currentBlock + "/" + rom.size() + ", attempt" + (i + 1) + ": ok");
                    // currentBlock counts accepted blocks and is used only in log text.
                    currentBlock++;
                    break;
                } else
                {
                    log.info("Response for block " + currentBlock + "/" + rom.size() + ", attempt" + (i + 1) + ": error");
                    if(i > 3) throw new UpdateFailureException("Error writing rom to memory");
                }
                ThreadUtil.sleep(500);
            }
            // Unlocking after each block releases the context between blocks.
            context.unlock();
        }

    }

    @Override
    public void finish() throws IOException, UpdateFailureException
    {
        // Servicing is reported before the lock and replaced by Ok only after a successful end and
        // the 20-second wait.
        context.onStatus(ValidatorStatus.Servicing);
        context.lock();
        try
        {
            //завершение обновления
            if(api.updateEnd() != 0xE0)
                throw new UpdateFailureException("Stop updating mode error");
            log.info("Stop updating mode: ok");
            log.info("Expect the device 20 seconds");
            // 20000 ms is the wait the log message announces for the device.
            ThreadUtil.sleep(20000);
            context.onStatus(ValidatorStatus.Ok);
            log.info("Restarting device");
        } catch(IOException e)
        {
            // I/O errors are rethrown as UpdateFailureException; the finally block still runs.
            throw new UpdateFailureException("Fail on update", e);
        } finally
        {
            //и подтираем все. вызов делаем здесь, чтобы даже с ошибкой завершить работу с портом
            ThreadUtil.sleep(500);
            cancel();
        }
    }

    @Override
    public void cancel() throws IOException
    {
        // Used alone to abort and by finish as its last step; it resets the device and puts the
        // port back at 9600 baud, the speed of normal exchanges.
        context.lock();
        api.reset();
        api.close();
        api.getPort().putParams(new SerialParams(9600));
        api.open();
        context.unlock();
    }
}
