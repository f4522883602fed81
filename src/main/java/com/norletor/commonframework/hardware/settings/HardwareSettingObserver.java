/*
 * Keeps a cached, typed copy of one setting that a content provider exposes at a single content
 * URI, and can write that setting back. Reads query the URI, take the first row's value column as
 * a string and turn it into a T through the Codec. The cached value carries a load timestamp that
 * an optional maximum age checks, so getValue queries the provider again only when the cache is
 * stale. register binds a Context's ContentResolver and, when a listener is set, subscribes to
 * provider change notifications. Each notification, and register itself, reloads the value and
 * passes it to the listener. The static factories pair a built-in Codec with a default value for
 * common types.
 */
package com.norletor.commonframework.hardware.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Observes (and optionally modifies) a single setting value exposed by a
 * content provider, with any kind of data type. The raw string read from the
 * provider's {@code value} column is converted with a {@link Codec}.
 *
 * <p>Use the {@link HardwareSettingObserver.Codec} protocol
 * to provide additional data types. Use the
 * {@link HardwareSettingObserver.OnChangeListener} to be
 * notified of changes in the value that this object is monitoring.</p>
 *
 * @see ContentObserver
 * @see Codec
 */
public class HardwareSettingObserver<T> extends ContentObserver {

    // class members
    private final Codec<T> mCodec;
    /**
     * Can be replaced by withChangeListener, but register only subscribes to provider
     * notifications if this is already non-null at that moment.
     */
    private OnChangeListener<T> mListener;

    // the following members may change over time
    private boolean mRegistered = false;
    /**
     * Returned only when no value has ever been decoded and a read produces nothing.
     */
    private T mDefault = null;
    private T mValue = null;
    /**
     * Wall-clock milliseconds of the last successful decode or write; Long.MIN_VALUE means nothing
     * valid is loaded, which forces the next reloadIfNecessary to query.
     */
    private long mAge = Long.MIN_VALUE;
    /**
     * A value of zero or less means a loaded value never expires.
     */
    private long mMaxAge = -1L;
    /**
     * Identity of the registered Context, used by register to detect repeat or conflicting
     * registrations.
     */
    private Context mContext = null;
    /**
     * Non-null exactly while registered; reload and setValue only touch the provider through it.
     */
    private ContentResolver mResolver = null;

    private final Uri mUri;

    /**
     * Logging helper configured through the withLogTag, withLogPrefix and withMinLogLevel
     * builders.
     */
    public final LogWrapper Log = new LogWrapper();

    /**
     * A class with an empty method rather than an interface, so callers override only what they
     * need.
     */
    public static class OnChangeListener<V> {
        public void onHardwareSettingChange(final HardwareSettingObserver<V> obj, final V value) {}
    }


    public HardwareSettingObserver(final Uri uri, final Codec<T> codec, final OnChangeListener<T> cb) {
        // The main-looper handler means provider change callbacks run onChange on the main thread.
        super(new Handler(Looper.getMainLooper()));
        mUri = uri;
        mCodec = codec;
        mListener = cb;
    }

    public HardwareSettingObserver(final String authority, final String path, final Codec<T> codec, final OnChangeListener<T> cb) {
        // appendEncodedPath keeps the path as given, so slashes split it into segments and any
        // escapes must already be present.
        this(new Uri.Builder().scheme("content").authority(authority).appendEncodedPath(path).build(), codec, cb);
    }

    public HardwareSettingObserver(final String authority, final String path, final Codec<T> codec) {
        this(new Uri.Builder().scheme("content").authority(authority).appendEncodedPath(path).build(), codec, null);
    }

    public HardwareSettingObserver(final Uri uri, final Codec<T> codec) {
        this(uri, codec, null);
    }

    public HardwareSettingObserver<T> withChangeListener(final OnChangeListener<T> cb) {
        mListener = cb;
        return this;
    }

    public HardwareSettingObserver<T> withDefault(final T value) {
        mDefault = value;
        return this;
    }

    public HardwareSettingObserver<T> withLogTag(final String tag) {
        Log.withTag(tag);
        return this;
    }

    public HardwareSettingObserver<T> withLogPrefix(final String prefix) {
        Log.withPrefix(prefix);
        return this;
    }

    public HardwareSettingObserver<T> withMinLogLevel(final int level) {
        Log.withMinLogLevel(level);
        return this;
    }

    public HardwareSettingObserver<T> withMaxAge(final long maxAge) {
        mMaxAge = maxAge;
        return this;
    }

    public boolean isReloadNecessary() {
        return isReloadNecessary(System.currentTimeMillis());
    }

    /**
     * Example with a max age of 5000: loaded at 1000 and checked at 6000 gives 5000 >= 5000, so a
     * reload is due.
     */
    public boolean isReloadNecessary(final long ts) {
        // Covers both never loaded and a previous read that failed, since reload resets the age
        // before decoding.
        if (mAge < 0L) {
            return true;
        }
        // without a positive max age, a loaded value never expires
        if (mMaxAge > 0L) {
            return ts - mAge >= mMaxAge;
        }
        return false;
    }

    /**
     * Returns null when there is no cursor, no row, no value column, or a null value; in every
     * case only the first row is read.
     */
    private String reload(final ContentResolver cr) {
        String raw = null;
        Log.d("reload: querying: " + mUri);
        Cursor cur = cr.query(mUri, new String[] {"name", "value"}, null, null, null);
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    final int cidx = cur.getColumnIndex("value");
                    if (cidx >= 0) {
                        raw = cur.getString(cidx);
                        if (raw == null) {
                            Log.w("reload: column [value] at index [%d] returned null", cidx);
                        } else {
                            Log.d("reload: column [value] at index [%d] returned [%s]", cidx, raw);
                        }
                    } else {
                        Log.e("reload: no column [value] defined for %s", mUri);
                    }
                } else {
                    Log.w("reload: cursor returned no results for %s", mUri);
                }
            } finally {
                // Closed in finally so that a throwing getString does not leak the cursor.
                cur.close();
            }
        } else {
            Log.w("reload: no cursor returned for %s", mUri);
        }

        return raw;
    }

    /**
     * Without a registered resolver nothing is queried and the method falls through to the
     * fallback branches below.
     */
    public HardwareSettingObserver<T> reload() {
        String raw = null;
        ContentResolver cr = mResolver;
        if (cr != null) {
            raw = reload(cr);
        } else {
            Log.w("reload: not registered: %s", mUri);
        }

        // Cleared first so that any path that does not decode leaves the value marked stale, and
        // later getValue calls keep retrying the query.
        mAge = Long.MIN_VALUE;

        if (raw != null) {
            mValue = mCodec.decode(raw);
            mAge = System.currentTimeMillis();
            Log.d("reload: string [%s] decoded to value: [%s]", raw, mValue);
        } else if (mValue == null) {
            Log.d("reload: no data to decode, using default: [%s]", mDefault);
            mValue = mDefault;
        } else {
            Log.d("reload: no data to decode, using existing value: [%s]", mValue);
        }

        return this;
    }

    public HardwareSettingObserver<T> reloadIfNecessary() {
        if (isReloadNecessary()) {
            reload();
        }
        return this;
    }

    public long getAge() {
        return getAge(System.currentTimeMillis());
    }

    /**
     * Returns -1 when no valid value is loaded; otherwise returns the milliseconds between the
     * given time and the last load or write.
     */
    public long getAge(final long ts) {
        if (mAge < 0L) {
            return -1L;
        }
        return ts - mAge;
    }

    public T getDefault() {
        return mDefault;
    }

    public T getValueWithoutReload() {
        return mValue;
    }

    /**
     * May query the provider if the cache is stale or unloaded; never loaded plus not registered
     * yields the default.
     */
    public T getValue() {
        reloadIfNecessary();
        return getValueWithoutReload();
    }

    /**
     * Reads through the given Context's resolver without registering, and updates the shared cache
     * and age exactly as reload does.
     */
    public T getInstantValue(final Context ctx) {
        String raw = null;
        ContentResolver cr = ctx.getContentResolver();
        if (cr != null) {
            raw = reload(cr);
        } else {
            Log.w("getInstantValue: no content resolver from context");
        }

        mAge = Long.MIN_VALUE;

        if (raw != null) {
            mValue = mCodec.decode(raw);
            mAge = System.currentTimeMillis();
            Log.d("reload: string [%s] decoded to value: [%s]", raw, mValue);
        } else if (mValue == null) {
            Log.d("reload: no data to decode, using default: [%s]", mDefault);
            mValue = mDefault;
        } else {
            Log.d("reload: no data to decode, using existing value: [%s]", mValue);
        }
        return mValue;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getAuthority() {
        return mUri.getAuthority();
    }

    public String getPath() {
        return mUri.getPath();
    }

    /**
     * The last path segment doubles as the column name that update writes into.
     */
    public String getField() {
        return mUri.getLastPathSegment();
    }

    /**
     * Joins every path segment except the last, each re-encoded, behind a leading slash: path
     * /a/b/c gives /a/b, and a one-segment or empty path gives "/".
     */
    public String getNamespace() {
        final List<String> path = mUri.getPathSegments();
        final StringBuilder input = new StringBuilder("/");
        for (int i = 0, m = path.size() - 1; i < m; i++) {
            if (i > 0) {
                input.append('/');
            }
            input.append(Uri.encode(path.get(i)));
        }
        return input.toString();
    }

    /**
     * The cache and age are set before the provider write, so a failing update call leaves the new
     * value cached.
     */
    private void update(final ContentResolver cr, final T value) {
        mValue = value;
        mAge = System.currentTimeMillis();
        final String name = getField();
        final String raw = mCodec.encode(value);
        Log.d("setValue: name: [%s], encoded: [%s]", name, raw);
        ContentValues cv = new ContentValues();
        // The key is the field name taken from the URI, not a fixed value column.
        cv.put(name, raw);
        cr.update(mUri, cv, null, null);
        if (mListener != null) {
            Log.d("setValue: notify listener value: [%s]", value);
            // The listener is called directly here, in addition to any notification the provider
            // later sends to this observer.
            mListener.onHardwareSettingChange(this, value);
        }
    }

    public void setValue(final T value) {
        // A null value never counts as equal here, so setting null always goes through; equality
        // uses T.equals.
        if (mValue != null && mValue.equals(value)) {
            Log.d("setValue: value is already: [%s]", value);
            return;
        }
        Log.d("setValue: new value: [%s]", value);
        ContentResolver cr = mResolver;
        if (cr != null) {
            update(cr, value);
        } else {
            Log.w("setValue: not registered for %s", mUri);
            mValue = value;
            mAge = System.currentTimeMillis();
            if (mListener != null) {
                Log.d("setValue: notify listener value: [%s]", value);
                mListener.onHardwareSettingChange(this, value);
            }
        }
    }

    /**
     * Writes through the given Context's resolver even when the value is unchanged and without
     * requiring register.
     */
    public void setInstantValue(final Context ctx, final T value) {
        Log.d("setInstantValue: new value: [%s]", value);
        mValue = value;
        mAge = System.currentTimeMillis();
        update(ctx.getContentResolver(), value);
    }

    public boolean isRegistered() {
        return mResolver != null;
    }

    /**
     * Calling again with the same Context does nothing, while a different Context throws until
     * unregister is called; the first call loads the value and notifies the listener.
     */
    public HardwareSettingObserver<T> register(final Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Null context provided");
        }

        if (mContext == ctx) {
            Log.d("register: already registered to same context");
            return this;
        } else if (mContext != null) {
            throw new IllegalStateException("register: already registered with another context, unregister from it first");
        } else {
            Log.d("register: will register with new context");
            mContext = ctx;
        }

        mResolver = mContext.getContentResolver();

        if (mListener != null) {
            // The second argument false limits notifications to this exact URI, not its
            // descendants.
            mResolver.registerContentObserver(mUri, false, this);
            // Records whether an observer subscription exists, since registration without a
            // listener sets the resolver but subscribes nothing.
            mRegistered = true;
            Log.d("register: registered content observer");
        } else {
            Log.d("register: not registering content observer for change notifications because no listener set");
        }

        // Performs the initial load and notifies any listener, so callers see the current value as
        // soon as they register.
        onChange(false);

        return this;
    }

    /**
     * Safe to call when not registered; afterwards reload and setValue no longer reach the
     * provider until register is called again.
     */
    public HardwareSettingObserver<T> unregister() {
        if (mContext != null) {
            Log.d("unregister: will unregister from context");

            if (mRegistered && mResolver != null) {
                mResolver.unregisterContentObserver(this);
                mRegistered = false;
                Log.d("unregister: unregistered content observer from change notifications");
            } else {
                Log.d("unregister: did not previous register for change notifications");
            }

            // Cleared even when no subscription existed, so isRegistered turns false.
            mResolver = null;
            mContext = null;
        } else {
            Log.d("unregister: not registered");
        }
        return this;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Declares that this observer does not want change notifications that it caused itself.
        return false;
    }

    /**
     * Every notification forces a full reload regardless of age and passes the resulting value,
     * possibly the default, to the listener.
     */
    @Override
    public void onChange(boolean selfChange) {
        reload();
        if (mListener != null) {
            Log.d("onChange: notify listener value: [%s]", mValue);
            mListener.onHardwareSettingChange(this, mValue);
        }
    }

    /**
     * The primitive default is autoboxed by withDefault; the other factories below follow the same
     * pattern with their own Codec constant.
     */
    public static HardwareSettingObserver<Boolean> createBooleanSettingObserver(final String authority, final String path, final boolean defaultValue, final HardwareSettingObserver.OnChangeListener<Boolean> cb) {
        return new HardwareSettingObserver<Boolean>(authority, path, Codec.BOOLEAN, cb).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Boolean> createBooleanSettingObserver(final String authority, final String path, final boolean defaultValue) {
        return new HardwareSettingObserver<Boolean>(authority, path, Codec.BOOLEAN).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Integer> createIntegerSettingObserver(final String authority, final String path, final int defaultValue, final HardwareSettingObserver.OnChangeListener<Integer> cb) {
        return new HardwareSettingObserver<Integer>(authority, path, Codec.INTEGER, cb).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Integer> createIntegerSettingObserver(final String authority, final String path, final int defaultValue) {
        return new HardwareSettingObserver<Integer>(authority, path, Codec.INTEGER).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Long> createLongSettingObserver(final String authority, final String path, final long defaultValue, final HardwareSettingObserver.OnChangeListener<Long> cb) {
        return new HardwareSettingObserver<Long>(authority, path, Codec.LONG, cb).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Long> createLongSettingObserver(final String authority, final String path, final long defaultValue) {
        return new HardwareSettingObserver<Long>(authority, path, Codec.LONG).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Float> createFloatSettingObserver(final String authority, final String path, final float defaultValue, final HardwareSettingObserver.OnChangeListener<Float> cb) {
        return new HardwareSettingObserver<Float>(authority, path, Codec.FLOAT, cb).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Float> createFloatSettingObserver(final String authority, final String path, final float defaultValue) {
        return new HardwareSettingObserver<Float>(authority, path, Codec.FLOAT).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Double> createDoubleSettingObserver(final String authority, final String path, final double defaultValue, final HardwareSettingObserver.OnChangeListener<Double> cb) {
        return new HardwareSettingObserver<Double>(authority, path, Codec.DOUBLE, cb).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Double> createDoubleSettingObserver(final String authority, final String path, final double defaultValue) {
        return new HardwareSettingObserver<Double>(authority, path, Codec.DOUBLE).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<String> createStringSettingObserver(final String authority, final String path, final String defaultValue, final HardwareSettingObserver.OnChangeListener<String> cb) {
        return new HardwareSettingObserver<String>(authority, path, Codec.STRING, cb).withDefault(defaultValue);
    }

    public static HardwareSettingObserver<String> createStringSettingObserver(final String authority, final String path, final String defaultValue) {
        return new HardwareSettingObserver<String>(authority, path, Codec.STRING).withDefault(defaultValue);
    }
}
