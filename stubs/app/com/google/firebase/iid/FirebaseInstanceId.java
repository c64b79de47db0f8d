// Stand-in for Firebase Instance ID: a token made once per install and kept in the app's
// preferences until deleteInstanceId() forgets it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.valbenia.engbird.MainApplication;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return MainApplication.getContext().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs().edit().putString("token", token).commit();
        }
        // The task is already complete here, unlike Firebase, whose task finishes later once its
        // servers answer.
        return Tasks.forResult(new InstanceIdResult(token));
    }

    public void deleteInstanceId() throws IOException {
        prefs().edit().remove("token").commit();
    }
}
