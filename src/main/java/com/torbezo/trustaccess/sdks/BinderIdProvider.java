/*
 * Base for identifier providers that bind a service by Intent, read one identifier in readId and
 * then unbind. hasCallback says whether the package manager resolves the Intent. setCallback
 * stores the callback and starts the bind. The result comes later in onServiceConnected, or at
 * once through onOAIDGetError if binding fails. The callback must be stored before a connection
 * arrives, because onServiceConnected reads it.
 */
package com.torbezo.trustaccess.sdks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 绑定厂商的标识服务，通过其 binder 代理读取标识；服务未安装时没有回调。
 */
public abstract class BinderIdProvider implements CallbackRegistry, ServiceConnection {

    protected final Context mContext;
    private final Intent mIntent;
    private Callback mCallback;

    protected BinderIdProvider(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    protected abstract String readId(IBinder service) throws Exception;

    @Override
    public boolean hasCallback() {
        // A null context means no callback.
        return mContext != null && mContext.getPackageManager().resolveService(mIntent, 0) != null;
    }

    @Override
    public void setCallback(Callback cb) {
        mCallback = cb;
        boolean bound;
        try {
            // A SecurityException from binding is handled like a bind that returned false.
            bound = mContext.bindService(mIntent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            cb.onOAIDGetError(new IllegalStateException("cannot bind " + mIntent));
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Callback cb = mCallback;
        try {
            String id = readId(service);
            cb.onOAIDGetComplete(id);
        } catch (Exception e) {
            cb.onOAIDGetError(e);
        } finally {
            // Unbinding in finally releases the connection after the single read, whether readId
            // returned or threw.
            mContext.unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
