/*
 * Holds one dialog button: the UserCase it reports, its label text, and an image name that stays
 * null when the two-argument constructor is used. Only the image name can change after
 * construction.
 */
package ru.torteza.gui.screen.popup.dialog;

public class DisplayedUserCase {
	private UserCase userCase;
	private String text;
    private String url;

    public DisplayedUserCase(UserCase userCase, String text) {
		this.userCase = userCase;
		this.text = text;
	}

    public DisplayedUserCase(UserCase userCase, String text, String url) {
        this.userCase = userCase;
        this.text = text;
        this.url = url;
    }

    public String getText() {
		return text;
	}
	
	public UserCase getUserCase() {
		return userCase;
	}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
