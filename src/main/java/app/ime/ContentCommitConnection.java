package app.ime;

import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentCommitConnection extends InputConnectionWrapper {

    public final ContentCommitCallback callback;

    public ContentCommitConnection(final InputConnection ic, final ContentCommitCallback callback) {
        // false makes the wrapper immutable, so its target connection cannot be replaced
        // afterwards.
        super(ic, false);

        this.callback = callback;
    }


    @Override
    public final boolean commitContent(final InputContentInfo inputContentInfo, final int flags,
                                       final Bundle opts) {
        final ContentCommitCallback callback = this.callback;
        final ContentInfoWrapper      info;

        info = inputContentInfo == null ? null : new ContentInfoWrapper( new ContentInfoWrapper.ContentInfoImpl(inputContentInfo));

        // The callback must be a ContentCommitter. If it declines, the wrapped connection receives
        // the original, unwrapped info.
        if( ((ContentCommitter)callback).commitContent(info, flags, opts) ) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
