/*
 * Runnable that refreshes the undo button of the activity held by the given ImageViewResetTask.
 */
package app.gallery;

public final class ViewResetTask implements Runnable {
    public final ImageViewResetTask host;

    public ViewResetTask(ImageViewResetTask host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.activity.updateUndoButton();
    }
}
