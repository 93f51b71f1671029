package ru.torteza.emv;

/**
 * Settings of one EMV session: whether the card's payment system environment (PSE) is tried
 * before selection by the list of known AIDs.
 */
public class SessionProcessingEnv {

    private boolean selectByPSE = true;

    public boolean isSelectByPSE() {
        return selectByPSE;
    }

    public void setSelectByPSE(boolean selectByPSE) {
        this.selectByPSE = selectByPSE;
    }
}
