/*
 * Gives fragments the same BaseView behaviour as BaseActivity, bound to the host activity.
 * onAttach stores the host as mContext when it is a BaseActivity and builds the session helper,
 * disposable container and spinner from it. Most error callbacks forward to the host, so their
 * toasts come from BaseActivity, and they are skipped when mContext is null. callLogout sends the
 * same logout request as the activity. On success it clears the session, may reset the base URL,
 * records the activation flag and opens ActivationActivity before finishing the host.
 */
package welratec.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import welratec.btrackparent.ActivationActivity;
import welratec.btrackparent.BuildConfig;
import welratec.btrackparent.R;
import welratec.extra.Constants;
import welratec.extra.Utility;
import welratec.global.NetworkHelper;
import welratec.global.SessionHelper;
import welratec.remote.ApiResponse;
import welratec.remote.MyRetrofit;
import welratec.remote.VtsService;

public abstract class BaseFragment extends Fragment implements BaseView {

    /**
     * Host activity. It is set only when the attaching context is a BaseActivity; otherwise it
     * stays null and the forwarding callbacks do nothing.
     */
    public BaseActivity mContext;
    private CompositeDisposable compositeDisposable;
    private SessionHelper helper;
    private Gson gson;
    private KProgressHUD progress;
    private Disposable disposableLogout;
    /**
     * Same role as in BaseActivity, but held per fragment: the last non-null lngCode from a logout
     * reply, starting at "en".
     */
    private String sUserLanguageCode = "en";

    @Override
    public void onAttach(Context context) {
        // A retained instance lives on when the host is re-created, and onAttach runs again for
        // each new host, rebuilding the helper, container and spinner against it.
        setRetainInstance(true);
        // Makes the host call this fragment's options-menu callbacks.
        setHasOptionsMenu(true);
        if (context instanceof BaseActivity) {
            mContext = (BaseActivity) context;
        }
        helper = new SessionHelper(mContext);
        compositeDisposable = new CompositeDisposable();
        progress = new KProgressHUD(mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.0f);
        super.onAttach(context);
    }

    /**
     * Sets the host action bar title and clears its subtitle. A missing action bar is skipped, and
     * any exception is printed.
     */
    public void setTitle(String title) {
        try {
            ActionBar actionBar = mContext.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                actionBar.setSubtitle(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VtsService getRemote() {
        // Builds a VtsService from the Retrofit instance MyRetrofit returns for the host context,
        // on every call.
        return MyRetrofit.INSTANCE.getInstance(mContext).create(VtsService.class);
    }

    @Override
    public void makeToast(String message) {
        try {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void makeServerErrorToast() {
        // Forwards to the host, so the toast text and locale come from BaseActivity.
        if (mContext != null) {
            mContext.makeServerErrorToast();
        }
    }

    @Override
    public void showLoading() {
        // The isShowing check keeps repeated calls from showing the spinner twice.
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    @Override
    public void hideLoading() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void onUnknownError(String message) {
        if (mContext != null) {
            mContext.onUnknownError(message);
        }
    }

    @Override
    public void onMessageNull() {
        if (mContext != null) {
            mContext.onMessageNull();
        }
    }

    @Override
    public void onResponseNull() {
        if (mContext != null) {
            mContext.onResponseNull();
        }
    }

    @Override
    public void addToDisposable(Disposable disposable) {
        this.compositeDisposable.add(disposable);
    }

    @Override
    public void onTimeout() {
        if (mContext != null) {
            mContext.onTimeout();
        }
    }

    @Override
    public void onNetworkError() {
        if (mContext != null) {
            mContext.onNetworkError();
        }
    }

    private void makeLongToast(final String message) {
        // Uses getActivity rather than mContext as the toast context.
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    public boolean isInternetAvailable() {
        // Returns false without checking the network when no BaseActivity host is set.
        return mContext != null && NetworkHelper.isNetworkAvailable(mContext);
    }

    public void openSettingDialog() {
        NetworkHelper.openInternetDialog(getActivity());
    }

    /**
     * onAttach normally sets helper, so this lazy path runs only if the method is called before
     * attach.
     */
    public SessionHelper getHelper() {
        if (helper == null) {
            helper = new SessionHelper(mContext);
        }
        return helper;
    }

    public Gson getGson() {
        // Built once on the first call and reused afterwards.
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public void serverErrorToast() {
        // Unlike the forwarded callbacks, this toasts directly, with the server-error text read
        // from the host.
        makeToast(mContext.getString(R.string.oops_something_wrong_server));
    }

    /**
     * isActivate is stored in the session after logout. When it is false, the base URL is first
     * reset to the default through MyRetrofit.
     */
    public void callLogout(boolean isActivate) {
        try {
            showLoading();
            getRemote().doLogout("doSchoolParentLogin", getHelper().getParentId(), getHelper().getUserId(), getHelper().getIMEI(), getHelper().getPasswordId(), null, null, getHelper().getFCMToken(), null, null, Constants.PROJECT_ID, BuildConfig.VERSION_NAME, true).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<ApiResponse>(this) {
                @Override
                public void onSubscribe(Disposable disposable) {
                    super.onSubscribe(disposable);
                }

                @Override
                public void onNext(ApiResponse apiResponse) {
                    super.onNext(apiResponse);
                    // A null reply is ignored.
                    if (apiResponse != null) {
                        try {
                            switch (apiResponse.getResult()) {
                                case "SUCCESS":
                                    // The FCM token goes only when the logout succeeds. The session
                                    // is cleared before the URL reset and before the activation
                                    // flag is written.
                                    Utility.Companion.deleteFcmToken();
                                    getHelper().logout();
                                    // For example, callLogout(false) resets the URL and stores
                                    // false, while callLogout(true) keeps the current URL and
                                    // stores true.
                                    if (!isActivate) {
                                        MyRetrofit.INSTANCE.setDefaultUrl(mContext);
                                    }
                                    getHelper().addActivation(isActivate);
                                    // ActivationActivity starts from the fragment, and then the
                                    // host finishes so it is not left beneath the new screen.
                                    startActivity(new Intent(getActivity(), ActivationActivity.class));
                                    mContext.finish();
                                    break;
                                case "FAIL":
                                    try {
                                        String strMessage = apiResponse.getMessage();
                                        if (strMessage == null || strMessage.equals("")) {
                                            strMessage = getResources().getString(R.string.oops_something_wrong_server);
                                        }
                                        if (apiResponse.lngCode != null) {
                                            sUserLanguageCode = apiResponse.lngCode;
                                        }
                                        // For any code other than "en", lngMessage is used only if
                                        // the device supports that language. Otherwise the message
                                        // is shown.
                                        if (!sUserLanguageCode.equals("en")) {
                                            //Language must be supported to show Language Message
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
                                // Chooses the message the same way as "FAIL", but a non-"en" code
                                // the device does not support shows nothing.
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
                            e.printStackTrace();
                            // Any exception while handling the reply is printed and replaced by a
                            // generic toast read from the host.
                            makeToast(mContext.getString(R.string.oops_something_wrong));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposableLogout != null) disposableLogout.dispose();
        // Closes the spinner as the view is torn down so it does not stay up over the host after
        // the fragment's view is gone.
        hideLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose, unlike clear, also closes the container, so anything added later is disposed at
        // once. A later onAttach creates a fresh container.
        if (this.compositeDisposable != null) compositeDisposable.dispose();
    }
}
