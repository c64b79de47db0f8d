// Stand-in for SnappyDB's DBFactory: opens the named store kept in the app's files directory.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {
    public static DB open(Context context, String name) throws SnappydbException {
        // SnappyDB opens its LevelDB store here; this stub only names a file.
        return new DB(new File(context.getFilesDir(), name + ".snappydb"));
    }
}
