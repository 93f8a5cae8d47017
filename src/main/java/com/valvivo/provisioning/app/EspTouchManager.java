/*
 * Singleton that runs Wi-Fi provisioning on a background AsyncTask. start cancels any previous
 * task, turns the name, a fixed BSSID string and the password into byte arrays, and passes them
 * with a result count of "0" and a broadcast byte of 0 as five positional parameters. On a worker
 * thread the task builds an executor from those parameters under a lock and returns its result
 * list. onPostExecute logs success or error from the first result only. The activity is held
 * weakly by each task and is refreshed by later getInstance calls.
 */
package com.valvivo.provisioning.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import c.a.a.a.b_2;
import c.a.a.a.d;
import c.a.a.a.e;
import app.net.util.a_2;
import com.valvivo.provisioning.app.c.FileLogger;

import java.lang.ref.WeakReference;
import java.util.List;

public class EspTouchManager {

	private static EspTouchManager instance;

	private EspTouchTask task;
	/**
	 * Replaced on each later getInstance call with a non-null activity, so every new task is built
	 * on the most recent one.
	 */
	private Activity activity;
	
	private EspTouchManager(Activity activity, Context appContext) {
		this.activity = activity;
	}
	
	public static EspTouchManager getInstance(Activity activity) {
		if(instance == null) {
			instance = new EspTouchManager(activity, activity.getApplicationContext());
		} else if(activity != null) {
			instance.setActivity(activity);
		}
		
		return instance;
	}
	
	private void setActivity(Activity activity) {
		this.activity = activity;
	}

    public void cancel() {
	    if(task != null) {
		    task.cancel();
	    }
    }

	public void start(String ssid, String pass) {
		// Any earlier task is cancelled before a new task replaces it in the field.
		if(task != null) {
			task.cancel();
		}
		
		task = new EspTouchTask(activity);
		
		byte[] apSsid = a_2.h(ssid);
		// The BSSID slot is filled from the fixed string "test", not from the network being
		// configured.
		byte[] apBssid = a_2.h("test");
		byte[] apPassword = a_2.h(pass);
		// doInBackground parses "0" to a count of 0; an empty array there would give -1 instead.
		byte[] taskResultCountBytes = ("0").getBytes();
		// With 0 here, the check broadcastBytes[0] == 1 in doInBackground is false.
		byte[] broadcastBytes = {0};
		
		// The order must match the indices read in doInBackground: 0 name, 1 BSSID, 2 password, 3
		// count, 4 broadcast flag.
		task.execute(apSsid, apBssid, apPassword, taskResultCountBytes, broadcastBytes);
	}
	
	private static class EspTouchTask extends AsyncTask<byte[], Void, List<d>> {
		/**
		 * Executor setup runs under this lock; cancel reads touchExecutor without it, so a cancel
		 * that comes before setup finds null and does nothing.
		 */
		private final Object lock = new Object();
		
		/**
		 * Held weakly so a running task does not keep the activity alive.
		 */
		private WeakReference<Activity> activityRef;
		private e touchExecutor;
		
		EspTouchTask(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		
		void cancel() {
			if(touchExecutor != null) {
				// interrupts the running provisioning
				touchExecutor.a();
			}
		}
		
		@Override
        protected List<d> doInBackground(byte[]... params) {

			Activity activity = activityRef.get();
            int taskResultCount;

            synchronized (lock) {

                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] taskResultCountBytes = params[3];
                byte[] broadcastBytes = params[4];

                taskResultCount = taskResultCountBytes.length == 0 ? -1 :
                        Integer.parseInt(new String(taskResultCountBytes));

                Context context = activity.getApplicationContext();

                touchExecutor = new b_2(apSsid, apBssid, apPassword, context);

                // broadcast flag taken from the last parameter
                touchExecutor.c(broadcastBytes[0] == 1);
            }

            // runs provisioning and waits for the given number of results
            return touchExecutor.b(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<d> result) {
            Activity activity = activityRef.get();

            // A null result ends here without logging, and only element 0 of a non-empty list is
            // examined.
            if (result == null) {
                return;
            }

            d firstResult = result.get(0);

            // a() reports cancellation, c() reports success
            if(!firstResult.a()) {

                if(firstResult.c()) {
                    FileLogger.log("ESPTouchManager","ON ESP TOUCH SUCCESS");
                } else {
                    FileLogger.log("ESPTouchManager","ON ESP TOUCH ERROR");
                }
            }
        }
	}
}
