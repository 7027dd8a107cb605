/*
 * Builds fixed File locations for the control socket, root socket, token, CA bundle and awg
 * directory, each resolved against the context's files directory on every call.
 */
package com.vallevia.droid;

import android.content.Context;

import java.io.File;

/** File, socket and asset paths inside the app's files dir. */
final class Paths {
    private Paths() {}

    /**
     * Bare file name, which caBundle also uses.
     */
    static final String CA_BUNDLE = "cacert.pem";

    static File socket(Context c)      { return new File(c.getFilesDir(), "ctl.sock"); }
    static File rootSocket(Context c)  { return new File(c.getFilesDir(), "rootd.sock"); }
    static File token(Context c)       { return new File(c.getFilesDir(), "ctl.token"); }
    static File caBundle(Context c)    { return new File(c.getFilesDir(), CA_BUNDLE); }
    static File awgDir(Context c)      { return new File(c.getFilesDir(), "awg"); }
}
