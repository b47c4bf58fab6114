package app.ui.callbacks;

/**
 * The answer to a turn-off confirmation: true when the user confirmed, false when cancelled.
 */
public interface ConfirmationListener extends ToggleListener {
}
