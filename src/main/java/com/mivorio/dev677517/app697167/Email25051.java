/*
 * Reads a fixed address, subject and body from string resources and hands them, with the caller's
 * context, to EmailLauncher.sendEmail.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.content.res.Resources;

public class Email25051 {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        EmailLauncher.sendEmail(context,
                resources.getString(R.string.Email25051_address), resources.getString(R.string.Email25051_subject), resources.getString(R.string.Email25051_text));
    }
}
