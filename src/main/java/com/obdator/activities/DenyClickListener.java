/*
 * Click handler for the location rationale's Deny button that takes no action when clicked.
 */
package com.obdator.activities;

import android.content.DialogInterface;

public final class DenyClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
    }
}
