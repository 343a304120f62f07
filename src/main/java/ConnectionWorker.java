/**
 * Runs one file operation on a worker thread, chosen by the owner's pending action code. Code 2
 * moves source to target, code 3 copies the owner's selected entry to target, code 1 deletes
 * source, and any other code runs no operation. When the work ends, normally or by an exception,
 * it restores the owner's state with code 0 and hides the loading view. On an exception it also
 * puts a dialog on the owner's main form. The dialog shows the exception message, or the
 * exception's string form when the message is null.
 */
class ConnectionWorker implements Runnable {
    private final ResourceEntry source;
    private final ResourceEntry target;
    private final FileBrowserScreen owner;

    ConnectionWorker(final FileBrowserScreen owner, final ResourceEntry source,
            final ResourceEntry target) {
        this.owner = owner;
        this.source = source;
        this.target = target;
    }

    public void run() {
        try {
            // 2: move, 3: copy, 1: delete
            if (FileBrowserScreen.getPendingAction(owner) == 2) {
                FileUtils.moveEntry(source, target);
            } else if (FileBrowserScreen.getPendingAction(owner) == 3) {
                FileUtils.copyEntry(FileBrowserScreen.getSelectedEntry(owner), target);
            } else if (FileBrowserScreen.getPendingAction(owner) == 1) {
                // The pending action is reset before the delete runs, and only in this branch.
                FileBrowserScreen.setPendingAction(owner, (byte) 0);
                FileUtils.deleteEntry(source);
            }
            FileBrowserScreen.restoreStateOf(owner, (byte) 0);
        } catch (Exception e) {
            FileBrowserScreen.restoreStateOf(owner, (byte) 0);
            FileBrowserScreen.hideLoadingOf(owner);
            if (e.getMessage() == null) {
                FileBrowserScreen.getMainForm(owner).popup = FileBrowserScreen.createDialog(
                        FileBrowserScreen.getMainForm(owner), e.toString(), (byte) 1);
            } else {
                FileBrowserScreen.getMainForm(owner).popup = FileBrowserScreen.createDialog(
                        FileBrowserScreen.getMainForm(owner), e.getMessage(), (byte) 1);
            }
        }
        FileBrowserScreen.hideLoadingOf(owner);
    }

}
