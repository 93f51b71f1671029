/*
 * Event-thread task that returns the controller's progress bar to idle, with empty text, a value
 * of zero and determinate mode, ending the checking state that runUpdate sets.
 */
package ru.torteza.module.input.admin;

final class ProgressResetTask implements Runnable {

    private RemoteUpdateController owner;

    ProgressResetTask(RemoteUpdateController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.progressBar.setString("");
        owner.progressBar.setValue(0);
        owner.progressBar.setIndeterminate(false);
    }

}
