/*
 * Keeps the Amazon Device Messaging registration id as this device's token and saves it in private
 * shared preferences, so getToken returns the last known value straight after construction.
 * updateToken, and init through it, runs register on a new thread. When messaging is enabled and
 * supported, register reads the current id, stores it if it changed and passes it to each observer
 * with a changed flag. If no id exists yet, register starts registration and notifies no one.
 */
package com.galreto.awsclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.messaging.ADM;

import java.util.HashSet;
import java.util.Set;

public class ADMTokenHelper implements ITokenHelper {
    
    private final Context                          _context;
    private final SharedPreferences                sharedPreferences;
    
    private static final String                    SHARED_PREFS_KEY_DEVICE_TOKEN = "deviceToken";
    private static final String                    LOG_TAG = ADMTokenHelper.class.getSimpleName();
    private static final String SHARED_PREFS_FILE_NAME =
            ADMTokenHelper.class.getName();

    /**
     * Volatile so getToken on any thread sees what the background register thread last wrote; an
     * empty string means no token is known yet.
     */
    private volatile String                        deviceToken                   = "";
    
    /**
     * Changed in addTokenUpdateObserver and walked in register, both synchronized on this object,
     * so adding never overlaps a notification pass.
     */
    private Set<ITokenUpdateObserver>              updateObservers;

    public ADMTokenHelper(Context context, String projectNumber) {
        this._context = context;
        sharedPreferences = _context.getSharedPreferences(SHARED_PREFS_FILE_NAME,
                      Context.MODE_PRIVATE);      
        deviceToken = sharedPreferences.getString(SHARED_PREFS_KEY_DEVICE_TOKEN, "");
        updateObservers = new HashSet<ITokenUpdateObserver>();
    }

    public void init() {
        updateToken();
    }

    @Override
    public synchronized void updateToken() {
        final Thread registerThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                register();
            }
        });
        registerThread.start();
    }
    
    @Override
    public synchronized void addTokenUpdateObserver(ITokenUpdateObserver updateObserverIn) {
        updateObservers.add(updateObserverIn);
    }
    
    @Override
    public String getToken() {
        return deviceToken;
    }

    private synchronized void register() {
        Log.i("ADMTokenHelper","register");
        if (AwsConfig.ADM_ENABLED) {
            ADM adm = new ADM(_context);
            if (adm.isSupported()) {
                final String currentRegistrationId = deviceToken;
          
                  final String token = adm.getRegistrationId();
                    Log.i("ADMTokenHelper","register1");
                  if (token == null)
                  {
                      // No id yet: this asks ADM to begin registering and returns without changing
                      // the token or calling observers.
                      adm.startRegister();
                  }
                  else
                  {
                  // Compared with the token loaded from preferences, so an id that is the same
                  // across restarts gives false.
                  final boolean tokenUpdateRequired = !token.equals(currentRegistrationId);
                  if (tokenUpdateRequired) {
                    Log.d(LOG_TAG, "ADM Device Token changed from: " + currentRegistrationId);
                    deviceToken = token;
                    sharedPreferences.edit().putString(SHARED_PREFS_KEY_DEVICE_TOKEN, this.deviceToken).apply();
                  }
                  // Observers are called after every successful read, not only on change; the flag
                  // tells them which case it is.
                  for (ITokenUpdateObserver updateObserverItr : updateObservers) {
                    updateObserverItr.onTokenUpdate(deviceToken, tokenUpdateRequired);
                  }
                  }
            }
            Log.i("ADMTokenHelper","end");
          }
    }
      

    @SuppressWarnings("unused")
    private void unregister() {
    }
}
