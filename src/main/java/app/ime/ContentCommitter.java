/*
 * Turns an input method's content commit into a ContentInfoCompat payload and delivers it to one
 * view through ViewCompat.performReceiveContent. When the commit carries the read-permission flag,
 * the URI permission is requested first and the framework content object is placed in the extras,
 * so the receiving side can reach it.
 */
package app.ime;

import android.content.ClipData;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class ContentCommitter implements OnCommitContentListener {

    public final View  view;

    public ContentCommitter(View view) { this.view = view; }


    /**
     * Returns true only if performReceiveContent returns null. A false result, including a permission
     * failure, sends the commit on to the wrapped connection.
     */
    public final boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        Bundle newOpts = opts;

        // The flag is tested as a bitmask, so other bits are ignored. Without it, no permission is
        // requested and opts pass through unchanged.
        if( ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) ) {
            try {
                inputContentInfo.requestPermission();
            } catch( Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo inputContentInfo2 = (InputContentInfo) inputContentInfo.unwrap();
            if( opts == null ) {
                newOpts = new Bundle();
            } else {
                // Copying into a new Bundle keeps the caller's opts unmodified when the extra is
                // added.
                newOpts = new Bundle(opts);
            }
            newOpts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo2);
        }

        ClipData clip = new ClipData( inputContentInfo.getDescription(),
                                      new ClipData.Item(inputContentInfo.getContentUri()));

        ContentInfoCompat.Builder payload = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        payload.setLinkUri(inputContentInfo.getLinkUri());
        payload.setExtras(newOpts);

        // performReceiveContent returns whatever part of the payload the view did not consume, so
        // null means all of it was taken.
        return ViewCompat.performReceiveContent(this.view, payload.build()) == null;
    }
}
