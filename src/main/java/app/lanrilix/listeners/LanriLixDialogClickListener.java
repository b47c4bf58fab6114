/*
 * Answers any button of a dialog by calling setWifiBonding(false, null) on the held
 * ProxyController; which button was pressed makes no difference.
 */
package app.lanrilix.listeners;

import android.content.DialogInterface;

import app.di.ProxyController;

public class LanriLixDialogClickListener implements DialogInterface.OnClickListener {
    public final ProxyController owner;

    public LanriLixDialogClickListener(ProxyController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.setWifiBonding(false, null);
    }
}
