package app.ime;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import app.view.ContentInfoCompat;
import app.view.ViewCompat;

public final class ContentCommitter implements ContentCommitCallback {

    public final View  view;

    public ContentCommitter(View view) { this.view = view; }


    /**
     * Returns true only if receiveContent returns null. A false result, including a permission
     * failure, sends the commit on to the wrapped connection.
     */
    public final boolean commitContent(ContentInfoWrapper inputContentInfo, int flags, Bundle opts) {
        Bundle newOpts = opts;

        // Flag 1: the IME grants read permission on the content URI
        if( ((flags & 1) != 0) ) {
            try {
                inputContentInfo.impl.requestPermission();
            } catch( Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo inputContentInfo2 = (InputContentInfo) inputContentInfo.impl.getInputContentInfo();
            // The caller's bundle is copied, never modified, before the content info is added
            // under the extra key.
            if( opts == null ) {
                newOpts = new Bundle();
            } else {
                newOpts = new Bundle(opts);
            }
            newOpts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo2);
        }

        ClipData clip = new ClipData( inputContentInfo.impl.inputContentInfo.getDescription(),
                                      new ClipData.Item(inputContentInfo.impl.inputContentInfo.getContentUri()));

        ContentInfoCompat.ContentInfoBuilder payload = Build.VERSION.SDK_INT >= 31 ? new ContentInfoCompat.ContentInfoBuilderApi31(clip, 2)
                                                                : new ContentInfoCompat.ContentInfoBuilderCompat(clip, 2);
        // The link URI and the options travel as extras on the payload, while the clip itself
        // holds only the content URI.
        payload.setLinkUri(inputContentInfo.impl.inputContentInfo.getLinkUri());
        payload.setExtras(newOpts);

        return ViewCompat.receiveContent(this.view, payload.build()) == null;
    }
}
