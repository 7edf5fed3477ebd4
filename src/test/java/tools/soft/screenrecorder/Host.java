package tools.soft.screenrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IInterface;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.List;

/** What the host (Robolectric) shows or hands back, for the tests. */
public final class Host {
    /** How often a projection made from a granted consent was stopped. */
    public static int projectionStops;

    private Host() {
    }

    /** The views the app's overlays have added to the window manager, in order. */
    public static List<View> windowViews() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * The result a granted screen-capture consent hands back: like the system's, its Intent carries
     * a projection binder, so MediaProjectionManager.getMediaProjection makes a real MediaProjection.
     */
    public static Intent consentGranted() {
        final IInterface[] projection = new IInterface[1];
        final Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection[0];
            }
        };
        projection[0] = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "stop":
                            projectionStops++;
                            return null;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.TRUE : type == long.class ? (Object) 0L
                                    : type.isPrimitive() ? (Object) 0 : null;
                    }
                });
        Intent data = new Intent();
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data.putExtras(extras);
    }
}
