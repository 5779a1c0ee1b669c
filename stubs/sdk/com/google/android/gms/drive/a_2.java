// Stands in for the Drive entry point: its app-folder scope.
package com.google.android.gms.drive;

public class a_2 {
    public static final String c = "drive.appfolder";
}
