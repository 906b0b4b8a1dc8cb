/*
 * Bound service that starts the payment screens and relays their results to the caller. onBind
 * uses Common.isPPPluginSDK to pick either LocalBinder, whose getService gives in-process callers
 * this object's payOrder and scanCodePay, or the IUmsQuickPayService Stub. Either way, a request
 * tags its Bundle with functioncode 1000 or 1001, starts WelcomeActivity or
 * ScanCodePayWebViewActivity, and stores the listener. The screens later call startService with
 * the result under EXTRA_PAY_RESULT, and onStartCommand passes it to the listener of the same
 * mode.
 */
package com.chinaums.pppay.quickpay.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.chinaums.pppay.WelcomeActivity;
import com.chinaums.pppay.app.AppInitializer;
import com.chinaums.pppay.quickpay.ScanCodePayWebViewActivity;
import com.chinaums.pppay.util.Common;

public class QuickPayService extends Service {
	public static final String EXTRA_PAY_RESULT = "pay_result";
	/**
	 * Only the latest listener per mode is kept. A new request replaces it, so a result for an
	 * earlier request goes to whichever listener is stored when it arrives.
	 */
	private UmsQuickPayResultListener mLocalResultListener;
	private UnbindCallback unbindCallback;
	private IUmsQuickPayResultListener mResultListener;
	private LocalBinder mLocalBinder = new LocalBinder();


	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.init(getApplicationContext());
	}

	public void setUnbindCallback(UnbindCallback unbindCallback) {
		this.unbindCallback = unbindCallback;
	}

	//同步方法
	public void payOrder(Bundle bundle, UmsQuickPayResultListener result) throws RemoteException {
		if (bundle != null) {
			bundle.putInt("functioncode", 1000);
			startQuickPayActivity(bundle);
		}

		// Stored even when bundle is null and no activity was started.
		mLocalResultListener = result;
	}

	//同步方法,扫码主动
	public void scanCodePay(Bundle bundle, UmsQuickPayResultListener result) throws RemoteException {
		if (bundle != null) {
			// ScanCodePayWebViewActivity rejects any functioncode other than 1001.
			bundle.putInt("functioncode", 1001);
			startScanCodePayActivity(bundle);
		}

		mLocalResultListener = result;
	}

	/**
	 * Returned from onBind when isPPPluginSDK is false. It runs the same steps as the public
	 * methods but stores an IUmsQuickPayResultListener instead.
	 */
	private final IUmsQuickPayService.Stub mBinder = new IUmsQuickPayService.Stub() {
		//异步方法
		@Override
		public void payOrder(Bundle bundle, IUmsQuickPayResultListener result) throws RemoteException {
			if (bundle != null) {
				bundle.putInt("functioncode", 1000);
				startQuickPayActivity(bundle);
			}

			mResultListener = result;
		}

		//异步方法,扫码主动
		@Override
		public void scanCodePay(Bundle bundle, IUmsQuickPayResultListener result) throws RemoteException {
			if (bundle != null) {
				bundle.putInt("functioncode", 1001);
				startScanCodePayActivity(bundle);
			}

			mResultListener = result;
		}
	};

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public QuickPayService getService() {
            // Return this instance of QuickPayService so clients can call public methods
            return QuickPayService.this;
        }

		public void setUnbindListener(UnbindCallback callback) {
			QuickPayService.this.setUnbindCallback(callback);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// callResultListener reads this flag again to choose which listener to call, so it has to
		// give the same answer when the result arrives as it did here.
		if (Common.isPPPluginSDK) {
			return mLocalBinder;
		} else {
			return mBinder;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 接收页面传回的支付结果并通知调用方
		if (intent != null) {
			Bundle resultBundle = intent.getBundleExtra(EXTRA_PAY_RESULT);
			if (resultBundle != null) {
				callResultListener(resultBundle);
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver
		// the result intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (unbindCallback != null) {
			unbindCallback.onUnbind();
		}
		return super.onUnbind(intent);
	}

	/**
	 * With no listener stored, the result is dropped. A RemoteException from a remote caller that
	 * has gone away is swallowed.
	 */
	private void callResultListener(Bundle resultBundle) {
		if (Common.isPPPluginSDK) {
			if (mLocalResultListener != null) {
				mLocalResultListener.umsServiceResult(resultBundle);
			}
		} else {
			if (mResultListener != null) {
				try {
					mResultListener.umsServiceResult(resultBundle);
				} catch (RemoteException e) {
					// 调用方已断开，忽略
				}
			}
		}
	}

	private void startQuickPayActivity(Bundle bundle) {
		Intent i = new Intent(this, WelcomeActivity.class);
		i.putExtra("extra_args", bundle);
		// NEW_TASK is required to start an activity from a Service context. CLEAR_TOP closes any
		// activities above an existing instance of the target in its task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private  void startScanCodePayActivity(Bundle bundle) {
		Intent i = new Intent(this, ScanCodePayWebViewActivity.class);
		i.putExtra("extra_args", bundle);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}


	public interface  UnbindCallback {
		void onUnbind();
	}

}
