package com.chinaums.pppay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.chinaums.pppay.app.EnvironmentConfig;
import com.chinaums.pppay.quickpay.service.IUmsQuickPayResultListener;
import com.chinaums.pppay.quickpay.service.IUmsQuickPayService;
import com.chinaums.pppay.quickpay.service.QuickPayService;
import com.chinaums.pppay.quickpay.service.UmsQuickPayResultListener;
import com.chinaums.pppay.stub.BackendStub;
import com.chinaums.pppay.util.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host around the plugin under Robolectric: it plays the merchant app (binds QuickPayService,
 * calls payOrder, gets the listener's results), Android (opens the screens the plugin starts and
 * hands service intents to the service) and the POS (pays a pay code at the backend stand-in).
 */
public final class PluginHost {
    public final BackendStub backend = new BackendStub();
    public final QuickPayService service;
    public final List<Bundle> results = new ArrayList<Bundle>();
    private final List<Intent> started = new ArrayList<Intent>();
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final String posUrl;
    private final String backendUrl;

    public PluginHost(boolean pluginSdk) throws Exception {
        int port = backend.start(0);
        backendUrl = "http://127.0.0.1:" + port + BackendStub.PATH;
        System.setProperty(EnvironmentConfig.BACKEND_URL_PROPERTY, backendUrl);
        posUrl = "http://127.0.0.1:" + port + BackendStub.POS_PATH;
        Common.isPPPluginSDK = pluginSdk;
        service = Robolectric.setupService(QuickPayService.class);
    }

    /** An order of the seed user A (password-free amount 30000 fen). */
    public static Bundle order(String amount) {
        Bundle b = new Bundle();
        b.putString("merchantId", "898310000000001");
        b.putString("merchantUserId", "u1");
        b.putString("mobile", "13800000001");
        b.putString("amount", amount);
        b.putString("mode", "1");
        return b;
    }

    private final UmsQuickPayResultListener localListener = new UmsQuickPayResultListener() {
        @Override
        public void umsServiceResult(Bundle result) {
            results.add(result);
        }
    };
    private final IUmsQuickPayResultListener.Stub remoteListener = new IUmsQuickPayResultListener.Stub() {
        @Override
        public void umsServiceResult(Bundle result) {
            results.add(result);
        }
    };

    /** Binds as a merchant app does and calls payOrder; the listener's results land in results. */
    public void payOrder(Bundle order) throws RemoteException {
        IBinder binder = service.onBind(new Intent());
        if (Common.isPPPluginSDK) {
            ((QuickPayService.LocalBinder) binder).getService().payOrder(order, localListener);
        } else {
            IUmsQuickPayService.Stub.asInterface(binder).payOrder(order, remoteListener);
        }
    }

    /** As payOrder, through scanCodePay. */
    public void scanCodePay(Bundle args) throws RemoteException {
        IBinder binder = service.onBind(new Intent());
        if (Common.isPPPluginSDK) {
            ((QuickPayService.LocalBinder) binder).getService().scanCodePay(args, localListener);
        } else {
            IUmsQuickPayService.Stub.asInterface(binder).scanCodePay(args, remoteListener);
        }
    }

    /** Waits until the plugin starts the screen, then creates and shows it. */
    public <T extends Activity> T open(final Class<T> screen) {
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Iterator<Intent> it = started.iterator(); it.hasNext(); ) {
                    Intent i = it.next();
                    if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                        it.remove();
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(screen, found[0]).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Whether the plugin has started that screen and it is not opened yet. */
    public boolean hasStarted(Class<?> screen) {
        drain();
        for (Intent i : started) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The listener's result, once it has come. */
    public Bundle result() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.get(results.size() - 1);
    }

    /** Runs the main looper until done: network answers come from worker threads. */
    public void await(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(10);
                drain();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the plugin's clock run on by that many seconds, then waits for its requests. */
    public void pass(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(30);
            drain();
        }
    }

    private void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = app.getNextStartedActivity()) != null) {
            started.add(i);
        }
        while ((i = app.getNextStartedService()) != null) {
            service.onStartCommand(i, 0, 0);
        }
    }

    /** The POS pays the pay code with an amount in fen; answers the stand-in's JSON. */
    public String posPay(String paySn, String amount) throws Exception {
        return post(posUrl, "{\"paySn\":\"" + paySn + "\",\"amount\":\"" + amount + "\"}");
    }

    /** A call to the stand-in as the plugin makes it (JSON with its msgType). */
    public String call(String json) throws Exception {
        return post(backendUrl, json);
    }

    private static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** Destroys the screens it opened (Robolectric keeps finished ones alive) and stops the stand-in. */
    public void close() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        opened.clear();
        backend.stop();
        System.clearProperty(EnvironmentConfig.BACKEND_URL_PROPERTY);
        Common.isPPPluginSDK = false;
    }
}
