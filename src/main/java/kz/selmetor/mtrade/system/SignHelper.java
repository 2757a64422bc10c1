package kz.selmetor.mtrade.system;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.exception.CSPException;
import kz.selmetor.trade.simulator.R;

/**
 * Installs the crypto provider's files and the user's key containers (PKCS#12 files) through the
 * TumarCSP library.
 */
public class SignHelper {
    /** The provider's error for a container that does not open with the given password. */
    private static final int WRONG_PASSWORD = 0x8010006B;

    /**
     * Set only by installLicense; installNewKey copies into it, so installLicense must have run
     * earlier in this process.
     */
    private static File filesDir;

    /**
     * Copies the files that the crypto provider reads from the raw resources into the app's files
     * folder, where installed keys are kept too. Files already there are kept.
     */
    public static void installLicense(Context context) {
        filesDir = context.getFilesDir();
        int[] ids = {R.raw.server_pub, R.raw.template, R.raw.tmp_settings};
        for (int id : ids) {
            File file = new File(filesDir, context.getResources().getResourceEntryName(id));
            // Existing files are never overwritten, so a changed resource reaches only devices
            // where the file is still absent.
            if (!file.exists()) {
                copy(context.getResources().openRawResource(id), file);
            }
        }
    }

    /**
     * @return a key file (.p12) in the device's Download folder, or null
     */
    public static File findNewKey() {
        // listFiles gives null when the folder is missing or unreadable, hence the check below.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            for (File file : files) {
                // The first match in listing order is taken, and that order is unspecified; the
                // extension test ignores case.
                if (file.getName().toLowerCase().endsWith(".p12")) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Opens the key container with its password and moves it into the app's files folder.
     *
     * @return the number of keys installed; -1 the file can't be read or copied, -2 it holds no
     * key, -3 wrong password
     */
    public static int installNewKey(File keyFile, String password) {
        String url = UtilCM.getUrl("file://" + keyFile.getAbsolutePath(), password, LibraryWrapper.URL_PASS);
        int keys;
        try {
            Number hProv = TumarCspFunctions.cpAcquireContext(url, 0, LibraryWrapper.PV_TABLE);
            keys = new KeyParams(hProv).getLength();
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        } catch (CSPException e) {
            // errorRes may be null; any provider error other than a wrong password is reported as
            // unreadable (-1).
            return e.errorRes != null && e.errorRes.getError() == WRONG_PASSWORD ? -3 : -1;
        } catch (Exception e) {
            return -1;
        }
        // Checked before copying, so a container with no key is neither installed nor removed from
        // Download.
        if (keys == 0) {
            return -2;
        }
        try {
            copy(new FileInputStream(keyFile), new File(filesDir, keyFile.getName()));
        } catch (Exception e) {
            return -1;
        }
        // The original is removed only after the copy succeeded; the result of delete is ignored.
        removeFile(keyFile);
        return keys;
    }

    public static void removeFile(File file) {
        file.delete();
    }

    /**
     * Closes both streams on success; any I/O failure is rethrown unchecked, which installNewKey
     * turns into -1 and installLicense lets through.
     */
    private static void copy(InputStream input, File file) {
        try {
            OutputStream output = new FileOutputStream(file);
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.close();
            input.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
