/*
 * Gives screens a shared base that reports network results through the BaseView callbacks. It
 * shows a spinner the user cannot cancel, turns each error callback into a toast, and collects
 * RxJava subscriptions so they can be dropped together. onCreate must run before any loading or
 * disposable method, because it builds the spinner and the CompositeDisposable those methods use.
 * The session helper is created on first request, while getRemote asks MyRetrofit for a service on
 * every call. callLogout combines these: it shows the spinner, sends the logout request on a new
 * thread, and on the main thread either clears the session and opens the login screen or shows the
 * server's message.
 */
package welratec.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.kaopiz.kprogresshud.KProgressHUD;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import welratec.btrackparent.BuildConfig;
import welratec.btrackparent.LoginActivity;
import welratec.btrackparent.R;
import welratec.extra.Constants;
import welratec.extra.LocaleHelper;
import welratec.extra.Utility;
import welratec.global.NetworkHelper;
import welratec.global.SessionHelper;
import welratec.remote.ApiResponse;
import welratec.remote.MyRetrofit;
import welratec.remote.VtsService;

public abstract class BaseActivity extends AppCompatActivity implements BaseView {
    private SessionHelper helper;
    /**
     * Spinner built in onCreate and shared by showLoading, hideLoading and showProgressDialog, so
     * any of them can close what another opened.
     */
    private KProgressHUD progress;
    private ActionBar actionBar;
    /**
     * Holds subscriptions passed to addToDisposable. clearDisposable and onDestroy clear it, and
     * clear leaves it usable for new additions.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Set to this in onCreate and used as the context for toasts, the spinner, dialogs and
     * intents, so those calls need onCreate to have run first.
     */
    private AppCompatActivity baseContext;

    /**
     * Language code from the last logout reply that had a non-null lngCode. It stays "en" until
     * then and keeps its value between calls, and it decides whether lngMessage may replace the
     * message.
     */
    private String sUserLanguageCode = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseContext = this;
        compositeDisposable = new CompositeDisposable();
        // With setCancellable(false) the user cannot dismiss the spinner, so code must close it
        // through hideLoading or showProgressDialog(false); a dim amount of 0 leaves the screen
        // behind it undarkened.
        progress = new KProgressHUD(baseContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.0f);
    }

    public boolean isInternetAvailable() {
        return NetworkHelper.isNetworkAvailable(baseContext);
    }

    public void openSettingDialog() {
        NetworkHelper.openInternetDialog(this);
    }

    /**
     * Created on the first call and reused afterwards, so every caller in this activity shares one
     * SessionHelper.
     */
    public SessionHelper getHelper() {
        if (helper == null) {
            helper = new SessionHelper(this);
        }
        return helper;
    }

    public VtsService getRemote() {
        // Retrofit's create builds a new VtsService proxy on each call, from whatever instance
        // MyRetrofit returns for this context.
        return MyRetrofit.INSTANCE.getInstance(baseContext).create(VtsService.class);
    }

    @Override
    public void makeToast(String message) {
        // Any exception from building or showing the toast is printed and swallowed, so a failed
        // toast never stops the caller.
        try {
            Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context with LocaleHelper before the activity uses it, so resources
        // read later, such as the toast strings, come from the returned context.
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(newBase));
    }

    @Override
    public void makeServerErrorToast() {
        makeToast(getString(R.string.oops_something_wrong));
    }

    @Override
    public void showLoading() {
        // The isShowing check makes repeated calls harmless: a second showLoading while the
        // spinner is up does nothing.
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    @Override
    public void hideLoading() {
        showProgressDialog(false);
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void onUnknownError(String message) {
        makeToast(message);
    }

    @Override
    public void onResponseNull() {
        makeToast(getString(R.string.improper_data));
    }

    @Override
    public void addToDisposable(Disposable disposable) {
        this.compositeDisposable.add(disposable);
    }

    public void clearDisposable() {
        // Disposes every held subscription, and unlike dispose it keeps the container open for
        // later addToDisposable calls.
        compositeDisposable.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending subscriptions when the screen is destroyed, so their callbacks stop
        // once the activity is gone.
        compositeDisposable.clear();
    }

    @Override
    public void onTimeout() {
        makeToast(getString(R.string.server_timeout));
    }

    @Override
    public void onNetworkError() {
        makeToast(getString(R.string.failed_to_connect));
    }

    @Override
    public void onMessageNull() {
        makeToast(getString(R.string.oops_something_wrong));
    }

    /**
     * Shows or dismisses the spinner the same way showLoading and hideLoading do, chosen by the
     * flag, and prints and ignores any exception from the spinner.
     */
    public void showProgressDialog(boolean enabled) {
        try {
            if (enabled) {
                if (!progress.isShowing()) {
                    progress.show();
                }
            } else {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can change permissions.
     * The package: URI selects this app, and the flags start the screen in a new task that stays
     * out of history and recents.
     */
    public void openAllPermissions() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Asks the user about a denied permission: the positive button closes the dialog and opens app
     * settings through openAllPermissions, and the negative button only closes it.
     */
    public void promptSettings() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(baseContext);
        alertDialog.setTitle(getBaseContext().getString(R.string.unable_login));
        alertDialog.setMessage(getBaseContext().getString(R.string.denied_permission));
        alertDialog.setPositiveButton(getBaseContext().getString(R.string.go_to_settings), (dialog, which) -> {
            dialog.dismiss();
            openAllPermissions();
        });
        alertDialog.setNegativeButton(getBaseContext().getString(R.string.cancel), null);
        alertDialog.show();
    }

    public void openNewActivity(Class<?> clazz) {
        Intent intent = new Intent(baseContext, clazz);
        startActivity(intent);
    }

    public void makeLongToast(String message) {
        Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Sends the logout request with the stored parent id, user id, IMEI, password id and FCM
     * token. The request runs on a new thread and the reply is handled on the main thread, where
     * the spinner is turned off before any branch runs.
     */
    public void callLogout() {
        try {
            showProgressDialog(true);
            getRemote().doLogout("doSchoolParentLogin", getHelper().getParentId(), getHelper().getUserId(), getHelper().getIMEI(), getHelper().getPasswordId(), null, null, getHelper().getFCMToken(), null, null, Constants.PROJECT_ID, BuildConfig.VERSION_NAME, true).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<ApiResponse>(this) {
                @Override
                public void onSubscribe(Disposable disposable) {
                    super.onSubscribe(disposable);
                }

                @Override
                public void onNext(ApiResponse apiResponse) {
                    super.onNext(apiResponse);
                    try {
                        showProgressDialog(false);
                        if (apiResponse == null) {
                            return;
                        }
                        // result picks the branch: "SUCCESS" ends the session only when isSuccess
                        // is also true, and "FAIL" or any other value shows a message. For
                        // example, "FAIL" with an empty message while the code is "en" shows the
                        // oops_something_wrong_server text.
                        switch (apiResponse.result) {
                            case "SUCCESS":
                                showProgressDialog(false);
                                if (apiResponse.isSuccess()) {
                                    // The FCM token goes only when the logout succeeds.
                                    Utility.Companion.deleteFcmToken();
                                    // The session is cleared before LoginActivity opens, and
                                    // finish removes this screen so Back does not return to it.
                                    getHelper().logout();
                                    openNewActivity(LoginActivity.class);
                                    finish();
                                }
                                break;
                            case "FAIL":
                                try {
                                    String strMessage = apiResponse.getMessage();
                                    if (strMessage == null || strMessage.equals("")) {
                                        strMessage = getResources().getString(R.string.oops_something_wrong_server);
                                    }
                                    // A null lngCode keeps the earlier code, so the check below
                                    // may use a code from a previous reply.
                                    if (apiResponse.lngCode != null) {
                                        sUserLanguageCode = apiResponse.lngCode;
                                    }
                                    // For any code other than "en", lngMessage replaces the
                                    // message only if the device supports that language. Otherwise
                                    // the message is shown.
                                    if (!sUserLanguageCode.equals("en")) {
                                        if (Utility.Companion.isLanguageAvailableInMobile(sUserLanguageCode)) {
                                            if (apiResponse.lngMessage != null) {
                                                strMessage = apiResponse.lngMessage;
                                            }
                                            makeLongToast(strMessage);
                                        } else {
                                            //Language Not Available At Mobile End
                                            makeLongToast(strMessage);
                                        }
                                    } else {
                                        makeLongToast(strMessage);
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                break;
                            // Chooses the message the same way as "FAIL", except that a non-"en"
                            // code the device does not support shows no toast.
                            default:
                                String message = apiResponse.getMessage();
                                if (message == null || message.equalsIgnoreCase("")) {
                                    message = getResources().getString(R.string.oops_something_wrong_server);
                                }
                                if (apiResponse.lngCode != null) {
                                    sUserLanguageCode = apiResponse.lngCode;
                                }
                                if (!sUserLanguageCode.equals("en")) {
                                    //Language must be supported to show Language Message
                                    if (Utility.Companion.isLanguageAvailableInMobile(sUserLanguageCode)) {
                                        if (apiResponse.lngMessage != null) {
                                            message = apiResponse.lngMessage;
                                        }
                                        makeLongToast(message);
                                    } else {
                                        //Language Not Available At Mobile End
                                    }
                                } else {
                                    makeLongToast(message);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception while handling the reply is printed and replaced by a
                        // generic toast.
                        e.printStackTrace();
                        makeToast(getString(R.string.oops_something_wrong));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindToolBar() {
        try {
            // Needs a view with id toolbar in the layout. If it is missing, setNavigationIcon
            // throws, the exception is printed and actionBar stays null.
            Toolbar toolbar = findViewById(com.welratec.btrackparent.R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_back);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Has an effect only after bindToolBar has set actionBar; before that it does nothing.
     */
    public void displayHomeButton() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
