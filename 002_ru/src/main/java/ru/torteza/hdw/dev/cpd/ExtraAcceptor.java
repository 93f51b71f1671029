package ru.torteza.hdw.dev.cpd;

/**
 * the extra acceptor (ACC)
 */
public interface ExtraAcceptor
{
    /**
     * get the device class
     * @return the device class
     */
    public int getDeviceClass();

    /*
     * add listener for the module
     * @param l the listener
     */
    public void addListener(ExtraAcceptorListener l);
}
