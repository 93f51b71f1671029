/*
 * Mutable settings holder for a cash-register device, carrying presenter mode, scroll, width and
 * admin and operator passwords. AbstractKkmDevice reads only the scroll value, when it builds its
 * printer options.
 */
package ru.torteza.hardware.device.print.kkm;

public class KkmOptions {

    private static int FLAG_ENABLED = 0x01;
    private static int FLAG_DISABLED = 0x02;
    /**
     * Boxed Integers stay null when unset, so callers can tell a missing value from zero.
     */
    private Integer presenterMode;
    /**
     * AbstractKkmDevice turns a null scroll into 0.
     */
    private Integer scroll;
    private Integer width;
    private String adminPassword;
    private String operatorPassword;

    public final Integer getPresenterMode() {
        return presenterMode;
    }

    public final void setPresenterMode(Integer presenterMode) {
        this.presenterMode = presenterMode;
    }

    public final Integer getScroll() {
        return scroll;
    }

    public final void setScroll(Integer scroll) {
        this.scroll = scroll;
    }

    public final String getAdminPassword() {
        return adminPassword;
    }

    public final void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public final String getOperatorPassword() {
        return operatorPassword;
    }

    public final void setOperatorPassword(String operatorPassword) {
        this.operatorPassword = operatorPassword;
    }

    public final Integer getWidth() {
        return width;
    }

    public final void setWidth(Integer width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Lists all five fields by name, and null values appear as "null".
        return "KkmOptions{" + "presenterMode=" + presenterMode + ", scroll=" + scroll + ", width=" + width + ", adminPassword=" + adminPassword + ", operatorPassword=" + operatorPassword + '}';
    }
    
    
}
