/*
 * Installs the trust-root bundle shipped in the app's assets at the path Paths.caBundle gives,
 * copying into a .new file beside it and renaming that over the target.
 */
package com.vallevia.droid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Roots {
    private Roots() {
    }

    static void ensure(Context context) throws IOException {
        File target = Paths.caBundle(context);
        InputStream in = context.getAssets().open("cacert.pem");
        try {
            byte[] buffer = new byte[16384];
            long size = 0;
            File temp = new File(target.getPath() + ".new");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    size += read;
                }
                // Forces the copy to storage before the rename, so the target is not replaced by a
                // file whose bytes are still unwritten.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // An empty asset is rejected and any existing target is left in place.
            if (size == 0) {
                temp.delete();
                throw new IOException("the bundled trust roots are empty");
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("cannot install the trust roots");
            }
        } finally {
            in.close();
        }
    }
}
