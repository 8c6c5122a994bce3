/*
 * Reports whether the device has any connected network and, when it has none, shows a dialog that
 * lets the user jump to the system settings screen. The check walks every network the
 * ConnectivityManager knows and stops at the first one in the CONNECTED state. The dialog is
 * built, sized and shown in a single call.
 */
package welratec.global;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import welratec.btrackparent.R;

/**
 * helper to check network and open internet dialog
 */
public class NetworkHelper {

    //check network available or not
    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connect = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 21 networks are listed through Network handles; older versions read the
        // NetworkInfo array directly, which is guarded against null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connect.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks) {
                // getNetworkInfo can return null for a network that has gone away, hence the null
                // check.
                networkInfo = connect.getNetworkInfo(mNetwork);
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            if (connect != null) {
                NetworkInfo[] info = connect.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        // No connected network, or an empty list of networks, gives false.
        return false;
    }

    /*-- -- Function to open Alert Dialog--  */
    public static void openInternetDialog(final Context mContext) {
        // no internet
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, R.style.MyDialogStyle);
        alertDialog.setTitle(mContext.getString(R.string.network_connection));
        alertDialog.setMessage(mContext.getString(R.string.internet_connection_not_availableno));
        alertDialog.setPositiveButton(mContext.getString(R.string.settings),
                (dialog, which) -> {
                    // Opens the general settings screen; the new-task flag lets startActivity work
                    // even when mContext is not an activity.
                    Intent i = new Intent(Settings.ACTION_SETTINGS);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                });

        // Setting negative "OK" button
        alertDialog.setNegativeButton(mContext.getString(R.string.ok), (dialog, which) -> dialog.dismiss());

        // Showing Alert Message
        AlertDialog dialog = alertDialog.create();
        // The layout is set after create and before show, because the dialog's window exists only
        // once create has run.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
