/*
 * Decides whether the app runs as free or premium. It checks whether the key package is installed
 * and, only when the static check flag is on, confirms the key through a bound remote service. The
 * constructor sets the first state from the package check. consultKey then binds on a background
 * thread, and the connection callback reads the key source and version, sets PREMIUM_VERIFIED or
 * INVALID, unbinds and stops the service. getState repeats the package check on each call, so the
 * state can move from FREE to PREMIUM later but never goes back to FREE.
 */
package nitro.phonestats.core.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import nitro.phonestats.key.IDroidStatsKey;

public class PremiumActivator {
	private static final String INTENT = "nitro.phonestats.key.IDroidStatsKey";

	/**
	 * Nothing in this class sets this to true, so the constructor skips consultKey and the state
	 * stays FREE or PREMIUM.
	 */
	private static boolean LICENCE_CHECK = false;

	public enum PremiumState {
		FREE, PREMIUM,

		PREMIUM_VERIFIED,

		INVALID,

	};

	private PremiumState state = PremiumState.FREE;

	private IDroidStatsKey service = null;

	private String keySource = null;
	private String keyVersion = null;

	/**
	 * The callback writes state, keySource and keyVersion. If a RemoteException is thrown, state
	 * stays PREMIUM, isConnecting stays true and the binding is kept.
	 */
	private ServiceConnection svcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = IDroidStatsKey.Stub.asInterface(binder);
			try {

				keySource = service.getKeySource();
				keyVersion = service.getKeyVersion();
				if (keySource.equals("invalid")) {
					state = PremiumState.INVALID;
				} else {
					state = PremiumState.PREMIUM_VERIFIED;
				}
				NitroUtils.longDebugToast(ctx, "key: " + keySource + " " + keyVersion);
				isConnecting = false;
				// Unbinding through this connection before stopIt releases the service once its
				// answer is read, so each bind checks the key only once.
				ctx.unbindService(this);
				stopIt();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	private Context ctx;

	/**
	 * Set to true by the binding thread when bindService succeeds and cleared by the connection
	 * callback.
	 */
	private boolean isConnecting = false;

	public PremiumActivator(Context ctx) {
		this.ctx = ctx;
		this.checkPackageState();
		if (LICENCE_CHECK)
			this.consultKey(ctx);
	}

	private void consultKey(final Context ctx) {
		// Binding happens only after the package check found the key package; a FREE state never
		// binds.
		if (state == PremiumState.PREMIUM) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					if (ctx.bindService(new Intent(INTENT), svcConn,
							Context.BIND_AUTO_CREATE)) {
						isConnecting = true;
					} else {
						// A false return means no service answered the intent, so the key counts
						// as invalid instead of staying PREMIUM.
						state = PremiumState.INVALID;
					}
				}
			});
			t.setName("PremiumCheckerServiceConnect");
			t.start();
		}
	}

	protected void stopIt() {
		ctx.stopService(new Intent(INTENT));
		service = null;
	}

	private void checkPackageState() {
		System.currentTimeMillis();
		if (state == PremiumState.FREE && NitroUtils.isPackagePresent("nitro.phonestats.key", ctx)) {
			state = PremiumState.PREMIUM;
		}
	}

	public String getKeySource() {
		return keySource;
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	public PremiumState getState() {
		checkPackageState();
		NitroUtils.log("key-State: " + state);
		return state;
	}
}
