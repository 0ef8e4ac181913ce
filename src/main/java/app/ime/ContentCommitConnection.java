/*
 * Wraps an InputConnection so that content an input method commits is first offered to a listener,
 * and reaches the wrapped connection only when the listener declines it. The listener is fixed at
 * construction and consulted on each commitContent call.
 */
package app.ime;

import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class ContentCommitConnection extends InputConnectionWrapper {

    public final OnCommitContentListener callback;

    public ContentCommitConnection(final InputConnection ic, final OnCommitContentListener callback) {
        super(ic, false);

        this.callback = callback;
    }


    @Override
    public final boolean commitContent(final InputContentInfo inputContentInfo, final int flags,
                                       final Bundle opts) {
        final OnCommitContentListener callback = this.callback;
        final InputContentInfoCompat      info;

        // A null framework object stays null instead of being wrapped, so the listener receives
        // null.
        info = inputContentInfo == null ? null : InputContentInfoCompat.wrap(inputContentInfo);

        if( ((ContentCommitter)callback).onCommitContent(info, flags, opts) ) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
