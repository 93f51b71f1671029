package ru.torteza.configurator;

/**
 * Gets the choice made in SelectKeyStoreDialog: load the terminal key from a file, or generate it
 * and have the key server sign it.
 */
public interface SelectKeyStoreDialogListener {
    void loadFromFile();

    void generateAndUpload();
}
