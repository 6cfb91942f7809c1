// Stand-in for the host under Robolectric: a media store that keeps each insert's values and
// hands the resolver a byte stream for its uri.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HostMediaStore extends ContentProvider {

    /** One inserted item: its values and, once its stream is closed, its bytes. */
    public static final class Saved {
        public final ContentValues values;
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
            @Override
            public void close() {
                saved.offer(Saved.this);
            }
        };

        Saved(ContentValues values) {
            this.values = values;
        }
    }

    static final BlockingQueue<Saved> saved = new LinkedBlockingQueue<>();
    private static int count;

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, ++count);
        shadowOf(getContext().getContentResolver())
                .registerOutputStream(item, new Saved(new ContentValues(values)).bytes);
        return item;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * query, getType, delete and update answer null or 0 here, whereas the platform media store
     * answers for the items it holds.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
