/*
 * Watches the radio log for call-end causes on platforms below Jelly Bean and hands each matching
 * log line to a listener, along with whether a call went off-hook since the last ringing state.
 * The constructor sets up the telephony manager and a call-state listener only below Jelly Bean.
 * startLogScan starts a background thread that runs the logcat reader and registers for call-state
 * changes; stopLogScan interrupts that thread and unregisters. The call-state callback writes
 * wasOffHook and the scan thread reads it. On Jelly Bean and later each method only logs a
 * warning.
 */
package com.ralnonex.lib.manager;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class EndCauseManager {
	/**
	 * Receives each raw radio log line containing LAST_CALL_FAIL_CAUSE, and parses it itself if
	 * needed; it is invoked on the scan thread, not on the thread that called startLogScan.
	 */
	public interface EndCauseListener{
		public void onCause(String causeMsg, boolean wasOffHook);
	}

	private static final String TAG = "EndCauseManager";

	private Context mContext;
	private static boolean DEBUG = true;
	private EndCauseListener mEndCauseListener;

	/**
	 * Set true on OFFHOOK and false on RINGING, then passed unchanged with every onCause call.
	 */
	private boolean wasOffHook;
	private Thread mEndCauseThread;
	
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	
	private Runnable endCauseRunnable = new Runnable() {
	    
	  @Override
	  public void run() {
	    Process process = null;
	    try {
	        // Clears the radio buffer first, so lines logged before this scan started are not
	        // reported.
	        Runtime.getRuntime().exec("logcat -b radio -c");

	        String cmd = "logcat -b radio";
	      
	      process = Runtime.getRuntime().exec(cmd);

	      BufferedReader reader = new BufferedReader(
	              new InputStreamReader(process.getInputStream()));

	      String line;

	      // The loop ends when stopLogScan interrupts the thread or the stream ends; the finally block
	      // then destroys the logcat process.
	      while (!Thread.currentThread().isInterrupted()) {
	        
	        line = reader.readLine();

	        // readLine returns null at end of stream, which ends the scan.
	        if (line == null) {
	          break;
	        }
	        if (line!= null && line.contains("LAST_CALL_FAIL_CAUSE")) {
	          if (mEndCauseListener != null) {
	            mEndCauseListener.onCause(line, wasOffHook);
	          }
	          if (DEBUG) {
              Log.i(TAG, "line = " + line + ", wasOffHook");
	          }
	        }

	      }
	    } catch (IOException e) {
	      // A failing exec or read ends the scan, and the error is only logged.
	      if (DEBUG) {
	        Log.e(TAG, "Can't get radio log", e);
	      }

	    } finally {
	      if (process != null) {
        process.destroy();
	      }
	    }



	  }
	};
	
	public EndCauseManager(Context context, EndCauseListener listener) {
	  if (DEBUG) {
	    Log.d(TAG, "constructor");
	  }
		
		// Below Jelly Bean only; otherwise every field stays null, and startLogScan and
		// stopLogScan check the same condition so they never touch them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		  mEndCauseListener = listener;
		  mContext = context;
		  mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	
		  mPhoneStateListener = new PhoneStateListener() {
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber) {
		      // OFFHOOK sets the flag; RINGING, the start of a new incoming call, clears it.
		      switch (state) {
		        case TelephonyManager.CALL_STATE_OFFHOOK:
		        wasOffHook = true;    
		        break;
		        case TelephonyManager.CALL_STATE_RINGING:
		        wasOffHook = false;
		        break;
		      }
		      super.onCallStateChanged(state, incomingNumber);
		    }
		  };
		} else {
		  if (DEBUG) {
        Log.w(TAG, "Log scanning doesn't work on Android >= 4.1");
		  }
		}
	}
	
	public void startLogScan() {
  if (DEBUG) {
	    Log.d(TAG, "startLogScan");
	  }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      // A Thread object cannot be started twice, so a fresh one is made whenever the field is null
      // or the previous scan has ended or been stopped.
      if (mEndCauseThread == null || !mEndCauseThread.isAlive() || mEndCauseThread.isInterrupted()) {
        mEndCauseThread = new Thread(endCauseRunnable);
	      mEndCauseThread.start();
	    }
	
	  if (DEBUG) {
      Log.d(TAG, " mThread is alive after start = " + mEndCauseThread.isAlive());
      Log.d(TAG, " mThread mEndCauseThread.getState() after start = " + mEndCauseThread.getState());
	  }
	
	    // Registers for call-state changes on every call, even when a still-running thread was
	    // kept.
	    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	  } else {
  if (DEBUG) {
	        Log.w(TAG, "Log scanning doesn't work on Android >= 4.1");
	      }
	    }

	}
	
	public void stopLogScan() {
	  if (DEBUG) {
	    Log.d(TAG, "stopLogScan");
	  }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      if (mEndCauseThread != null) {
        // The read loop checks the interrupt flag only between lines, so a thread blocked in
        // readLine stops only after the next line arrives or the stream ends.
        mEndCauseThread.interrupt();
      }
	    // With LISTEN_NONE no more state changes arrive, so wasOffHook keeps its last value.
	    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	  } else {
  if (DEBUG) {
	        Log.w(TAG, "Log scanning doesn't work on Android >= 4.1");
	      }
	    }

	}
	
}
