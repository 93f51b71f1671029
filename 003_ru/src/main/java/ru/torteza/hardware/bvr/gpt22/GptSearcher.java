/*
 * Probes a serial port for a device that answers the GptCommands activate and status commands, and
 * reports Factory.DESCRIPTION when it does. EVEN_PORTS are offered only at priority 0, and a port
 * is accepted only when isPortAllowed passes it with argument 1.
 */
package ru.torteza.hardware.bvr.gpt22;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

final class GptSearcher extends SearcherBase {


    @Override
    protected final DeviceDescription detect(SerialPort port) throws NotFoundException {
        GptCommands api=new GptCommands(port,this.logger);
        
        // initialize runs outside the try, so an exception from it is not turned into
        // NotFoundException and does not reach the finally close.
        api.initialize();
        try{
            api.open();
            api.activate();
            api.getStatus();
            return Factory.DESCRIPTION;            
        }catch (Exception ex){
            throw new NotFoundException("Not found",ex);
        }finally{
            api.close();
        }
    }
    
    @Override
    public final SerialParams[] getParams(int priority) {
        if(priority==0)
            return EVEN_PORTS;
        else
            return EMPTY_PORTS;
    }

    @Override
    public final int getPriority() {
        return 49;
    }

    @Override
    public final boolean canHandle(SerialPort port) {
        return this.isPortAllowed(port, 1);
    }

    
}
