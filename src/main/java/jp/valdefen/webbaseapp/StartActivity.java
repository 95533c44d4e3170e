/*
 * Hosts a hybrid game screen: a WebView that shows the game's pages sits over a Unity player view,
 * with a VideoView for movies, a static MediaPlayer for BGM and a SoundPool for sound effects
 * alongside them. Page JavaScript calls native code through the JavascriptInterface that is added
 * as "android" on every page start. Native code answers by loading "javascript:" URLs built by
 * getJavascriptCodeString, which call functions on the page's Calamity2 or Calamity2Unity objects.
 * Unity calls public methods such as playSE, playBGM and openUnityViewComplete, and native code
 * drives Unity with UnitySendMessage to "SceneManager". Startup waits for two signals, the splash
 * thread finishing and Unity's init callback or the first non-file page finishing, and whichever
 * comes second loads the start page.
 */
package jp.valdefen.webbaseapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melvinix.tcosew.CocoliyActivity;
import com.github.droidfu.concurrent.BetterAsyncTask;
import com.github.droidfu.imageloader.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.calamity2.R;
import jp.valdefen.config.Config;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.dialog.KeydownMenuDialog;
import jp.valdefen.dialog.KeydownMenuDialogItemData;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.inappbilling.BillingService;
import jp.valdefen.inappbilling.Consts;
import jp.valdefen.inappbilling.PurchaseObserver;
import jp.valdefen.inappbilling.ResponseHandler;
import jp.valdefen.libs.GuestCheckinInfo;
import jp.valdefen.libs.MyUncaughtExceptionHandler;
import jp.valdefen.libs.inmem.InmemBundleDLService;
import jp.valdefen.libs.inmem.InmemCacheController;
import jp.valdefen.libs.inmem.InmemWRR;
import jp.valdefen.libs.inmem.InmemWebResourceData;
import jp.valdefen.libs.sound.SoundLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTaskCallback;
import jp.valdefen.libs.webkit.ValdefenWebChromeClient;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.network.PostLocationAsGuestAsyncTask;
import jp.valdefen.network.PostLocationAsGuestAsyncTaskDelegate;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.StringUtil;
import jp.valdefen.util.gcmtest.GCMUtil;
import jp.valdefen.view.DetectableKeyboardEventLayout;
import jp.valdefen.view.LoadingPanel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the delegate callbacks of the location-posting tasks, the sound unload task and the
 * in-memory cache wipe, so each of those results comes back into this activity.
 */
public class StartActivity extends ValdefenActivity implements View.OnClickListener, PostLocationAsyncTaskDelegate, DetectableKeyboardEventLayout.KeyboardListener, PostLocationAsGuestAsyncTaskDelegate,
        SoundUnLoadTaskCallback,
        InmemCacheController.InmemDeleteAllAsyncCallback {

    /** for debug */
    private static final String TAG = "StartActivity";

    /**
     * Name of the page-side JavaScript object that receives app callbacks through
     * getAppJavascriptCodeString. The generated code calls it only if the page has defined it.
     */
    private static final String JAVASCRIPT_OBJECT_NAME = "Calamity2";

    /**
     * Page-side object for results that come from Unity, used through getUnityJavascriptCodeString
     * for battle, quest, mini-game and view open/close results.
     */
    private static final String JAVASCRIPT_UNITY_OBJECT_NAME = "Calamity2Unity";

    /** URL for reading black bg */
    private static final String URL_BLACKOUT_PAGE = "file:///android_asset/black.html";

    /**
     * Item ids for the long-press menu dialog, dispatched in showKeydownMenuDialog. They have the
     * same values as the options-menu ids below.
     */
    private final static int KEYDOWN_MENU_ID_GOTOTOP = 9;

    private final static int KEYDOWN_MENU_ID_RELOAD = 8;

    private final static int KEYDOWN_MENU_ID_APP_END = 5;

    /**
     * Options-menu item ids. onPrepareOptionsMenu enables and disables items by position (0 and
     * 1), so the add order in onCreateOptionsMenu matters there, not these values.
     */
    private final static int MENU_ID_GOTOTOP = 9;

    private final static int MENU_ID_RELOAD = 8;

    private final static int MENU_ID_APP_END = 5;

    /**
     * Negative codes that playSE returns instead of a SoundPool stream id. stopSE ignores ids
     * equal to these, so a failed play result that is passed back to it does nothing.
     */
    private static final int PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND = -2;

    private static final int PLAY_SE_RESULT_ERROR = -3;

    /** サウンドスロット数 */
    private static final int MAX_SLOT_ID = 67;

    /**
     * Layer type set by reflection on the WebView while a movie plays. pauseVideoView,
     * releaseVideoView and movie completion switch back to mLayerType, the type read at creation.
     */
    private final static int LAYER_TYPE_SOFTWARE = 1;

    /**
     * Bundle keys under which onSaveInstanceState keeps the pending purchase details, so billing
     * callbacks after the activity is recreated can still name the product.
     */
    private final static String BUNDLE_KEY_PAYMENT_PRODUCTID = "bundlepid";

    private final static String BUNDLE_KEY_PAYMENT_PRODUCTNAME = "bundlepname";

    private final static String BUNDLE_KEY_PAYMENT_RETURNURL = "bundlerurl";

    private final static String BUNDLE_KEY_PAYMENT_CURRENTURL = "currenturl";

    /** 最後に認証Cookieを更新した時刻 */
    private long lastUpdateAuthenticationCookies = 0L;

    /** 認証Cookieの更新間隔 */
    private static final long LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL = (5 * 60 * 1000); // 5 min

    /**
     * Names of page functions that native code calls. Each call is skipped on the page side when
     * the function is not defined, so a page without a handler simply ignores the event.
     */
    private static final String JAVASCRIPT_METHOD_NAME_ON_GUEST_CHECKIN = "onGuestCheckin";

    private static final String JAVASCRIPT_METHOD_NAME_ON_MINI_GAME_FINISHED = "onMiniGameFinished";

    private static final String JAVASCRIPT_METHOD_NAME_ON_QUEST_FINISHED = "onQuestFinished";

    private static final String JAVASCRIPT_METHOD_NAME_ON_BATTLE_FINISHED = "onBattleFinished";

    private static final String JAVASCRIPT_METHOD_NAME_ON_OPEN_UNITY_VIEW = "onOpenUnityView";

    private static final String JAVASCRIPT_METHOD_NAME_ON_CLOSE_UNITY_VIEW = "onCloseUnityView";

    private static final String JAVASCRIPT_METHOD_NAME_ON_PURCHASE_RESPONSE = "onPurchaseResponse";

    private static final String JAVASCRIPT_METHOD_NAME_ON_NOTIFICATION_RECEIVED = "onNotificationReceived";

    private static final String JAVASCRIPT_METHOD_NAME_ON_RECEIVE_JSON_DATA_FROM_UNITY = "onReceiveJsonDataFromUnity";

    private static final String JAVASCRIPT_METHOD_NAME_CHECK_NOTIFICATION = "checkNotification";

    private static final String JAVASCRIPT_METHOD_NAME_ON_MOVIE_PREPARED = "onMoviePrepared";

    private static final String JAVASCRIPT_METHOD_NAME_ON_MOVIE_COMPLETED = "onMovieCompleted";

    private static final String JAVASCRIPT_METHOD_NAME_ON_DELETE_ALL_INMEM = "onDeleteAllInmem2";

    /**
     * mRootLayout holds the WebView and the other screen layers. mUnityLayout wraps mUnityView,
     * which wraps the Unity player's view, and it is added to or removed from mRootLayout as Unity
     * is shown or hidden.
     */
    private FrameLayout mRootLayout = null;
    private FrameLayout mUnityLayout = null;
    private FrameLayout.LayoutParams mUnityLayoutParams = null;
    private UnityView mUnityView = null;
    /**
     * Created in onCreate. It is resumed whenever addUnityViewToLayout inserts the Unity layout,
     * and paused in onUnityInitComplete and in onPause while Unity is open.
     */
    public UnityPlayer mUnityPlayer;

    /**
     * Layer type the WebView had at creation, read by reflection in doGetLayerType. Movie playback
     * switches to software rendering and then restores this value.
     */
    private int mLayerType = 0;

    private LoadingPanel loadingPanel;

    /**
     * the view for the main web view.
     */
    private WebView mWebView;

    /** 測位後のPOST用のAsyncTask */
    private PostLocationAsyncTask postLocationAsyncTask;

    /** ゲストユーザのチェックイン用のAsyncTask */
    private PostLocationAsGuestAsyncTask mPostLocationAsGuestAsyncTask;

    /**
     * Given this activity as its context in onCreate and unbound in onDestroy. inappbillingStart
     * uses it to check support and to send the purchase request.
     */
    private BillingService billingService;

    private ValdefenPurchaseObserver purchaseObserver;

    /**
     * Pending purchase details taken from the payment link's query. mPaymentCurrentUrl is the page
     * shown when the purchase began, and notifyPurchased compares it with the current page.
     */
    private String mPaymentProductId;

    private String mPaymentReturnUrl;

    private String mPaymentProductName;

    private String mPaymentCurrentUrl;

    private Tracker mGaTracker;

    /**
     * Created on first registration and kept. It is registered in every onStart and unregistered
     * in every onStop.
     */
    private BroadcastReceiver mNotificationReceiver = null;

    private SoundPool mSoundPool;
    private AudioManager mAudio;
    /**
     * Last BGM that actually started, with its loop flag and volume, so resumeMediaPlayer can
     * start it again after onResume or an unlock. stopBGM clears the id so nothing is resumed.
     */
    private String mnowPlayBgmId;
    private boolean mnowPlayLoop;
    private int mnowPlayVolume;
    /**
     * SoundPool sound id for each slot, -1 when the slot is empty. Valid slot indexes run from 0
     * to MAX_SLOT_ID - 1.
     */
    private int[] mSounds = new int[MAX_SLOT_ID];
    /**
     * False from onPause or onStop until onResume or onRestart. While it is false, BGM, movie and
     * sound-effect requests stop the player or are refused.
     */
    private boolean isRunning = true;
    private String mnowPlayMovId;
    private boolean mnowPlayMovIsLoop;
    /**
     * Movie states. setMovIdVideoView moves to PREPARING, onPrepared to PREPARED, playVideoView to
     * PLAYING, pauseVideoView to PAUSED, completion back to PREPARED, and releaseVideoView to
     * STOPPED.
     */
    private enum MovieState {
        STOPPED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
    };
    private MovieState mMovieState = MovieState.STOPPED;
    /**
     * MediaPlayer that the VideoView hands to onPrepared. playVideoView needs it to set looping,
     * and refuses to play while it is null.
     */
    private MediaPlayer mMovieMediaPlayer = null;
    /**
     * True only when a lifecycle pause, not a page request, paused the movie. Only then does
     * resumeVideoViewBySystem restart it.
     */
    private Boolean mIsMoviePausedBySystem = false;
    private VideoView mVideoView;
    private KeyguardManager mKeyGuardMng;
    private BroadcastReceiver mKeyGuardReceiver;
    /**
     * Static, so every instance of this activity shares it. releaseMediaPlayer in onDestroy
     * releases it and sets it to null.
     */
    private static MediaPlayer mmediaPlayer = null;

    private PageFinishedTask pageFinishedAsync;

    public enum BottomBarState {
        GONE,
        FOOTER_VISIBLE,
        APPS_VISIBLE
    };
    private BottomBarState bottomBarState;

    public enum AppState {
        LOADING,
        LOADED,
        MENU_VISIBLE,
        ERROR
    };

    /**
     * Load watchdog. onPageStarted schedules a task that shows the error page after
     * WATCH_DOG_TIMER_LIMIT ms, and onPageFinished cancels the timer and drops it.
     */
    private Timer webViewLoadingWDT = null;
    /**
     * Whether the hardware back key does anything. It is false from creation until the first
     * onPageFinished, and pages can switch it off for a while through setEnableHWHistoryBack.
     */
    private boolean mEnableHWBackButton;

    /**
     * How an enabled back key is handled. BACK goes back in WebView history or ends the process;
     * HANDLE_AT_UNITY sends PushedBackButton to Unity's SceneManager instead.
     */
    private static final int BACKBUTTON_ACTION_TYPE_BACK = 0;
    private static final int BACKBUTTON_ACTION_TYPE_HANDLE_AT_UNITY = 1;

    private Toast mBackKeyToast;
    private int mBackButtonActionType = BACKBUTTON_ACTION_TYPE_BACK;

    /**
     * 30 000 ms is the page-load timeout. 3 600 000 ms (one hour) is how long the app must have
     * been stopped before a launcher reopen reloads the top page through the black page.
     */
    private final static long WATCH_DOG_TIMER_LIMIT = 30000;
    private final static long MIN_INTERVAL_FOR_RESTART = 3600000;
    /**
     * Timer that switches the back key on again after the delay given to setEnableHWHistoryBack.
     * onPageFinished and onDestroy cancel it.
     */
    private Timer mHWBackWDT;

    /**
     * LocationConfirmActivityへ遷移中はonStop()で測位を止めないためのフラグ。
     */
    private boolean isToContinuingLocationFetch = false;

    /**
     * 再試行ダイアログを表示しようとしているのか。 設定のみしておき、 実際のダイアログ表示はonResume()で行う。
     */
    private boolean isToShowLocationRetryDialog = false;

    /**
     * LocationConfirmActivityからRESULT_OKで戻ってきたか。onRestart()での測位再開の判定に使う。
     */
    private boolean isResultOKBackFromLocationConfirmActivity = false;

    /**
     * One bridge instance for the whole activity, added to the WebView as "android" at every page
     * start.
     */
    private JavascriptInterface javascriptInterface = new JavascriptInterface();

    private final long MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE = 180000; // ms
    private long lastClearTimeMillisClearWebViewCache = 0;

    /**
     * The location error dialog. startLocationMeasurement dismisses the previous one before it
     * shows a new one, and onDestroy dismisses it.
     */
    private AlertDialog dialogOnStartLocation;

    /** 現在表示中のURLを保持する */
    private String mUrlString = null;

    /** 新規インストールの場合にダイアログ表示するタイミングの判定 */
    private boolean shouldShowFirstLaunchDialog = false;

    /**
     * Launch mode reported by Unity in onUnityInitComplete. loadUrlInLaunch loads the start URL
     * for WEB_VIEW and the resume URL for UNITY_VIEW.
     */
    private static final int LAUNCH_MODE_WEB_VIEW = 0;

    private static final int LAUNCH_MODE_UNITY_VIEW = 1;

    private int mLaunchMode = LAUNCH_MODE_WEB_VIEW;

    /** スプラッシュ画面表示  */
    private ImageView mSplashView;

    /** インメモリキャッシュ管理 */
    private InmemCacheController mInmemCacheController = null;

    /** スプラッシュ画面表示中 */
    private boolean mIsShowingSplash = false;

    /** スプラッシュアニメーション終了とページのロード完了 */
    private boolean mIsCompletedInitialization = false;

    /** アイコン変更案内ダイアログを表示する */
    private class RunnableToShowInformIconChangeDialog implements Runnable {

        /**
         * Posted from onStart through the handler. The builder may return null, and then no dialog
         * is shown.
         */
        @Override
        public void run() {
            ValdefenDialog.Builder builder = new ValdefenDialog.Builder(StartActivity.this);
            ValdefenDialog dialog = builder.createInformChangeDialog();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Shows a purchase toast and, when the app is in the foreground and the WebView still shows
     * the page the purchase began on, calls onPurchaseResponse(1, id, name) on the page. Nothing
     * at all happens when the configuration has no success URL.
     */
    private void notifyPurchased() {
        String notifyUrl = getConfig().getUrlOfInAppBillingSuccess();
        if (notifyUrl != null) {
            String param = "";
            if (mPaymentProductName != null) {
                param += "productName=" + Uri.encode(mPaymentProductName);
            }
            if (mPaymentProductId != null) {
                param += (param != null ? "&" : "") + "productId=" + Uri.encode(mPaymentProductId);
            }
            String fullUrl = notifyUrl + "?" + param;

            // The app counts as background when its own process has service or background
            // importance. In that case the page is not told, and only the toast is shown.
            boolean isUrlChanged = false;
            boolean isBackground = false;
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
            if (apps != null) {
                for (ActivityManager.RunningAppProcessInfo app : apps) {
                    if (getApplicationInfo().processName.equals(app.processName)) {
                        if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE || app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                            isBackground = true;
                        }
                    }
                }
            }
            // The page counts as changed only when both URLs are known and differ. If either one
            // is null, the page is treated as unchanged.
            if (!isBackground) {
                // Check if the interrupted url is changed.
                if (mWebView != null) {
                    String currentUrl = getUrl();
                    if (currentUrl != null && mPaymentCurrentUrl != null) {
                        isUrlChanged = !mPaymentCurrentUrl.equals(currentUrl);
                    }
                }
            }

            Toast.makeText(
                    this,
                    mPaymentProductName != null ? String.format(
                            getString(R.string.notification_purchase_item), mPaymentProductName) : getString(R.string.notification_purchase_item_default), Toast.LENGTH_LONG).show();

            // Example: product id "gem10" and name "Gems" give the call onPurchaseResponse(1,
            // "gem10", "Gems"). A null id or name appears as the text null inside its quotes.
            if (!isBackground && !isUrlChanged) {
                // JSへ購入結果を通知する
                String parameterString = "1, " + "\"" + mPaymentProductId + "\", \"" + mPaymentProductName + "\"";
                String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_PURCHASE_RESPONSE, parameterString);
                loadUrl(jscode);
            }
        }
    }

    /**
     * Receives billing results on the handler given to it and turns them into dialogs, toasts or
     * page callbacks.
     */
    private class ValdefenPurchaseObserver extends PurchaseObserver {

        public ValdefenPurchaseObserver(Handler handler) {
            super(StartActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            // Only the unsupported case shows anything; a supported result is just logged.
            if (!supported) {
                new AlertDialog.Builder(StartActivity.this).setTitle(R.string.payment_unsupport_billing_title).setMessage(R.string.payment_unsupport_billing_message)
                        .setPositiveButton(R.string.ok, null).create().show();
            }

        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId, String itemId, int quantity, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            // PURCHASED goes to notifyPurchased. A partial purchase offers to open the wallet
            // page, a cancel before purchase shows a notice, and any other state is ignored.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                notifyPurchased();
            } else if (purchaseState == Consts.PurchaseState.PURCHASED_PARTIAL) {
                new AlertDialog.Builder(StartActivity.this).setIcon(R.drawable.ic_dialog_error).setTitle(R.string.payment_failure_title).setMessage(R.string.payment_failure_message)
                        .setPositiveButton(R.string.payment_wallet, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String walletUrl = getText(R.string.payment_wallet_url).toString();
                                Uri uri = Uri.parse(walletUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }).show();
            } else if (purchaseState == Consts.PurchaseState.CANCELLED_B4PURCHASE) {
                new AlertDialog.Builder(StartActivity.this).setIcon(R.drawable.ic_dialog_error).setTitle(R.string.payment_cancel_title).setMessage(R.string.payment_cancel_message)
                        .setPositiveButton(R.string.ok, null).show();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            // Only a user cancel is passed to the page, as onPurchaseResponse with 0 as its first
            // argument. Other response codes are only logged.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
                // WebView側への通知
                String parameterString = "0, " + "\"" + mPaymentProductId + "\", \"" + mPaymentProductName + "\"";
                String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_PURCHASE_RESPONSE, parameterString);
                loadUrl(jscode);
            } else {
                Log.i(TAG, "purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }

    /**
     * Starts a purchase in two steps: the server at the in-app billing request URL must first
     * accept the item, and only then does the billing service send the purchase request. The
     * session id, payload and item id are posted. The payload is the current time in ms and goes
     * to both the server and billing.
     */
    private void inappbillingStart(String commodityCode) {
        if (!billingService.checkBillingSupported()) {
            return;
        }
        // Example: product code "GEM10" becomes item id "jp.valdefen.calamity2.gem10".
        final String itemId = "jp.valdefen.calamity2." + commodityCode.toLowerCase(); // 商品ID（商品コードを小文字化）
        final String payload = String.valueOf(System.currentTimeMillis()); // DeveloperPayloadには現在時刻を使う

        // 認証サーバにリクエスト
        List<NameValuePair> postData = new ArrayList<NameValuePair>(3);
        postData.add(new BasicNameValuePair("mainToken", getConfig().getSession().getSid()));
        postData.add(new BasicNameValuePair("payload", payload));
        postData.add(new BasicNameValuePair("itemId", itemId));

        String url = getConfig().getUrlOfInAppBillingRequest(); // 認証サーバURL
        HttpPostAsyncTask task = new HttpPostAsyncTask(this, url, postData);
        task.setListener(new HttpRequestListener() {
            @Override
            public void onReceiveResponse(HttpPostAsyncTask request, String response) {
                // Only a JSON "code" of 100 lets the purchase go on. A response that does not
                // parse leaves statusCode at 0, which falls into the error branch.
                int statusCode = 0;
                try {
                    JSONObject responseObj = new JSONObject(response);
                    statusCode = responseObj.getInt("code");
                } catch (JSONException e) {
                    new AlertDialog.Builder(StartActivity.this).setTitle(R.string.payment_server_error_title).setMessage(R.string.payment_server_error_message).setPositiveButton(R.string.ok, null).create()
                            .show();
                }
                if (statusCode == 100) {
                    billingService.requestPurchase(itemId, payload);
                } else {
                    new AlertDialog.Builder(StartActivity.this).setTitle(R.string.payment_server_error_title).setMessage(R.string.payment_server_error_message).setPositiveButton(R.string.ok, null).create()
                            .show();
                }
            }

            @Override
            public void onReceiveError(HttpPostAsyncTask request, Exception e) {
                new AlertDialog.Builder(StartActivity.this).setTitle(R.string.network_error).setMessage(R.string.network_error_occurred).setPositiveButton(R.string.ok, null).create().show();
            }
        });
        task.execute();
    }

    /**
     * Builds the receiver that passes a push message's JSON to the page's onNotificationReceived.
     * An empty payload, or a WebView that is already gone, is ignored. The JSON is escaped with
     * StringUtil before it is placed inside a JavaScript string literal.
     */
    private BroadcastReceiver getNotificationReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String jsonStr = intent.getStringExtra(GCMIntentService.EXTRA_JSONSTR);
                Log.d(TAG, "BroadcastReceiver:onReceive jsonStr = " + jsonStr);
                if (mWebView != null && !TextUtils.isEmpty(jsonStr)) {
                    // JSに渡すためにエスケープする
                    String escapedResult = StringUtil.translateEscapedString(jsonStr);
                    String parameterString = "\"" + escapedResult + "\"";
                    String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_NOTIFICATION_RECEIVED, parameterString);
                    loadUrl(jscode);
                }
            }
        };
    }

    /**
     * Runs a new PageFinishedTask without its progress dialog. onPageFinished cancels the previous
     * task before it calls this, and this replaces the stored reference.
     */
    private void startPageFinishedTask(Context context) {
        pageFinishedAsync = new PageFinishedTask(context);
        pageFinishedAsync.disableDialog();
        pageFinishedAsync.execute();
    }

    private void pauseMediaPlayer() {
        if (mmediaPlayer != null) {
            if (mmediaPlayer.isPlaying()) {
                mmediaPlayer.pause();
            }
        }
    }

    /**
     * Returns false when there is no player, or when seekTo throws IllegalStateException, for
     * example after stopBGM has reset the player and it has no source.
     */
    private boolean seekMediaPlayer(int msec) {
        boolean seeked = false;
        if (mmediaPlayer != null) {
            try {
                mmediaPlayer.seekTo(msec);
                seeked = true;
            } catch (IllegalStateException e) {
                // do nothing.
            }
        }
        return seeked;
    }

    private void playMediaPlayer(String bgmId, boolean isLoop, int vol) {
        playMediaPlayer(bgmId, isLoop, vol, 0);
    }

    /**
     * Plays assets/bgm/<bgmId>.ogg starting at msec. When the activity is not running, or the
     * keyguard is up, it only stops the player and leaves the remembered BGM alone, so
     * resumeMediaPlayer can start it later. Otherwise it resets the player, prepares it
     * synchronously, sets looping, seeks and starts. Only after a successful start are the id,
     * loop flag and volume remembered. vol is stored but not applied to the player. Any exception,
     * such as a missing asset, is printed and ignored.
     */
    private void playMediaPlayer(String bgmId, boolean isLoop, int vol, int msec) {
        if (mmediaPlayer != null) {
            try {
                if (!isRunning) {
                    Log.d(TAG, "block mAudio play");
                    mmediaPlayer.stop();
                }
                else if (mKeyGuardMng.inKeyguardRestrictedInputMode()) {
                    mmediaPlayer.stop();
                }
                else {
                    if (mmediaPlayer.isPlaying()){
                        mmediaPlayer.stop();
                    }
                    Log.d(TAG, "mAudio play ready");
                    // An asset can be a region inside the APK, so the start offset and length go
                    // along with the descriptor. The descriptor is closed right after
                    // setDataSource, before prepare.
                    AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd("bgm/" + bgmId + ".ogg");
                    mmediaPlayer.reset();
                    mmediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
                    assetFileDescriptor.close();
                    mmediaPlayer.prepare();
                    mmediaPlayer.setLooping(isLoop);
                    mmediaPlayer.seekTo(msec);
                    mmediaPlayer.start();
                    mnowPlayBgmId = bgmId;
                    mnowPlayLoop = isLoop;
                    mnowPlayVolume = vol;
                    Log.d(TAG, "mAudio play success:" + bgmId);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Creates the one BGM player. playMediaPlayer reuses it through reset for every track.
     */
    private void initMediaPlayer() {
        mAudio = (AudioManager)getSystemService(AUDIO_SERVICE);
        mmediaPlayer = new MediaPlayer();
        Log.d(TAG, "initMediaPlayer");
    }

    /**
     * Starts the remembered BGM again from position 0, not from where it stopped, because onPause
     * and onStop stop the player rather than pause it.
     */
    private void resumeMediaPlayer() {
        if (mnowPlayBgmId != null) {
            playMediaPlayer(mnowPlayBgmId, mnowPlayLoop, mnowPlayVolume);
        }
        Log.d(TAG, "resumeMediaPlayer:" + mnowPlayBgmId + " loop." + mnowPlayVolume + " vol." + mnowPlayVolume);
    }

    /**
     * Stops, releases and clears the static player. Later BGM calls do nothing because they check
     * for null.
     */
    private void releaseMediaPlayer() {
        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
            mmediaPlayer.release();
            mmediaPlayer = null;
        }
    }

    /**
     * Marks the movie STOPPED, stops playback and restores the WebView's original layer type. It
     * also runs on every in-page navigation, from shouldOverrideUrlLoading.
     */
    private void releaseVideoView() {
        if (mVideoView != null) {
            mMovieState = MovieState.STOPPED;
            mVideoView.stopPlayback();
        }
        setLayerType(mLayerType);
    }

    /**
     * Only a movie paused by onPause or onStop is restarted. The flag is cleared only if the
     * restart actually reached PLAYING, so a restart blocked by the keyguard is tried again when
     * the unlock broadcast arrives.
     */
    private void resumeVideoViewBySystem() {
        if (mIsMoviePausedBySystem){
            resumeVideoView();
            if (mMovieState == MovieState.PLAYING ) {
            	mIsMoviePausedBySystem = false;
            }
        }
    }

    /**
     * Sets the flag only when a PLAYING movie was paused, so a movie the page paused itself stays
     * paused after the activity resumes.
     */
    private void pauseVideoViewBySystem() {
    	if (pauseVideoView())
        	mIsMoviePausedBySystem = true;
    }

    /**
     * Looks up the raw resource "mov" + movId by name. For example, movId "01" needs
     * res/raw/mov01. Returns false when there is no view or no such resource. setVideoURI runs on
     * the UI thread through the handler, because bridge methods are called from the WebView's
     * JavaScript thread. The state becomes PREPARING there, and onPrepared later moves it to
     * PREPARED and tells the page.
     */
    private boolean setMovIdVideoView(final String movId) {
        boolean set = false;
        if (mVideoView != null) {
            mMovieState = MovieState.STOPPED;
            mVideoView.stopPlayback();
            final int movResId = getResources().getIdentifier("mov"+movId, "raw", getPackageName());
            if ( movResId != 0 ) {
                final Uri uri = Uri.parse("android.resource://"+getPackageName()+"/"+movResId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMovieState = MovieState.PREPARING;
                        mnowPlayMovId = movId;
                        try {
                            mVideoView.setVideoURI(uri);
                        } catch (Exception e) {
                            mMovieState = MovieState.STOPPED;
                            Log.e(TAG, "VideoView.setVideoURI:" + e.toString() );
                            Log.e(TAG, "uri = " + uri.toString() );
                        }
                    }
                });
                set=true;
            }
        }
        return set;
    }

    /**
     * Plays only from PREPARED or PAUSED, and only while running, with no keyguard up and after
     * onPrepared has supplied the MediaPlayer. It always starts again from position 0, and it
     * switches the WebView to software layering while the movie plays.
     */
    private boolean playVideoView(boolean isLoop) {
        boolean played = false;
        if (mVideoView != null &&
                (mMovieState == MovieState.PREPARED
                || mMovieState == MovieState.PAUSED)) {
            if (isRunning) {
                if (!mKeyGuardMng.inKeyguardRestrictedInputMode()) {
                    if (mMovieMediaPlayer != null) {
                        setLayerType(LAYER_TYPE_SOFTWARE);
                        mnowPlayMovIsLoop = isLoop;
                        try {
                            mMovieMediaPlayer.setLooping(isLoop);
                        } catch(Exception e) {
                            Log.e(TAG, "MediaPlayer.setLooping : " + e.toString() );
                        }
                        mMovieState = MovieState.PLAYING;
                        mVideoView.seekTo(0);
                        mVideoView.start();
                        played = true;
                    }
                }
            }
        }
        return played;
    }

    /**
     * Continues from the paused position; unlike playVideoView it does not seek. The same running
     * and keyguard conditions apply, and if either fails the state stays PAUSED.
     */
    private void resumeVideoView() {
        if (mVideoView != null && mMovieState == MovieState.PAUSED) {
            if (isRunning) {
                if (!mKeyGuardMng.inKeyguardRestrictedInputMode()) {
                    setLayerType(LAYER_TYPE_SOFTWARE);
                    mMovieState = MovieState.PLAYING;
                    mVideoView.start();
                }
            }
        }
    }

    /**
     * Returns true only when a PLAYING movie was paused; pauseVideoViewBySystem depends on that
     * result. It also restores the WebView's original layer type.
     */
    private boolean pauseVideoView() {
        boolean paused = false;
        if (mVideoView != null && mMovieState == MovieState.PLAYING) {
            mMovieState = MovieState.PAUSED;
            mVideoView.pause();
            setLayerType(mLayerType);
            paused = true;
        }
        return paused;
    }

    /**
     * cancel(true) also asks the running background work to stop, and the task checks isCancelled
     * before it starts its work.
     */
    private void cancelPageFinishedTask() {
        if (pageFinishedAsync != null) {
            pageFinishedAsync.cancel(true);
        }
    }

    /**
     * Shows the Unity view at (x, y) in a frame of frameWidth × frameHeight, with the Unity
     * surface of width × height centred in it and an optional downloaded frame image as the
     * foreground. The layout is removed first and added again with the new parameters. If the
     * surface size changes, the open message is deferred to UnityView.onSizeChanged, so Unity
     * receives it after the resize; otherwise OpenUnityView is sent at once. The WebView stays
     * visible here, and openUnityViewComplete hides it later.
     */
    public void	openUnityView(final String jsonString, final String frameImageUrl, final int x, final int y, final int width, final int height, final int frameWidth, final int frameHeight, final int backButtonActionType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "openUnityView()");
                Log.d(TAG, "jsonString = " + jsonString);
                removeUnityLayout(); // 縦横どちらが先に呼ばれてもいいようにremoveを最初に

                boolean willChangeViewSize = false;
                if (width != mUnityView.getWidth() || height != mUnityView.getHeight()) {
                    willChangeViewSize = true;
                }

                mUnityLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.LEFT | Gravity.TOP);
                mUnityLayoutParams.setMargins(x, y, 0, 0);
                if (frameImageUrl == null) {
                    mUnityLayout.setForeground(null);
                } else {
                    // getDrawable fetches the image over HTTP and returns null when that fails,
                    // which leaves the frame with no foreground.
                    mUnityLayout.setForeground(getDrawable(frameImageUrl));
                }
                mUnityLayout.removeView(mUnityView);
                mUnityLayout.addView(mUnityView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

                addUnityViewToLayout(mUnityLayoutParams);

                mWebView.setVisibility(View.VISIBLE);
                closeOptionsMenu();

                mBackButtonActionType = backButtonActionType;

                if (willChangeViewSize) {
                    mUnityView.reserveOpenUnityView(jsonString);
                } else {
                    UnityPlayer.UnitySendMessage("SceneManager", "OpenUnityView", jsonString);
                }
            }
        });
    }

    /**
     * Same layout steps as openUnityView, but it sends ResumeUnityView. When the surface size
     * changes, the deferred message that UnityView sends after the resize is OpenUnityView
     * instead.
     */
    public void	resumeUnityView(final String jsonString, final String frameImageUrl, final int x, final int y, final int width, final int height, final int frameWidth, final int frameHeight, final int backButtonActionType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "resumeUnityView()");
                Log.d(TAG, "jsonString = " + jsonString);
                removeUnityLayout(); // 縦横どちらが先に呼ばれてもいいようにremoveを最初に

                boolean willChangeViewSize = false;
                if (width != mUnityView.getWidth() || height != mUnityView.getHeight()) {
                    willChangeViewSize = true;
                }

                mUnityLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.LEFT | Gravity.TOP);
                mUnityLayoutParams.setMargins(x, y, 0, 0);
                if (frameImageUrl == null) {
                    mUnityLayout.setForeground(null);
                } else {
                    mUnityLayout.setForeground(getDrawable(frameImageUrl));
                }
                mUnityLayout.removeView(mUnityView);
                mUnityLayout.addView(mUnityView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

                addUnityViewToLayout(mUnityLayoutParams);

                mWebView.setVisibility(View.VISIBLE);
                closeOptionsMenu();

                mBackButtonActionType = backButtonActionType;

                if (willChangeViewSize) {
                    mUnityView.reserveOpenUnityView(jsonString);
                } else {
                    UnityPlayer.UnitySendMessage("SceneManager", "ResumeUnityView", jsonString);
                }
            }
        });
    }

    /**
     * Both outcomes of the in-memory cache wipe reach the page's onDeleteAllInmem2, as true or
     * false.
     */
    @Override
    public void onDeleteAllAsyncSuccess(InmemCacheController.InmemDeleteAllTask task) {
        onDeleteAllSync(true);
    }

    @Override
    public void onDeleteAllAsyncFailed(InmemCacheController.InmemDeleteAllTask task, Exception e) {
        onDeleteAllSync(false);
    }

    private void onDeleteAllSync(boolean result) {
        String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_DELETE_ALL_INMEM, Boolean.toString(result));
        loadUrl(jscode);
    }

    /**
     * this url is the url for check in page.
     *
     * @param urlString url
     * @return if go to check in page.
     */
    private boolean isPrefetchLocationUrl(String urlString) {
        // True when the URL, with any ';' or '?' suffix removed and ignoring case, is the guest
        // check-in page. onPageStarted starts location measurement for such pages, and onRestart
        // may restart it.
        return isUrlOfPage(urlString, getConfig().getUrlOfGuestCheckInPage());
    }

    /** ';' または '?' より前の部分がページの URL と一致するか */
    private static boolean isUrlOfPage(String urlString, String pageUrl) {
        return urlString != null ? urlString.split("[;\\?]")[0].equalsIgnoreCase(pageUrl) : false;
    }

    /**
     * 位置登録URLがクリックされたときの処理。
     *
     * @param checkinUrl url
     */
    private void clickHandlerWhenLocationRegisterUrl(final String checkinUrl) {
        // Posts at once only when auto-register is on and the application's current accuracy is
        // 60.0 or less. Otherwise the user confirms in LocationConfirmActivity.
        if (getConfig().isAutoRegisterSettingON() && ((ValdefenApplication) getApplication()).getNowAccuracy() <= 60.0f) {
            sendLocations(checkinUrl, true);
        } else {
            startActivityForLocationConfirm(checkinUrl, null);
        }
    }

    /**
     * 自前のエラーページを取得する。
     *
     * @param view WebView
     * @param errorCode 失敗コード
     * @param failingUrl 失敗URL
     * @return エラーページのHTMLソース
     */
    private String getErrorPageHtml(WebView view, int errorCode, String failingUrl) {
        // The panel is dismissed through the handler because callers include the JavaScript bridge
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingPanel.dismissLoadingPanelWithLoadingDone();
            }
        });

        AssetManager as = getResources().getAssets();
        InputStream is = null;
        BufferedReader br = null;
        String str = null;
        StringBuilder sb = new StringBuilder();
        // Reads assets/error.html line by line, dropping the line breaks. A read error keeps
        // whatever was read so far, which may be nothing.
        try {
            is = as.open("error.html");
            br = new BufferedReader(new InputStreamReader(is));
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e2) {}
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {}
            }
        }
        // Puts the HTML-escaped failing URL in place of %ERRORURL% and the configured start URL,
        // unescaped, in place of %TOPURL%.
        str = sb.toString().replace("%ERRORURL%", TextUtils.htmlEncode(failingUrl));
        str = str.replace("%TOPURL%", getConfig().getUrlOfStart());
        return str;
    }

    /**
     * Called when other scheme links are clicked in the WebView.
     *
     * @return always true (handled)
     */
    public boolean onClickOtherSchemeLink(WebView wv, String url) {
        // Handles links that do not load in the WebView. The payment scheme starts billing with
        // the product from the query, and nothing happens without a productId. tel: opens the
        // dialer, and anything else goes to another app through ACTION_VIEW. The link always
        // counts as handled.
        if (url.startsWith("colocalamity2js://payment/")) {
            Uri uri = Uri.parse(url);
            mPaymentReturnUrl = uri.getQueryParameter("returnUrl");
            mPaymentProductName = uri.getQueryParameter("productName");
            mPaymentProductId = uri.getQueryParameter("productId");
            // Remembered so that notifyPurchased can tell whether the page changed while the
            // purchase was in progress.
            mPaymentCurrentUrl = wv.getUrl();
            if (mPaymentProductId != null) {
                Log.d(TAG, "clicked: " + url);
                inappbillingStart(mPaymentProductId);
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        return true;
    }


    private void clearWebViewCacheIfTimePassed() {
        long now = System.currentTimeMillis();
        if (now - lastClearTimeMillisClearWebViewCache > MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE) {
            lastClearTimeMillisClearWebViewCache = now;
        }
    }

    /**
     * Cancel all AsyncTask
     */
    private void cancelAsyncTasks() {
        cancelPageFinishedTask();
        cancelPostLocationAsyncTask();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen. The Unity player goes inside UnityView inside mUnityLayout, which is
        // added at index 0 of the root so it lies beneath the WebView. Then come the WebView
        // settings, client, touch listener and chrome client; billing; the BGM, sound and movie
        // players; and finally the splash thread. The splash callback and onUnityInitComplete or
        // onPageFinished share mIsCompletedInitialization: the first to finish sets it, and the
        // second hides the splash and calls loadUrlInLaunch.
        super.onCreate(savedInstanceState);

        CocoliyActivity.init(this);

        // Debug builds replace the default uncaught-exception handler for every thread.
        if (Config.debuggable) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        }

        // Must come before setContentView, because window features cannot be requested after the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);

        final DetectableKeyboardEventLayout rootView = (DetectableKeyboardEventLayout) findViewById(R.id.panel_root);
        rootView.setKeyboardListener(this);

        // setup layout objects.
        bottomBarState = BottomBarState.GONE;

        mEnableHWBackButton = false;

        AppHelper.init(this);

        // UnityPlayer
        mUnityPlayer = new UnityPlayer(this);
        // Reads Unity's "gles_mode" setting, defaulting to 1 when it is absent; 32-bit true colour
        // is left off.
        int aGLESMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean aTrueColor8888 = false;
        mUnityPlayer.init(aGLESMode, aTrueColor8888);

        mRootLayout = (FrameLayout) findViewById(R.id.webviewRoot);
        mUnityLayout = new FrameLayout(this);

        mUnityView = new UnityView(this);
        mUnityView.addView(mUnityPlayer.getView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mUnityLayout.addView(mUnityView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mUnityLayout.setForegroundGravity(Gravity.FILL);

        Drawable dummy = getResources().getDrawable(R.drawable.dummy);
        // The drawable is set as the root's foreground, stretched to fill it.
        mRootLayout.setForeground(dummy);
        mRootLayout.setForegroundGravity(Gravity.FILL);

        // ProgressBar
        loadingPanel = (LoadingPanel) findViewById(R.id.loadingPanel);

        // インメモリキャッシュ
        mInmemCacheController = new InmemCacheController(this);
        // The controller is created before the WebView client, whose shouldInterceptRequest looks
        // up every request in it.
        mInmemCacheController.copyAssetFileToPrivate(false);

        mWebView = (WebView) findViewById(R.id.webview);
        // Index 0 puts the Unity layout behind the WebView. The WebView's transparent background,
        // set further down, lets Unity and the movie show through.
        mRootLayout.addView(mUnityLayout, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Font size 20; plugins, JavaScript and DOM storage are on. The WebView's database files
        // go in the app's private "localstorage" directory.
        mWebView.getSettings().setDefaultFontSize(20); // tentatively
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        String databasePath = getApplicationContext().getDir("localstorage", 0).getPath();
        mWebView.getSettings().setDatabasePath(databasePath);

        // HTML5 Application Cache
        mWebView.getSettings().setAppCacheEnabled(true);
        // The HTML5 app cache lives in the app's cache directory, capped at 32 MiB (1024 × 1024 ×
        // 32 bytes). LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale.
        mWebView.getSettings().setAppCachePath("/data/data/" + getApplication().getPackageName() + "/cache");
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 32);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mWebView.setWebViewClient(new ValdefenWebViewClient());

        // ready to accept key events.
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Long-press detection. A press starts a 1.5 s timer, and a release, a cancel or a move of
        // more than 20 px on either axis cancels it; if the timer fires, the menu dialog appears.
        // The listener returns false, so the WebView still receives every event.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(!v.hasFocus()) v.requestFocus();
                        cancelTouchDowning();
                        mTouchDowning = true;
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                        mTouchDownTimer = new Timer(true);
                        mTouchDownTimer.schedule(new TouchDownTimerTask(), LONG_PRESS_JUDGE_TIME);
                        break;

                    case MotionEvent.ACTION_UP:
                        if(!v.hasFocus()) v.requestFocus();
                        cancelTouchDowning();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        final float diffX = Math.abs(mTouchDownX - event.getX());
                        final float diffY = Math.abs(mTouchDownY - event.getY());
                        // Example: a press at (100, 100) that moves to (115, 125) has diffY 25 >
                        // 20, so the pending long press is cancelled; a move to (110, 115) keeps
                        // it.
                        if (mTouchDowning && (diffX > 20.f || diffY > 20.f)) {
                            cancelTouchDowning();
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        cancelTouchDowning();
                        break;
                }

                // WebViewまでイベントを返す
                return false;
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mWebView.setWebChromeClient(new ValdefenWebChromeClient(this));

        // initialize ImageLoader
        ImageLoader.initialize(getApplicationContext());

        /* for purchase */
        purchaseObserver = new ValdefenPurchaseObserver(handler);
        // The service gets this activity as its context. ResponseHandler.register lets billing
        // results reach purchaseObserver on the handler.
        billingService = new BillingService();
        billingService.setContext(this);

        // 購入結果の通知を受け取る
        ResponseHandler.register(purchaseObserver);

        initMediaPlayer();
        // Slots start empty, and SoundLoadTask fills them in the background, so early playSE calls
        // may find slots still at -1.
        initSoundPoolAndLoad();

        // 背景透過対応
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // ハードウェアアクセラレーション
        mLayerType = doGetLayerType();

        // ムービ再生用VideoView
        mVideoView = (VideoView) findViewById(R.id.videoview);

        // ムービ準備完了時のリスナ
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Keeps the player so playVideoView can set looping. A prepare requested by
                // setMovIdVideoView tells the page through onMoviePrepared. Any other prepare,
                // when the state is not PREPARING, only applies the remembered loop flag again.
                mMovieMediaPlayer = mp;
                if (mMovieState == MovieState.PREPARING) {
                    mMovieState = MovieState.PREPARED;
                    String parameterString = "\"" + mnowPlayMovId + "\"";
                    String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_MOVIE_PREPARED, parameterString);
                    loadUrl(jscode);
                }
                else{
                    mMovieMediaPlayer.setLooping(mnowPlayMovIsLoop);
                }
            }
        });

        // ムービ再生終了時のリスナ
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished movie can be played again from the start, so the state goes back to
                // PREPARED. The page hears onMovieCompleted with the movie id, and the original
                // layer type is restored.
                mMovieState = MovieState.PREPARED;
                String parameterString = "\"" + mnowPlayMovId + "\"";
                String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_MOVIE_COMPLETED, parameterString);
                loadUrl(jscode);
                setLayerType(mLayerType);
            }
        });

        // ロック解除時に再生を再開するレシーバ
        mKeyGuardReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "mReceiver onReceive : " + action);
                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    resumeMediaPlayer();
                    resumeVideoViewBySystem();
                }
            }
        };

        mKeyGuardMng = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

        // スプラッシュ画面表示
        mSplashView = (ImageView) findViewById(R.id.splash_view);
        // Cleared when the splash thread finishes. While it is true, onRestoreInstanceState does
        // not restore the WebView's history.
        mIsShowingSplash = true;
        // When the splash finishes, the callback queues the resource bundle download and arms the
        // first-launch dialog check that onStart performs. View changes inside it go through
        // runOnUiThread.
        new SplashThread(this, new OnSplashThreadListener() {

            @Override
            public void onFinishSplashThread() {
                mIsShowingSplash = false;
                dismissProgressDialog();

                // リソースDLを予約
                InmemBundleDLService.startBundleDL(StartActivity.this, getConfig().getResourceBundleUrl());
                shouldShowFirstLaunchDialog = true;

                // This is one of the two startup signals. If the other has already arrived, the
                // splash is hidden and the start page is loaded; otherwise this one is only
                // recorded.
                if (mIsCompletedInitialization) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mSplashView.setVisibility(View.GONE);
                            loadUrlInLaunch();
                        }
                    });
                } else {
                    mIsCompletedInitialization = true;
                }
            }
        }).start();
    }

    /**
     * setting android webview appcache max size if possible
     * @param wv
     */
    private void setWebViewAppCacheMaxSize(final WebView wv) {
        // the method setAppCacheMaxSize only implements on Android API 7 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            WebSettings ws = wv.getSettings();
            Method method = null;
            try {
                method = ws.getClass().getMethod("setAppCacheMaxSize", new Class[]{
                        long.class
                });
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (method != null) {
                try {
                    method.invoke(ws, new Object[]{
                            5242880L
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void registerNotificationReceiver() {
        Log.d(TAG, "registerNotificationReceiver");
        if (mNotificationReceiver == null) {
            mNotificationReceiver = getNotificationReceiver();
        }
        GCMUtil.registerNotificationReceiver(this, mNotificationReceiver);
    }

    /**
     * The receiver object is kept, so the next onStart registers the same instance again.
     */
    private void unregisterNotificationReceiver() {
        Log.d(TAG, "unregisterNotificationReceiver");
        if (mNotificationReceiver != null) {
            GCMUtil.unregisterNotificationReceiver(this, mNotificationReceiver);
        }
    }

    /**
     * Resumes BGM and any movie paused by the system, and caches the WebView URL for getUrl calls
     * made off the UI thread. It shows a retry dialog that onActivityResult deferred, and
     * registers the unlock receiver. If Unity is open (WebView hidden), the Unity layout is added
     * again, which also resumes the Unity player that onPause paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isRunning = true;
        resumeMediaPlayer();
        resumeVideoViewBySystem();

        if(mWebView != null) mUrlString = mWebView.getUrl();

        // 再試行ダイアログの表示はここで行う。
        if (isToShowLocationRetryDialog) {
            showLocationRetryDialog();
            isToShowLocationRetryDialog = false;
        }

        // Paired with the unregisterReceiver call in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mKeyGuardReceiver, filter);

        // UnityViewを開いている場合はレイアウトに戻す
        if(isUnityViewOpened()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeUnityLayout(); // 縦横どちらが先に呼ばれても良いように念のため
                    addUnityViewToLayout(null);
                }
            });
        }
    }

    /**
     * Unregisters the unlock receiver; an IllegalArgumentException means it was not registered and
     * is only printed. It then marks the activity as not running, stops BGM and pauses a playing
     * movie as a system pause. Because BGM is stopped rather than paused, onResume starts it again
     * from the beginning.
     */
    @Override
    protected void onPause() {

        try {
            unregisterReceiver(mKeyGuardReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

        isRunning = false;
        super.onPause();
        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
        }
        pauseVideoViewBySystem();

        // UnityViewを開いている場合はUnityを一時停止
        if(isUnityViewOpened()) {
            mUnityPlayer.pause();
        }
    }

    /**
     * While Unity is open, a new intent only clears the notification it came from. Otherwise it
     * becomes the activity's intent, which loadUrlInLaunch reads. An http link, or the app scheme
     * with the game host, loads through loadUrlInLaunch. A launcher reopen after more than an hour
     * in the background loads the black page, whose onPageFinished then loads the start URL.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if(isUnityViewOpened()) {
            int notificationId = intent.getIntExtra("notifyid", 0);
            if (notificationId != 0) {
                String tag = intent.getStringExtra("notifytag");
                if (tag == null) {
                    tag = "";
                }
                cancelNotification(tag, notificationId);
            }
        } else {
            setIntent(intent);

            if(intent.getData() != null && intent.getData().getScheme().equals("http")){
                loadUrlInLaunch();
            }else if(intent.getData() != null && intent.getData().getScheme().equals("coloplcalamity2")){
                onNewValdefenWebappSchemeIntent(intent);
            }else if(intent.getAction().equals(Intent.ACTION_MAIN)){
                // ランチャーアイコンからの再オープン
                Set<String> categories = intent.getCategories();
                // Only a plain launcher tap counts as a reopen: the flags must equal exactly these
                // three, with no others set.
                if(categories != null &&
                        categories.contains(Intent.CATEGORY_LAUNCHER) &&
                        intent.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)){
                    long now = System.currentTimeMillis();
                    // Example: stopped at t and reopened at t + 3 700 000 ms gives diff 3 700 000
                    // > 3 600 000, so the black page is loaded. A timeAtOnStop of 0 means onStop
                    // has not run yet, and nothing happens.
                    long diff = now - timeAtOnStop;
                    Log.d(TAG, "=== timeAtOnStop = " + timeAtOnStop + ", now = " + now + ", diff = " + diff);
                    // onStopが一度も呼ばれていない場合は除外
                    if(timeAtOnStop != 0 && diff > MIN_INTERVAL_FOR_RESTART){
                        // 一定時間経過後は黒画面を経由してトップを読み込み直す
                        loadUrl(URL_BLACKOUT_PAGE);
                    }
                }
            }
        }
    }

    /**
     * Only hosts ending with the game domain trigger a reload; intents for any other host are
     * ignored.
     */
    private void onNewValdefenWebappSchemeIntent(Intent intent){
        Uri data = intent.getData();
        String host = data.getHost();
        if(host.endsWith("game.studio.example")) {
            loadUrlInLaunch();
        }
    }

    /**
     * Takes the wake lock that onStop releases. Once the splash has finished, it runs the
     * first-launch-of-this-version check, then registers the push receiver and asks the page to
     * check notifications.
     */
    @Override
    protected void onStart() {
        super.onStart();

        getApplicationContext().acquireWakeLock();

        // バージョン更新後の初回起動時はダイアログを表示する
        if(shouldShowFirstLaunchDialog) {
            // After an update the inform dialog is shown once and the check is disarmed. Otherwise
            // the stored version code is refreshed and the check stays armed for later starts.
            if (getConfig().isUpdatedAndFirstLaunchOfThisVersion()) {
                shouldShowFirstLaunchDialog = false;
                handler.post(new RunnableToShowInformIconChangeDialog());
            } else {
                getConfig().updateVersionCodeOfLastLaunch(); // 最後起動時のバージョンコード上書き保存
            }
        }

        registerNotificationReceiver();
        checkNotifications();

        EasyTracker.getInstance().activityStart(this);
    }

    /**
     * 通知の確認をJSに依頼する
     */
    private void checkNotifications() {
        // Only a page whose host is the game domain, or a subdomain of it, is asked to run
        // checkNotification. Off the UI thread, getUrl may return the cached URL.
        if(mWebView != null){
            String urlStr = getUrl();
            if (!TextUtils.isEmpty(urlStr)) {
                Uri uri = Uri.parse(urlStr);
                String host = uri.getHost();
                if (host != null && isHostInDomain(host, "studio.example")) {
                    String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_CHECK_NOTIFICATION, null);
                    loadUrl(jscode);
                }
            }
        }
    }

    /**
     * The pool has room for all slots and plays on the music stream. Every slot is set to -1
     * before SoundLoadTask, given MAX_SLOT_ID, starts filling them.
     */
    private void initSoundPoolAndLoad() {
        mSoundPool = new SoundPool(MAX_SLOT_ID, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < MAX_SLOT_ID; i++) {
            mSounds[i] = -1;
        }
        SoundLoadTask soundLoadTask = new SoundLoadTask(this);
        soundLoadTask.execute(MAX_SLOT_ID);
    }

    /**
     * Called by SoundLoadTask. slotId must be below MAX_SLOT_ID, and a name with no raw resource
     * leaves the slot at -1.
     */
    public void loadSound(int slotId, String soundid) {
        int soundResId = getResources().getIdentifier(soundid, "raw", getPackageName());
        if (soundResId != 0) {
            mSounds[slotId] = mSoundPool.load(this, soundResId, 1);
            Log.d(TAG, "loadSound slotId: " + slotId  + ", soundID:" + mSounds[slotId]);
        }
    }

    /**
     * Unloading runs in SoundUnLoadTask; when it reports success, onUnloadSoundSuccess releases
     * the pool.
     */
    public void unloadAllSounds() {
        SoundUnLoadTask soundUnloadTask = new SoundUnLoadTask(this);
        soundUnloadTask.setCallback(this);
        soundUnloadTask.execute(MAX_SLOT_ID);
    }

    /**
     * When the pool is already null, the slot keeps its old id.
     */
    public void unloadSound(int slotId) {
        int soundID = mSounds[slotId];
        if (soundID != -1 && mSoundPool != null) {
            boolean result = mSoundPool.unload(soundID);
            Log.d(TAG, "unloadSound slotId: " + slotId + ", soundID:" + soundID + ", result = " + result);
            mSounds[slotId] = -1;
        }
    }

    @Override
    public void onUnloadSoundSuccess(SoundUnLoadTask soundUnLoadTask) {
        // The callback is cleared before the pool is released. After release, playSE returns
        // PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND for loaded slots, and stopSE does nothing.
        soundUnLoadTask.setCallback(null);

        if(mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        Log.d(TAG, "onUnloadSoundSuccess");
    }

    /**
     * Coming back from another activity: marks the activity running again and clears the flag set
     * for LocationConfirmActivity. It restarts measurement on the guest check-in page unless the
     * confirm screen has just returned RESULT_OK. That flag applies to one restart only and is
     * cleared here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart");

        isRunning = true;
        isToContinuingLocationFetch = false;

        final String url = mWebView != null ? getUrl() : null;
        final boolean toPrefetch = url != null ? isPrefetchLocationUrl(url) : false;
        if (toPrefetch && !isResultOKBackFromLocationConfirmActivity) {
            Log.e(TAG, "startLocationMeasurement");
            startLocationMeasurement();
        }
        isResultOKBackFromLocationConfirmActivity = false;
    }

    /**
     * Time of the last onStop in ms, 0 until the first stop. onNewIntent uses it to measure how
     * long the app was in the background.
     */
    private long timeAtOnStop = 0;

    /**
     * Records the stop time, stops BGM, pauses a playing movie as a system pause, drops the push
     * receiver and releases the wake lock. Location measurement is stopped unless
     * LocationConfirmActivity is being opened, and any guest check-in post still running is
     * cancelled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timeAtOnStop = System.currentTimeMillis();

        isRunning = false;
        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
        }
        pauseVideoViewBySystem();

        unregisterNotificationReceiver();

        getApplicationContext().releaseWakeLock();

        Log.e(TAG, "onStop");
        if (!isToContinuingLocationFetch) {
            Log.e(TAG, "onStop: remove updates");
            stopLocationMeasurement();
        }
        cancelPostLocationAsGuestAsyncTask();

        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Cancels both timers and the touch timer, releases media, starts the asynchronous sound
     * unload, unbinds billing, removes pending handler posts, stops location, cancels tasks and
     * dismisses the dialog, then destroys the WebView last. Handler posts are removed before
     * mWebView is set to null, so queued loadUrl runnables do not run against it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webViewLoadingWDT != null){
            webViewLoadingWDT.cancel();
            webViewLoadingWDT.purge();
        }
        if (mHWBackWDT != null){
            mHWBackWDT.cancel();
            mHWBackWDT.purge();
        }

        cancelTouchDowning();
        releaseMediaPlayer();
        releaseVideoView();
        unloadAllSounds();
        
        billingService.unbind();
        handler.removeCallbacksAndMessages(null);
        stopLocationMeasurement();
        cancelAsyncTasks();

        dismissDialogOnStartLocation();

        dialogOnStartLocation = null;

        mWebView.destroy();
        mWebView = null;
    }

    private void dismissDialogOnStartLocation() {
        if (dialogOnStartLocation != null && dialogOnStartLocation.isShowing()) {
            dialogOnStartLocation.dismiss();
        }
    }


    @Override
    public void onKeyboardShown() {

    }

    @Override
    public void onKeyboardHidden() {

    }

    /**
     * Chooses and loads the first page. The session cookie is restored from the saved sid when it
     * is missing, and the auth token and a brand cookie are set. The base URL depends on Unity's
     * launch mode, and the install referrer is appended to it; then a forced upgrade, or the URL
     * of a VIEW intent, overrides it. For a user who is not logged in and has a matching referrer
     * campaign, a conversion page opens in the browser instead and the WebView loads nothing.
     */
    private void loadUrlInLaunch() {

        // セッションCookieがなければ設定値から復元する
        String pt = getCookie(getConfig().getCookieDomain(), getConfig().getSession().getName());
        String ptInConfig = getConfig().getSession().getSid();
        if (TextUtils.isEmpty(pt) && !TextUtils.isEmpty(ptInConfig)) {
            setCookie(getConfig().getCookieDomain(), getConfig().getSession().getName(), ptInConfig);
        }
        // Counts as logged in when either the session cookie or the saved sid is present.
        boolean isLoggedIn = TextUtils.isEmpty(pt) && TextUtils.isEmpty(ptInConfig) ? false : true;
        setAuthenticationCookies();
        setCookie(getConfig().getCookieDomain(), "br", Build.BRAND);

        // 起動モードによってベースとなる遷移先URL決定
        String mainUrl;
        switch (mLaunchMode) {
            case LAUNCH_MODE_WEB_VIEW:
                mainUrl = getConfig().getUrlOfStart();
                break;
            case LAUNCH_MODE_UNITY_VIEW:
                mainUrl = getConfig().getUrlOfResume();
                break;
            default:
                mainUrl = getConfig().getUrlOfStart();
                break;
        }

        // インストール時のリファラ情報を付加する
        String referrer = getConfig().getReferrerAtInstalled();
        if (!TextUtils.isEmpty(referrer)) {
            mainUrl = mainUrl + (mainUrl.contains("?") ? "&" : "?") + referrer;
        }

        // 強制アプリアップデート
        if(getApplicationContext().isUpdateRequired()){
            mainUrl = getConfig().getUrlOfUpgrade();
        } else {
            // 遷移先が指定されている場合は最優先に
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Uri data = getIntent().getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    String host = data.getHost();
                    String path = data.getPath();
                    // A scheme other than the app scheme, such as http, is loaded as it is. The
                    // app scheme is accepted only when its host and the configured settings URL
                    // are both staging or both production; it is then rewritten to http, and a
                    // notification id in the intent cancels that notification.
                    if (!scheme.equals("coloplcalamity2")) {
                        mainUrl = data.toString();
                    } else if (host.endsWith("game.studio.example")) {
                        if (host.equals("stg.game.studio.example") && Config.URL_SETTINGS.startsWith("http://stg.game.studio.example")
                                || host.equals("game.studio.example") && Config.URL_SETTINGS.startsWith("http://game.studio.example")) {
                            mainUrl = data.toString().replaceFirst("^coloplcalamity2://", "http://");
                            int notificationId = getIntent().getIntExtra("notifyid", 0);
                            if (notificationId != 0) {
                                String tag = getIntent().getStringExtra("notifytag");
                                if (tag == null) {
                                    tag = "";
                                }
                                cancelNotification(tag, notificationId);
                            }
                        }
                    }
                }
            }
        }

        Log.e(TAG, "loadUrlInLaunch = " + mainUrl);

        //アフィリエイト処理
        boolean hasDoneParam = false;
        boolean isAlreadyOpenCvPage = false;
        // A _done parameter in the target URL, or the stored flag showing the conversion page was
        // opened before, skips the browser hand-off.
        String done = StringUtil.getQueryParameter(mainUrl, "_done");
        if(done != null) {
            hasDoneParam = true;
        } else {
            if(getConfig().getOpenConversionPageFlag() > 0) {
                isAlreadyOpenCvPage = true;
            } else {
                isAlreadyOpenCvPage = false;
            }
        }

        if (!isLoggedIn && !hasDoneParam && !isAlreadyOpenCvPage) {
            boolean isOpenBrowser = false;
            // Looks for the key "c" with an integer value from 4000 to 4999. For example,
            // "c=4123&x=1" matches, while "c=abc" parses to 0 and "c=5000" is out of range, so
            // neither does.
            for (String param : referrer.split("&")) {
                String[] pair = param.split("=");
                try {
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    if (key.equals("c")) {
                        int value = 0;
                        if (pair.length > 1) {
                            String s = URLDecoder.decode(pair[1], "UTF-8");
                            try {
                                value = Integer.valueOf(s);
                            } catch (NumberFormatException e) {}
                        }
                        if (4000 <= value && value <= 4999) {
                            isOpenBrowser = true;
                            break;
                        }
                    }
                } catch (UnsupportedEncodingException e) {}
            }
            if (isOpenBrowser) {
                String openUrl = null;

                //　ゲーム本体
                if (mainUrl.matches("^https?://game\\.studio\\.example.*")) {
                    String referrerParam = "";
                    try {
                        referrerParam = URLEncoder.encode(referrer, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    openUrl = "http://s.shortlink.example/ad/cnt_game.php?referrer=" + referrerParam;
                }

                if (openUrl != null) {
                    getConfig().setOpenConversionPageFlag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                    startActivity(intent);
                    return;
                }
            }
        }

        loadUrl(mainUrl);
    }

    /**
     * Cancels the notification with this tag and id; callers pass "" when the intent carries no
     * tag.
     */
    private void cancelNotification(String tag, int notificationId) {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(tag, notificationId);
        }
    }

    private void showProductionWarningDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.confirm).setMessage(R.string.dialog_message_production_warning).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * A click on any view registered with this listener refreshes the auth token cookie.
     */
    @Override
    public void onClick(View v) {
        setAuthenticationCookies();
    }

    /**
     * Saves the pending purchase, so billing results that arrive after the activity is recreated
     * can still name the product. It also saves the WebView's history.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTID, mPaymentProductId);
        outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTNAME, mPaymentProductName);
        outState.putString(BUNDLE_KEY_PAYMENT_RETURNURL, mPaymentReturnUrl);
        outState.putString(BUNDLE_KEY_PAYMENT_CURRENTURL, mPaymentCurrentUrl);

        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mPaymentProductId = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTID);
            mPaymentProductName = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTNAME);
            mPaymentReturnUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_RETURNURL);
            mPaymentCurrentUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_CURRENTURL);
        }
        // History is not restored while the splash is up; the launch sequence loads the start page
        // instead.
        if ( !mIsShowingSplash) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Hardware button interfaces.
    //////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ID_GOTOTOP, 0, R.string.menu_gototop).setIcon(R.drawable.ic_menu_home);
        menu.add(0, MENU_ID_RELOAD, 0, R.string.menu_reload).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_ID_APP_END, 0, R.string.menu_quit_app).setIcon(R.drawable.main);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Go to top and reload (items 0 and 1) are enabled only when the back key is enabled and Unity
     * is closed. Quit stays enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mEnableHWBackButton == true && isUnityViewOpened() == false) {
            menu.getItem(0).setEnabled(true);
            menu.getItem(1).setEnabled(true);
        }else{
            menu.getItem(0).setEnabled(false);
            menu.getItem(1).setEnabled(false);
        }
        return true;
    }

    /**
     * Every menu action first refreshes the auth token cookie, so the page about to load sees a
     * current token.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        setAuthenticationCookies();
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_ID_GOTOTOP:
                loadUrl(getConfig().getUrlOfStart());
                break;

            case MENU_ID_RELOAD:
                mWebView.reload();
                break;

            case MENU_ID_APP_END:
                AppHelper.ProcessKillCommit();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Location is measured by the application object; this activity only starts and stops it.
     */
    private void stopLocationMeasurement() {
        ((ValdefenApplication) getApplication()).stopLocationMeasurement(false);
    }

    //戻るキーの制御
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed. While the back key is disabled, it does nothing. In BACK mode
        // it shows a toast when Unity is open, replacing any toast still on screen; otherwise it
        // goes back in WebView history, or ends the process when there is no history. In
        // HANDLE_AT_UNITY mode it sends PushedBackButton to Unity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mEnableHWBackButton == true) {
                switch (mBackButtonActionType) {
                    case BACKBUTTON_ACTION_TYPE_BACK:
                        if (isUnityViewOpened()) {
                            // UnityView表示中は戻れない旨を表示する
                            if (mBackKeyToast != null) {
                                mBackKeyToast.cancel();
                            }
                            mBackKeyToast = Toast.makeText(this, R.string.back_key_invalid , Toast.LENGTH_SHORT);
                            mBackKeyToast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
                            mBackKeyToast.show();
                        } else {
                            if (mWebView.canGoBack()) {
                                mWebView.goBack();
                            } else {
                                AppHelper.ProcessKillCommit();
                            }
                        }
                        break;

                    case BACKBUTTON_ACTION_TYPE_HANDLE_AT_UNITY:
                        // UnityViewへ送出
                        UnityPlayer.UnitySendMessage("SceneManager", "PushedBackButton", "");
                        break;
                }
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Location Operations
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * LocationConfirmActivityを呼ぶ。
     *
     * @param checkinUrl poster
     */
    private synchronized void startActivityForLocationConfirm(final String checkinUrl, final GuestCheckinInfo guestInfo) {
        // Set before leaving, so onStop keeps location measurement running while the confirm
        // screen is shown.
        isToContinuingLocationFetch = true;
        transitionActivityToLocationConfirm(null, checkinUrl, guestInfo);
    }

    /**
     * Stops measurement, then posts a copy of the collected location map, so later changes to the
     * application's map do not change what is sent.
     */
    private synchronized void sendLocations(String url, boolean isAutoRegistered) {
        stopLocationMeasurement();
        startPostLocationAsyncTask(url, new HashMap<String, Location>(getLocations()));
    }

    /**
     * 測位完了後のPost完了処理
     */
    @Override
    public void onPostLocation(final String postResponse) {
        if (postResponse == null) { // NetworkError
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkErrorDialog.create(StartActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        sendLocations(postLocationAsyncTask.getUrl(), false);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {}
                                });
                            }
                        });
                    }
                }
            });
        } else {
            if (postResponse.startsWith("http://")) {
                loadUrl(postResponse);
            } else {
                loadDataWithBaseURL(getConfig().getBaseUrl(), postResponse, "text/html", "UTF-8", null);
            }
        }
    }

    private void loadUrlWithCheckRequiredVersion(WebView wv, String url){
        if(getApplicationContext().isUpdateRequired()){
            loadUpdatePage(wv);
        }else{
            wv.loadUrl(url);
        }
    }

    private void loadUpdatePage(WebView wv){
        String updateUrl = getConfig().getUrlOfUpgrade();
        loadUrl(updateUrl);
    }

    /**
     * LocationConfirmActivityへ遷移する。
     *
     * @param postPageUrl post url
     * @param guestCheckinInfo guest checkin info
     */
    private void transitionActivityToLocationConfirm(Location location, String postPageUrl, GuestCheckinInfo guestCheckinInfo) {
        // Copies the location for the extra. Request code 1 sends the result to
        // onActivityResultShowLocationConfirm, and guest info adds the extras needed for a guest
        // post.
        Location to = location != null ? new Location(location) : null;
        Intent intent = new Intent(this, LocationConfirmActivity.class);
        intent.putExtra("location", to);
        intent.putExtra("postLocationUrl", postPageUrl);

        if (guestCheckinInfo != null) {
            intent.putExtra("isguest", true);
            intent.putExtra("aid", guestCheckinInfo.getAppId());
            intent.putExtra("guid", guestCheckinInfo.getGuestUserId());
            intent.putExtra("time", guestCheckinInfo.getTime());
            intent.putExtra("hash", guestCheckinInfo.getHash());
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Request code 1 is the location confirm screen. Results for code 8 go to the preference
        // handler, and other codes are ignored.
        if (requestCode == 1) {
            onActivityResultShowLocationConfirm(requestCode, resultCode, data);
        } else if (requestCode == 8) {
            onActivityResultShowPreference(requestCode, resultCode, data);
        }
    }

    private void onActivityResultShowPreference(int requestCode, int resultCode, Intent data) {
    }

    private void onActivityResultShowLocationConfirm(int requestCode, int resultCode, Intent data) {
        // The confirm screen returns "isguest". A null data intent counts as a non-guest result.
        boolean isGuestCheckin = data != null && data.getBooleanExtra("isguest", false);
        if (isGuestCheckin) {
            onActivityResultShowLocationConfirmGuest(requestCode, resultCode, data);
        } else {
            onActivityResultShowLocationConfirmNonGuest(requestCode, resultCode, data);
        }
    }

    /**
     * LocationConfirmActivityから戻ってきた場合の情報の受け取り ゲストユーザの場合。
     *
     * @param requestCode request code.
     * @param resultCode result code.
     * @param data intent
     */
    private void onActivityResultShowLocationConfirmGuest(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the post result goes to the page's onGuestCheckin together with the current
        // Unix time in seconds and a hash of the guest seed, result and time joined by colons. A
        // manual cancel defers the retry dialog to onResume.
        stopLocationMeasurement();
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResultShowLocationConfirmGuest: RESULT_OK");
            // ゲストユーザの場合はJSの方への通知のみ
            String result = data.getStringExtra("postResult");
            String time = Long.toString(System.currentTimeMillis() / 1000);
            String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] {
                    result, time
            });
            String escapedString = StringUtil.translateEscapedString(result);
            String parameterString = "\"" + escapedString + "\", \"" + time + "\", \"" + hash + "\"";
            String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_GUEST_CHECKIN, parameterString);
            loadUrl(jscode);

        } else if (resultCode == RESULT_CANCELED && data != null) {
            boolean manuallyCancelled = data.getBooleanExtra("manuallyCanceled", false);
            if (manuallyCancelled) {
                isToShowLocationRetryDialog = true;
            }
        }
    }

    /**
     * LocationConfirmActivityから戻ってきた場合の情報の受け取り ゲストユーザ以外。
     *
     * @param requestCode request code.
     * @param resultCode result code.
     * @param data intent.
     */
    private void onActivityResultShowLocationConfirmNonGuest(int requestCode, int resultCode, Intent data) {
        // RESULT_OK loads the returned URL, or the returned HTML under the base URL, and sets the
        // flag that onRestart reads. The RESULT_OK branch expects data to carry postResult.
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResultShowLocationConfirmNonGuest: RESULT_OK");
            isResultOKBackFromLocationConfirmActivity = true;
            String result = data.getStringExtra("postResult");
            if (result.startsWith("http://")) {
                loadUrl(result);
            } else {
                loadDataWithBaseURL(getConfig().getBaseUrl(), result, "text/html", "UTF-8", null);
            }
        } else if (resultCode == RESULT_CANCELED && data != null) {
            boolean manuallyCancelled = data.getBooleanExtra("manuallyCanceled", false);
            if (manuallyCancelled) {
                isToShowLocationRetryDialog = true;
            }
        }
    }

    /**
     * 位置計測後のPOSTを走らせる（非ゲストユーザ対象）
     *
     * @param postUrl valid post uri
     */
    private void startPostLocationAsyncTask(String postUrl, HashMap<String, Location> locations) {
        // The task reports back through onPostLocation; the reference is kept so onDestroy can
        // cancel it.
        postLocationAsyncTask = new PostLocationAsyncTask(this, postUrl, locations);
        postLocationAsyncTask.setDelegate(this);
        postLocationAsyncTask.execute();
    }

    /**
     * 位置計測後のPOSTのAsyncTaskのキャンセル
     */
    private void cancelPostLocationAsyncTask() {
        if (postLocationAsyncTask != null) {
            postLocationAsyncTask.cancel(true);
        }
    }

    /**
     * 位置情報の再取得ダイアログを表示する
     */
    private void showLocationRetryDialog() {
        // The dialog cannot be dismissed without choosing retry. Retry refreshes the token cookie
        // and reloads the page; reloading the check-in page restarts measurement in onPageStarted.
        new AlertDialog.Builder(this).setTitle(R.string.dialog_title_location_retry).setIcon(R.drawable.ic_dialog_info).setMessage(R.string.dialog_message_location_retry).setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setAuthenticationCookies();
                        dialog.dismiss();
                        mWebView.reload();
                    }
                }).show();
    }

    /**
     * Applicationが保持しているLocationの一覧を返す
     *
     * @return location list
     */
    private HashMap<String, Location> getLocations() {
        return ((ValdefenApplication) getApplication()).getLocations();
    }

    /**
     * 位置の測定を開始する。<br>
     * 位置の取得は Application にゆだね、開始できなかった場合はダイアログを表示する
     */
    private void startLocationMeasurement() {
        // Maps the application's result codes to dialogs: 1 and -2 show nothing; -1 and -3 show
        // error dialogs with a cancel button; any other code shows an informational dialog with a
        // continue button. The settings button opens the app's preference screen for 3 and the
        // system location settings for every other code.
        int result = ((ValdefenApplication) getApplication()).startLocationMeasurement();
        if (result == 1 || result == -2) {
            return;
        } else {
            int iconRid, title, neutralButtonText;
            String message = null;
            Intent intent;
            if (result == -1) {
                iconRid = R.drawable.ic_dialog_error;
                title = R.string.location_error_title;
                neutralButtonText = R.string.cancel;
                String[] wording = getConfig().getLocationSettingWording();
                if (wording == null) {
                    message = getString(R.string.cannot_access_location);
                } else {
                    // The configured wording supplies two values that are formatted into the
                    // message.
                    message = String.format(getString(R.string.cannot_access_location2), wording[0], wording[1]);
                }
            } else if (result == -3) {
                iconRid = R.drawable.ic_dialog_error;
                title = R.string.location_error_title;
                neutralButtonText = R.string.cancel;
                message = getString(R.string.required_both_location_provider);
            } else {
                iconRid = R.drawable.ic_dialog_info;
                title = R.string.location_error_more;
                neutralButtonText = R.string.location_continue;
                message = getString(result == 2 ? R.string.cannot_access_location3 : R.string.cannot_access_location4);
            }

            if (result == 3) {
                intent = new Intent(this, ValdefenPreferenceActivity.class);
            } else {
                intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }

            // Any earlier dialog is dismissed first, so only one location dialog is on screen.
            dismissDialogOnStartLocation();

            final Intent intent1 = intent;
            dialogOnStartLocation = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(iconRid).setCancelable(true).setNeutralButton(neutralButtonText, null)
                    .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(intent1);
                            dialog.dismiss();
                        }
                    }).create();

            dialogOnStartLocation.show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Technically API operations
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * this method is called to set cookies for authenticating from client to the webserver.
     */
    private void setAuthenticationCookies() {
        setAuthenticationCookies(true);
    }

    /**
     * Writes a newly generated token into the token cookie. Forced calls always write. Unforced
     * calls, from showLoadingPanel, write only when at least 300 000 ms have passed since the last
     * write; for example, a write at t followed by a check at t + 200 000 is skipped. On API 11
     * and above the same cookie is also set for the dot-prefixed domain.
     */
    private void setAuthenticationCookies(boolean forceUpdate) {
        long currentTime = System.currentTimeMillis();
        if (forceUpdate || currentTime - lastUpdateAuthenticationCookies >= LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL) {
            lastUpdateAuthenticationCookies = currentTime;

            String generatedToken = getConfig().generateToken();

            // ドメインのクッキーにトークンを書き込む。
            setCookie(getConfig().getCookieWebBaseAppDomain(), getConfig().getWebBaseAppAndroidTokenCookieName(), generatedToken);

            // API level 11以降は先頭にドットを付けたドメインにも設定する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String domain = getConfig().getCookieWebBaseAppDomain();
                // A domain without a leading dot gets one added; a domain that already starts with
                // '.' is used unchanged.
                if (!domain.startsWith(".")) {
                    domain = "." + domain;
                }
                setCookie(domain, getConfig().getWebBaseAppAndroidTokenCookieName(), generatedToken);
            }
			// Debug builds add a cookie with the current time and another holding an MD5 of a
			// fixed prefix and that time. If hashing fails, only the hash cookie is skipped.
			if (Config.debuggable) {
				String value = null;
				try {
					value = Crypto.encryptMD5("DEBUG_SALT_PLACEHOLDER," + String.valueOf(currentTime));
					setCookie(getConfig().getCookieDomain(), "_dyhsiuj", value);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setCookie(getConfig().getCookieDomain(), "_yomr", String.valueOf(currentTime));
			}
            if (Config.isAppDebug) {
                setCookie(getConfig().getCookieDomain(), "apdebug", "1");
            }
        }
    }

    /**
     * ゲストユーザの場合のチェックイン AsyncTaskを開始する。
     *
     * @param aid application id
     * @param guid guest user id
     * @param time post time
     * @param hash hash code
     * @return 1=ok, -1=already posting(error), -2=no locations(error)
     */
    private int startPostLocationAsGuestAsyncTask(String aid, String guid, String time, String hash) {
        // Returns -1 while a guest post is still running; the field is cleared in
        // onPostLocationAsGuest or on cancel. Returns -2 when no location has been collected.
        // Measurement is stopped before the locations are read.
        if (mPostLocationAsGuestAsyncTask != null) {
            return -1;
        }
        stopLocationMeasurement();
        // 今のところPOST先は固定
        String postUrl = getConfig().getUrlOfGuestCheckInPost();
        HashMap<String, Location> locations = ((ValdefenApplication) getApplication()).getLocations();
        if (locations.size() == 0) {
            return -2;
        }
        mPostLocationAsGuestAsyncTask = new PostLocationAsGuestAsyncTask(this, postUrl, locations, aid, guid, time, hash);
        mPostLocationAsGuestAsyncTask.setDelegate(this);
        mPostLocationAsGuestAsyncTask.execute();
        return 1;
    }

    private void cancelPostLocationAsGuestAsyncTask() {
        if (mPostLocationAsGuestAsyncTask != null) {
            mPostLocationAsGuestAsyncTask.cancel(true);
            mPostLocationAsGuestAsyncTask = null;
        }
    }

    /**
     * A JSON result goes to onGuestCheckin with the Unix time in seconds and a colon-joined
     * guest-seed hash, as on the confirm-screen path. A null result shows a check-in error dialog.
     * Clearing the field lets doGuestCheckin start another post.
     */
    @Override
    public void onPostLocationAsGuest(String jsonString) {
        Log.d(TAG, "onPostLocationAsGuest: " + jsonString);
        if (jsonString != null) {
            String time = Long.toString(System.currentTimeMillis() / 1000);
            String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] {
                    jsonString, time
            });
            String escapedString = StringUtil.translateEscapedString(jsonString);
            String parameterString = "\"" + escapedString + "\", \"" + time + "\", \"" + hash + "\"";
            String jscode = getAppJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_GUEST_CHECKIN, parameterString);
            loadUrl(jscode);

        } else {
            DialogUtil.show(new AlertDialog.Builder(this).setTitle(R.string.checkin_error_title).setMessage(R.string.checkin_error_message).setPositiveButton(R.string.ok, null));
        }
        mPostLocationAsGuestAsyncTask = null;
    }


    /**
     * WebView calls must happen on the UI thread, so calls from bridge threads, timers and async
     * callbacks are posted to the handler. loadDataWithBaseURL, clearCache and setLayerType below
     * follow the same pattern.
     */
    private void loadUrl(final String url) {
        if (isUiThread()) {
            mWebView.loadUrl(url);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }
    }

    private void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        if (isUiThread()) {
            mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
        }
    }

    private void clearCache(final boolean includeDiskFiles) {
        if (isUiThread()) {
            mWebView.clearCache(includeDiskFiles);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.clearCache(includeDiskFiles);
                }
            });
        }
    }

    private void setLayerType(final int type) {
        if (this.isUiThread()) {
            doSetLayerType(type);
        } else {
            this.handler.post(new Runnable () {
                @Override
                public void run() {
                    doSetLayerType(type);
                }
            });
        }
    }

    /**
     * Calls getLayerType by reflection. A missing method, any exception or a null result gives 0.
     */
    private int doGetLayerType() {
        Integer ret = 0;
        try {
            Method method = mWebView.getClass().getMethod("getLayerType");
            ret = (Integer)method.invoke(mWebView);
            if (ret == null) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        return ret.intValue();
    }

    /**
     * Calls setLayerType by reflection with a null Paint. Any failure, including a missing method,
     * is ignored.
     */
    private void doSetLayerType(int type) {
        try {
            Method method = mWebView.getClass().getMethod("setLayerType", int.class, Paint.class);
            method.invoke(mWebView, type, null);
        } catch (Exception e) {}
    }

    /**
     * On the UI thread it reads the WebView and refreshes mUrlString. Elsewhere it returns the
     * cached mUrlString, which onPageStarted, shouldOverrideUrlLoading and onResume also update.
     * While nothing is cached, a refresh on the UI thread is queued, so the first call off that
     * thread can return null.
     */
    private String getUrl() {
        String url;
        if (isUiThread() && (mWebView) != null) {
            url = mWebView.getUrl();
            mUrlString = url;
        }
        else {
            url = mUrlString;
        }
        // URL未取得ならUIスレッドで取得しておく
        if (mUrlString == null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    doGetUrl();
                }
            });
        }
        return url;
    }

    private void doGetUrl() {
        if (mWebView != null) {
            mUrlString = mWebView.getUrl();
        }
    }
    
    private boolean isUiThread() {
        return Thread.currentThread().equals(getMainLooper().getThread());
    }

    /**
     * Requires a dot before the domain, so "game.d" is in domain "d" but "notd" is not.
     */
    private static boolean isHostInDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /* JavaScript-Java Bridge class */
    private class JavascriptInterface {
        /**
         * Every bridge method first checks that the page currently shown, as getUrl reports it,
         * has a host in one of the allowed domains; otherwise it returns a neutral value. An empty
         * URL, or one without a host, counts as outside.
         */
        private boolean isValdefenDomain() {
            boolean isValdefen = false;
            String urlString = getUrl();
            if (!TextUtils.isEmpty(urlString)) {
                Uri uri = Uri.parse(urlString);
                String domain = uri.getHost();
                isValdefen = domain != null && (isHostInDomain(domain, "studio.example") || isHostInDomain(domain, "shortlink.example") || isHostInDomain(domain, "studio-corp.example") || domain.startsWith("file:///android_asset/"));
            }
            return isValdefen;
        }

        /**
         * Refreshes the token cookie only when hash equals the colon-joined hash of the guest
         * seed, the current token cookie and the time supplied by the page.
         */
        public void updateAuthenticationCookie(String hash, int time) {
            if (isValdefenDomain()) {
                String nowTokenCookie = getCookie(getConfig().getCookieWebBaseAppDomain(), getConfig().getWebBaseAppAndroidTokenCookieName());
                String seed = Crypto.getGuestSeed();
                String generatedHash = StringUtil.generateHashByJoiningColon(seed, new String[] {
                        nowTokenCookie, String.valueOf(time)
                });
                if (generatedHash.equals(hash)) {
                    setAuthenticationCookies();
                }
            }
        }

        public void setDevicePixcelRatio(float devicePixcelRatio) {
            if (isValdefenDomain()) {
                getConfig().setDevicePixcelRatio(devicePixcelRatio);
                Log.e("devicePixcelRatio", Float.toString(getConfig().getDevicePixcelRatio()));
            }
        }

        /**
         * A true result from showLoadingPanel also triggers an unforced token refresh, which
         * writes at most once every 5 minutes.
         */
        public void showLoadingPanel() {
            if (isValdefenDomain()) {
                if (!loadingPanel.isShown()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingPanel.showLoadingPanel()) {
                                setAuthenticationCookies(false);
                            }
                        }
                    });
                }
            }
        }

        public void dismissLoadingPanel() {
            if (isValdefenDomain()) {
                if (loadingPanel.isShown()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingPanel.dismissLoadingPanelWithLoadingDone();
                        }
                    });
                }
            }
        }

        public void dismissLoadingPanelForcely() {
            if (isValdefenDomain()) {
                if (loadingPanel.isShown()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingPanel.dismissLoadingPanelForcely();
                        }
                    });
                }
            }
        }

        /**
         * post location data as guest
         *
         * @return 1=ok, -1=already posting(error), -2=no locations(error)
         */
        public int doGuestCheckin(final String appId, final String guestUserId, final String time, final String hash) {
            // A page outside the allowed domains gets -2, the same code as having no locations.
            if (!isValdefenDomain()) {
                return -2;
            } else {
                return startPostLocationAsGuestAsyncTask(appId, guestUserId, time, hash);
            }
        }

        /**
         * ロケーションチェックキーを検証する。
         *
         * @param key is String
         * @return true or false
         */
        private boolean checkLocationKey(String key) {
            // The key is valid when it equals the MD5 of the configured secret, a dot and the
            // current page's host. For example, with host h the page must send MD5(secret + ".h").
            // A null key, an unknown URL or a URL that does not parse fails.
            if (!isValdefenDomain()) {
                return false;
            }
            if (key == null) {
                return false;
            }

            String pageUrl = getUrl();
            if (pageUrl == null) {
                return false;
            }

            String domain;
            try {
                URI uri = new URI(pageUrl);
                domain = uri.getHost();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            String secret = getConfig().getLocationCheckKey();
            String checker = null;

            try {
                checker = Crypto.encryptMD5(secret + "." + domain);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return checker != null && checker.equals(key) ? true : false;
        }

        /**
         * API for authenticated WebView Get location data from frontend app.
         *
         * @param key a key to authenticate the url.
         * @return JSONObject.toString() if got Location success or nil.
         */
        public String getLocation(String key) {
            // Returns the latest fix as JSON with latitude, longitude and time, as the Location
            // reports them. It returns null when the page or key fails, or when there is no fix.
            if (!isValdefenDomain()) {
                return null;
            }
            if (!checkLocationKey(key)) {
                return null;
            }

            String locationJSONString = null;
            Location l = ((ValdefenApplication) getApplication()).getLatestLocation();
            if (l != null) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("latitude", l.getLatitude());
                    jsonObj.put("longitude", l.getLongitude());
                    jsonObj.put("time", l.getTime());
                    locationJSONString = jsonObj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return locationJSONString;
        }

        /**
         * ロードするサウンドIDを指定してサウンドをロードする。
         *
         * @param slotId is slot id
         * @param soundId is string(file name without path)
         * @return ロードできたか
         */
        public boolean loadSound(int slotId, String soundId) {
            Log.d(TAG, "loadSound");
            boolean result = false;
            // Replaces whatever is in the slot. Returns false for a disallowed page, an empty id,
            // a slot outside 0 to MAX_SLOT_ID - 1, or a name with no raw resource; in that last
            // case the slot ends up empty.
            if (isValdefenDomain() && !TextUtils.isEmpty(soundId) && slotId >= 0 && slotId < MAX_SLOT_ID) {
                if (mSounds[slotId] != -1) {
                    unloadSound(slotId);
                }
                int soundResId = getResources().getIdentifier(soundId, "raw", getPackageName());
                if (soundResId != 0) {
                    mSounds[slotId] = mSoundPool.load(StartActivity.this, soundResId, 1);
                    Log.d(TAG, "loadSound soundID:" + mSounds[slotId]);
                    result = true;
                }
            }
            return result;
        }

        /**
         * Calls this bridge's own unloadSound for every slot, and each call repeats the domain
         * check.
         */
        public boolean unloadAllSounds(){
            Log.d(TAG, "unloadAllSounds");
            if (isValdefenDomain()) {
                for(int i = 0; i < MAX_SLOT_ID; i++){
                    unloadSound(i);
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * ロードしているサウンドを破棄する
         *
         * @param slotId is slot id
         * @return 破棄できたか
         */
        public boolean unloadSound(int slotId) {
            // Returns false for an empty slot. After an unload the slot is marked empty, whatever
            // SoundPool.unload returned.
            boolean result = false;
            if (isValdefenDomain() && slotId >= 0 && slotId < MAX_SLOT_ID) {
                int soundID = mSounds[slotId];
                if (soundID != -1) {
                    result = mSoundPool.unload(soundID);
                    Log.d(TAG, "unloadSound soundID:" + soundID + ", result =" + result);
                    mSounds[slotId] = -1;
                }
            }
            return result;
        }

        /**
         * Unity経由で効果音を再生させる。
         *
         * @param slotId slot id to play.
         * @param volume sound volume.
         * @param loop times to loop.
         * @return 再生を依頼したか
         */
        public boolean playSound(final int slotId, final float volume, final int loop) {
            // Sound effects are played by Unity, not directly from here: the arguments go to
            // SceneManager.PlaySE as "slot,volume,loop". For example, 3, 0.5f and 0 give
            // "3,0.500000,0". The method returns true as soon as the message is queued.
            if (!isValdefenDomain()) {
                return false;
            }
            else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String parameter = String.format("%d,%f,%d", slotId, volume, loop);
                        UnityPlayer.UnitySendMessage("SceneManager", "PlaySE", parameter);

                    }
                });
                return true;
            }
        }

        /**
         * asset 下の css をロードする。
         *
         * @param name is a file filter.
         * @return css_string
         */
        public String loadCssFromAsset(String name) {
            // Prefers the CSS in the downloaded "default" bundle and falls back to
            // assets/<name>.css. Lines are joined without newlines and trimmed, so a missing asset
            // gives "" rather than null.
            String cssFromDlResource = null;
            if (!isValdefenDomain()) {
                return cssFromDlResource;
            }
            else {
                // DLしているリソースからCSSを取得する
                cssFromDlResource = loadCssFromDlResource("default", name);
                if (cssFromDlResource != null) {
                    return cssFromDlResource;
                }

                // DLリソースからのロードに失敗した場合、アセットから取得する
                AssetManager as = getResources().getAssets();
                InputStream is = null;
                BufferedReader br = null;
                String str = null;
                StringBuilder sb = new StringBuilder();
                try {
                    is = as.open(name + ".css");
                    br = new BufferedReader(new InputStreamReader(is));
                    while ((str = br.readLine()) != null) {
                        sb.append(str);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                        }
                    }
                }
                return sb.toString().trim();
            }
        }

        /**
         * DLしたリソースから css をロードする。
         *
         * @param bundleName bundle name.
         * @param name is a file filter.
         * @return css_string
         */
        public String loadCssFromDlResource(String bundleName, String name) {
            // Returns null when the bundle has no such file. Otherwise it returns the joined,
            // trimmed content, which can be empty after a read error.
            String css = null;
            if (!isValdefenDomain()) {
                return css;
            } else {
                String fileName = name + ".css";
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                InputStream is = mInmemCacheController.getBundleInputStream(bundleName, fileName);
                if (is != null) {
                    try {
                        br = new BufferedReader(new InputStreamReader(is));
                        String str = null;
                        while ((str = br.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException e2) {
                                // do nothing.
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e2) {
                                // do nothing.
                            }
                        }
                    }
                    return sb.toString().trim();
                }
            }

            return css;
        }

        /**
         * DLしたリソースの一覧を返す。
         *
         * @return resource list
         */
        public String getDlResourceList() {
            if (!isValdefenDomain()) {
                return "";
            } else {
                return mInmemCacheController.getBundleResourceList();
            }
        }

        /**
         * 指定のURLを外部ブラウザから開く。
         *
         * @param url URL
         */
        public void openWithBrowser(String url) {
            // Needs an allowed page and a non-empty URL; the URL then opens in another app through
            // ACTION_VIEW.
            if (!isValdefenDomain()) {
                return;
            }
            if (url == null || url.length() == 0) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        /**
         * BGMを再生する。
         *
         * @param bgmId BGM ID.
         * @return boolean
         */
        public boolean playBgm(String bgmId, boolean isLoop, int volume) {
            // volume is not passed on. playBGM returns false when the same BGM is already playing,
            // and true otherwise, even if playback was blocked.
            boolean result = false;
            if (isValdefenDomain()) {
                result = playBGM(bgmId, 0, isLoop);
            }
            return result;
        }

        /**
         * BGMをシークして再生する。
         *
         * @param bgmId BGM ID.
         * @param msec seek time millisecond.
         * @return boolean
         */
        public boolean playBgmWithSeek(String bgmId, boolean isLoop, int volume, int msec) {
            boolean result = false;
            if (isValdefenDomain()) {
                result = playBGM(bgmId, msec, isLoop);
            }
            return result;
        }

        /**
         * ロードしているBGMをシークする。;
         *
         * @param msec seek seek time millisecond.
         * @return boolean
         */
        public boolean seekBgm(int msec) {
            boolean result = false;
            if (isValdefenDomain()) {
                Log.d(TAG, "seekBgm msec:" + msec);
                result = seekMediaPlayer(msec);
            }
            return result;
        }

        /**
         * ロードしているBGMを停止する。;
         *
         * @return boolean
         */
        public boolean stopBgm() {
            Log.d(TAG, "stopBgm");
            return isValdefenDomain() ? stopBGM() : false;
        }


        /**
         * WebViewのCacheをクリアする。
         */
        public void cacheClear() {
            if (isValdefenDomain()) {
                clearCache(true);
            }
        }

        /**
         * アプリがインストールされているかどうかを判定する。
         *
         * @param pkgname  パッケージ名
         * @return true:インストールされている false:未インストール
         */
        public boolean isAppInstalled(String pkgname) {
            // NameNotFoundException means the package is not installed; any package the
            // PackageManager finds counts as installed.
            boolean installed = false;
            if (isValdefenDomain() && pkgname != null) {
                PackageManager packageManager = getPackageManager();
                try {
                    PackageInfo pkgInfo = packageManager.getPackageInfo(pkgname,
                            PackageManager.GET_SIGNATURES);
                    if (pkgInfo != null) {
                        installed = true;
                    }
                } catch (PackageManager.NameNotFoundException ignore) {}
            }
            return installed;
        }

        /**
         * クリップボードにテキストをコピー
         *
         * @param text　設定するテキスト
         * @return true:成功 false: 失敗
         */
        @SuppressWarnings("deprecation")
        public boolean copyToClipboard(String text) {
            boolean isSuccess = false;

            if (!isValdefenDomain()) {
                return isSuccess;
            }

            // Uses the older text ClipboardManager. Any exception while setting the text gives
            // false.
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null)
                return isSuccess;

            try {
                clipboardManager.setText(text);
                isSuccess = true;
            } catch (Exception e) {}

            return isSuccess;
        }

        /**
         * クリップボードから現在値を取得する
         *
         * @return クリップボードのテキスト
         */
        @SuppressWarnings("deprecation")
        public String getTextFromClipboard() {
            String text = "";

            if (!isValdefenDomain()) {
                return text;
            }

            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null)
                return text;
            CharSequence clip = clipboardManager.getText();
            text = clip != null ? clip.toString() : null;

            return text;
        }

        /**
         * 文字列をシェアする。
         *
         * @param str
         *            シェアする文字列
         */
        public void shareString(String str) {
            if (!isValdefenDomain()) {
                return;
            }

            // Opens the system share flow with plain text. Any exception, such as no matching app,
            // is swallowed.
            try {
                Intent intent = new Intent();

                // インテントアクションの設定
                intent.setAction(Intent.ACTION_SEND);

                // データタイプを指定
                intent.setType("text/plain");

                // EXTRA_TEXTとしてシェア文字列を指定
                intent.putExtra(Intent.EXTRA_TEXT, str);

                // Activityの開始
                startActivity(intent);
            } catch (Exception e) {
            }
        }

        /**
         * 利用者端末をユニークに識別し、かつ、暗号化された ID を取得する。 特定のキー `key`
         * が一致する場合のみそのIDを戻す。
         *
         * @param key 入力キー
         * @return ID IDを戻す。
         */
        public String getUniqueId(String key) {
            // Returns "" unless the key matches the fixed value. The id falls back through device
            // id, SIM serial, subscriber id and line number until one is non-empty. It then
            // becomes "1:" followed by the MD5 of the id and the key joined by ':', encrypted by
            // Crypto; any failure gives "".
            if (!isValdefenDomain()) {
                return "";
            }

            String id = "";

            if (TextUtils.isEmpty(key) || !key.equals("UNIQUE_ID_KEY_PLACEHOLDER")) {
                return id;
            }

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return id;
            }

            id = telephonyManager.getDeviceId();

            // 取得できない端末への対応
            if (TextUtils.isEmpty(id)) {
                id = telephonyManager.getSimSerialNumber();
            }
            if (TextUtils.isEmpty(id)) {
                id = telephonyManager.getSubscriberId();
            }
            if (TextUtils.isEmpty(id)) {
                id = telephonyManager.getLine1Number();
            }

            // 暗号化 ID を設定する。
            try {
                String ver = "1";
                String encodedId = Crypto.encryptMD5(id + ":" + "UNIQUE_ID_KEY_PLACEHOLDER");
                id = ver + ":" + encodedId;
                id = Crypto.encrypt(id);
            } catch (Exception e) {
                id = "";
                e.printStackTrace();
            }

            return id;
        }

        /**
         * getUniqueIdで得たIDをさらに暗号化して取得する。 特定のキー `key`
         * が一致する場合のみそのIDを戻す。
         *
         * @param key 入力キー
         * @return ID IDを戻す。
         */
        public String getUniqueId2(String key) {
            if (!isValdefenDomain()) {
                return "";
            }

            // Encrypts getUniqueId's result once more. An empty id, for example from a wrong key,
            // is still passed to encrypt, and a failure gives "".
            String id = getUniqueId(key);
            String idToReturn = "";

            try {
                idToReturn = Crypto.encrypt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return idToReturn;
        }

        /**
         * エラーページを表示する。
         *
         * @param url URL
         */
        public void loadErrorPage(String url) {
            // Asks Unity to close, then shows the bundled error page with url as both the failing
            // address and the history URL.
            if (isValdefenDomain()) {
                closeUnityViewRequest();
                loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(mWebView, 0, url), "text/html", "utf-8", url);
            }
        }

        /**
         * Returns 2 when connected; 1 while connecting, authenticating, idle or obtaining an IP
         * address; 0 for any other state; and -1 when there is no active network or the page is
         * not allowed.
         */
        public int getNetworkState() {
            int state = -1;
            if (isValdefenDomain()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo nwInfo = cm.getActiveNetworkInfo();

                if (nwInfo != null) {
                    NetworkInfo.DetailedState dstate = nwInfo.getDetailedState();

                    if (dstate == NetworkInfo.DetailedState.CONNECTED) {
                        state = 2;
                    }
                    else if (dstate == NetworkInfo.DetailedState.CONNECTING ||
                            dstate == NetworkInfo.DetailedState.AUTHENTICATING ||
                            dstate == NetworkInfo.DetailedState.IDLE ||
                            dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        state = 1;
                    }
                    else {
                        state = 0; // Offline state
                    }
                }
            }

            return state;
        }

        /**
         * ページビューの送信要求。現在は何も送信しない
         *
         * @param path
         */
        public void setGAtrackPV(String path) {
            if (!isValdefenDomain()) {
                return;
            }

            if(path.charAt(0) == '/'){
            }
        }

        /**
         * Google アカウントの名前一覧を返す
         *
         * @return 名前一覧(JSON：配列内要素は暗号化されている)
         */
        public String getGoogleAccounts() {

            // Each Google account becomes {name, key}, where key is the encrypted "1:<now in
            // ms>:<name>"; a failed encryption leaves key as "". Returns "" for a page that is not
            // allowed, and "[]" when there are no accounts.
            if (!isValdefenDomain()) {
                return "";
            }

            JSONArray jArray = new JSONArray();
            Account[] accounts = AccountManager.get(StartActivity.this).getAccountsByType("com.google");

            for (Account account : accounts) {
                JSONObject jObject = new JSONObject();
                String id = "";

                try {
                    String ver = "1";
                    long currentTime = System.currentTimeMillis();
                    id = Crypto.encrypt(ver + ":" + String.valueOf(currentTime) + ":" + account.name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    jObject.put("name", account.name);
                    jObject.put("key", id);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                jArray.put(jObject);
            }

            return jArray.toString();
        }

        /**
         * WebViewの背景を白にしてムービを隠す。
         *
         * @param stopPlaying 再生中の動画を一時停止するか
         */
        public void movieCtrlViewHide(boolean stopPlaying) {
            // A white WebView background hides the movie beneath it, and stopPlaying also pauses
            // the movie.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.setBackgroundColor(Color.WHITE);
                }
            });
            if(stopPlaying) {
                movieCtrlPause();
            }
        }

        /**
         * WebViewの背景を透過にしてムービを表示する。
         *
         * @param pauseResuming 表示時，動画再生を再開するか
         */
        public void movieCtrlViewShow(boolean pauseResuming) {
            // A transparent WebView background lets the movie show through, and pauseResuming
            // resumes a paused movie.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            if (pauseResuming) {
                movieCtrlResume();
            }
        }

        /**
         * ムービ再生ViewのMovIdをセットする
         *
         * @param movId MovID
         * @return true:成功 false: 失敗
         */
        public boolean movieCtrlSetMovId(String movId) {
            boolean result = false;
            if (isValdefenDomain()) {
                result = setMovIdVideoView(movId);
            }
            return result;
        }

        /**
         * ムービ再生ViewのMovIdから動画再生をする。
         *
         * @param isLoop ループ再生
         * @return true:成功 false: 失敗
         */
        public boolean movieCtrlPlay(boolean isLoop) {
            boolean result = false;
            if (isValdefenDomain()) {
                result = playVideoView(isLoop);
            }
            return result;
        }

        /**
         * ムービ再生ViewのMovIdを一時停止する。
         */
        public void movieCtrlPause() {
            if (isValdefenDomain()) {
                pauseVideoView();
            }
        }

        /**
         * ムービ再生Viewを再開する。
         */
        public void movieCtrlResume() {
            if (isValdefenDomain()) {
                resumeVideoView();
            }
        }

        /**
         * 動画の時間を取得する。
         * @return 動画の時間[msec] 0の場合取得できなかったということ。
         */
        public int movieCtrlGetDuration() {
            int totalMSec = 0;
            if (isValdefenDomain() && mVideoView != null) {
                totalMSec = mVideoView.getDuration();
            }
            return totalMSec;
        }

        /**
         * 現在の再生位置を取得する。
         * @return　再生位置[msec] 0の場合取得できなかったということ。
         */
        public int movieCtrlGetCurrentPosition() {
            int currentMSec = 0;
            if (isValdefenDomain() && mVideoView != null) {
                currentMSec = mVideoView.getCurrentPosition();
            }
            return currentMSec;
        }

        /**
         * ムービ再生ViewのMovIdを停止する。
         */
        public void movieCtrlStop() {
            if (isValdefenDomain()) {
                releaseVideoView();
            }
        }

        /**
         * 端末ブランドを取得する。
         * @return 端末ブランド
        */
        public String getBrand() {
            return (isValdefenDomain()) ? Build.BRAND : "" ;
        }

        /**
         * 位置情報の取得を制御する。
         *
         * @param isStart 開始or停止
         */
        public void locateControl(boolean isStart) {
            // Starting may show the location error dialog from startLocationMeasurement; stopping
            // needs no dialog.
            if (isValdefenDomain()) {
                if (isStart){
                    startLocationMeasurement();
                }else{
                    stopLocationMeasurement();
                }
            }
        }

        /**
         * jsonStringと時刻から作ったハッシュを時刻とともにJSONで返す
         */
        public String getAnotherString(String jsonString) {
             // Returns {"time": Unix seconds, "hash": colon-joined hash of the game seed,
             // jsonString and time}. jsonString itself is not echoed back.
             if (!isValdefenDomain()) {
                return null;
             }
             String time = Long.toString(System.currentTimeMillis() / 1000);
             String hash = StringUtil.generateHashByJoiningColon(Crypto.getGameSeed(), new String[]{
                     jsonString, time
             });
             JSONObject obj = new JSONObject();
             try {
                  obj.put("time", time);
                  obj.put("hash", hash);
             } catch (JSONException e) {
                  e.printStackTrace();
                  return null;
             }
             return obj.toString();
         }

        /**
         * インメモリキャッシュを全削除する。結果は非同期で返す
         * @return boolean
         */
        public boolean deleteAllInmem2()
        {
            // Returns true as soon as the wipe is scheduled on the UI thread. The outcome arrives
            // later through the page's onDeleteAllInmem2.
            boolean bRet = false ;

            if (isValdefenDomain() && mInmemCacheController != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mInmemCacheController.deleteAllAsync(StartActivity.this, StartActivity.this);
                    }
                });

                bRet = true;
            }

            return bRet;
        }

        public void deleteBundleResources(final String bundleuri)
        {
            // Bundle deletes and downloads are started on the UI thread through
            // InmemBundleDLService; the bridge call returns right away.
            if (isValdefenDomain()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InmemBundleDLService.startDeleteBundle(StartActivity.this, bundleuri);
                    }
                });
            }
        }

        public void deleteAllBundleResources()
        {
            if (isValdefenDomain()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InmemBundleDLService.startDeleteAllBundle(StartActivity.this);
                    }
                });
            }
        }

        public void downloadBundleResource(final String urlString) {
            if (isValdefenDomain()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InmemBundleDLService.startBundleDL(StartActivity.this, urlString);
                    }
                });
            }
        }

        /**
         * ロードされているカーネルモジュール一覧を暗号化して返す
         * @return String
         */
        public String getModuleNames() {
            // Reads /proc/modules and keeps the first space-separated field of each line, joined
            // with commas; for example, lines "a 123 ..." and "b 45 ..." give "a,b". An unreadable
            // file gives an empty list. The result is the encrypted "1:<names>:<Unix
            // seconds>:<version code>", or "" if encryption fails.
            if (!isValdefenDomain()) {
                return "";
            }

            StringBuffer sb = new StringBuffer();
            String getProcName = "/proc/modules";
            String str = "";

            try {
                 FileReader fRead =new FileReader(getProcName);
                 BufferedReader bfRead=new BufferedReader(fRead);
                 try{
                     while((str=bfRead.readLine())!=null){
                         int strLength = str.indexOf(' ');
                         if (strLength != -1) {
                             String strWk = str.substring(0, strLength);
                             if (sb.length() > 0) {
                                 sb.append(',');
                             }
                             sb.append(strWk);
                         }
                     }
                 }finally{
                      bfRead.close();
                 }
            }catch (IOException e) {
            }

            String encrypted = "";

            try {
                String ver = "1";
                String now = String.valueOf(System.currentTimeMillis() / 1000);
                String versionCode = String.valueOf(getConfig().getVersionCode());
                encrypted = Crypto.encrypt(ver + ":" + sb.toString() + ":" + now + ":" + versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return encrypted;
        }

        /**
         * ハードウェアの戻るボタンに対しHistoryBack機能を有効/無効にする
         * @param enable 有効・無効の状態
         * @param wdttimer WDTタイマー(sec単位)
         */
        public void setEnableHWHistoryBack(boolean enable, int wdttimer)
        {
            // Disabling with a positive wdttimer turns the back key on again after that many
            // seconds; for example, 10 gives 10 000 ms. Any earlier timer is cancelled first.
            // onPageFinished also turns the key on and cancels this timer.
            mEnableHWBackButton = enable;

            if (mHWBackWDT != null) {
                mHWBackWDT.cancel();
                mHWBackWDT.purge();
            }

            if (enable == false && wdttimer > 0) {
                mHWBackWDT = new Timer(true);
                mHWBackWDT.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mEnableHWBackButton = true;
                    }
                }, wdttimer * 1000);
            }
        }

        /**
         * 全画面でUnityViewを開く
         * @param jsonString
         */
        public void openUnityView(final String jsonString) {
            // The full-screen variants use the root's current size for both the surface and the
            // frame, at (0, 0). Overloads without a back type use BACK.
            if (isValdefenDomain()) {
                StartActivity.this.openUnityView(jsonString, null, 0, 0, mRootLayout.getWidth(), mRootLayout.getHeight(), mRootLayout.getWidth(), mRootLayout.getHeight(), BACKBUTTON_ACTION_TYPE_BACK);
            }
        }

        /**
         * 全画面でUnityViewを開く
         * @param jsonString
         * @param backButtonActionType back ボタンを制御するかどうか
         */
        public void openUnityView(final String jsonString, final int backButtonActionType) {
            if (isValdefenDomain()) {
                StartActivity.this.openUnityView(jsonString, null, 0, 0, mRootLayout.getWidth(), mRootLayout.getHeight(), mRootLayout.getWidth(), mRootLayout.getHeight(), backButtonActionType);
            }
        }

        /**
         * 全画面でUnityViewを開く
         * @param jsonString
         * @param frameImgUrl
         * @param backButtonActionType back ボタンを制御するかどうか
         */
        public void openUnityView(final String jsonString, String frameImgUrl, final int backButtonActionType) {
            if (isValdefenDomain()) {
                StartActivity.this.openUnityView(jsonString, frameImgUrl, 0, 0, mRootLayout.getWidth(), mRootLayout.getHeight(), mRootLayout.getWidth(), mRootLayout.getHeight(), backButtonActionType);
            }
        }

        /**
         * Reserve jump scene and open it
         * @param jsonString jsonstring
         * @param x start x
         * @param y start y
         * @param width width
         * @param height height
         */
        public void openUnityView(final String jsonString, final int x, final int y, final int width, final int height) {
            // With explicit geometry and no frame size, the frame is the same size as the surface.
            if (isValdefenDomain()) {
                StartActivity.this.openUnityView(jsonString, null, x, y, width, height, width, height, BACKBUTTON_ACTION_TYPE_BACK);
            }
        }

        /**
         * Reserve jump scene and open it
         * @param jsonString jsonstring
         * @param frameImgUrl img url
         * @param x start x
         * @param y start y
         * @param width width
         * @param height height
         */
        public void openUnityView(final String jsonString, final String frameImgUrl, final int x, final int y, final int width, final int height) {
            if (isValdefenDomain()) {
                StartActivity.this.openUnityView(jsonString, frameImgUrl, x, y, width, height, width, height, BACKBUTTON_ACTION_TYPE_BACK);
            }
        }

        /**
         * Reserve jump scene and open it
         * @param jsonString jsonstring
         * @param frameImgUrl img url
         * @param x start x
         * @param y start y
         * @param width width
         * @param height height
         * @param frameWidth frame width
         * @param frameHeight frame height
         */
        public void openUnityView(final String jsonString, final String frameImgUrl, final int x, final int y, final int width, final int height, final int frameWidth, final int frameHeight) {
            if (isValdefenDomain()) {
                StartActivity.this.openUnityView(jsonString, frameImgUrl, x, y, width, height, frameWidth, frameHeight, BACKBUTTON_ACTION_TYPE_BACK);
            }
        }

        /**
         * 全画面でUnityViewを再開する
         * @param jsonString
         */
        public void	resumeUnityView(final String jsonString) {
            // Resume uses the full screen and hands the back key to Unity.
            if (isValdefenDomain()) {
                StartActivity.this.resumeUnityView(jsonString, null, 0, 0, mRootLayout.getWidth(), mRootLayout.getHeight(), mRootLayout.getWidth(), mRootLayout.getHeight(), BACKBUTTON_ACTION_TYPE_HANDLE_AT_UNITY);
            }
        }

        /**
         * Unity counts as open whenever the WebView is not VISIBLE.
         */
        public boolean IsUnityViewOpened(){
            return isValdefenDomain() ? isUnityViewOpened() : false;
        }

        public void sendJsonDataToUnity(String jsonData) {
            if (isValdefenDomain()) {
                // Passes the page's JSON to Unity's ReceiveJsonDataFromServer as it is.
                UnityPlayer.UnitySendMessage("SceneManager", "ReceiveJsonDataFromServer", jsonData);
            }
        }
    }

    /**
     * Runs on the Timer's thread after LONG_PRESS_JUDGE_TIME. If the press is still held, it posts
     * the menu dialog to the UI thread.
     */
    private class TouchDownTimerTask extends TimerTask {
        @Override
        public void run() {
            if(mTouchDowning){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showKeydownMenuDialog();
                    }
                });
            }
        }
    }

    /**
     * Top and reload are offered only while Unity is closed, and quit is always offered. Top and
     * reload refresh the token cookie first. Clearing mTouchDowning afterwards ends the current
     * press.
     */
    private void showKeydownMenuDialog(){
        ArrayList<KeydownMenuDialogItemData> itemList = new ArrayList<KeydownMenuDialogItemData>();
        if(!isUnityViewOpened().booleanValue()) { // Unity以外の時のみ
            itemList.add(new KeydownMenuDialogItemData(KEYDOWN_MENU_ID_GOTOTOP, R.drawable.ic_menu_dialog_top, R.string.menu_gototop));
            itemList.add(new KeydownMenuDialogItemData(KEYDOWN_MENU_ID_RELOAD, R.drawable.ic_menu_dialog_reload, R.string.menu_reload));
        }
        itemList.add(new KeydownMenuDialogItemData(KEYDOWN_MENU_ID_APP_END, R.drawable.ic_menu_dialog_quitapp, R.string.menu_quit_app));
        KeydownMenuDialog.showDialog(StartActivity.this, itemList, new KeydownMenuDialog.KeydownMenuDialogListener() {
            @Override
            public void onKeydownMenuItemClick(KeydownMenuDialogItemData selectedItem) {
                switch (selectedItem.getItemId()) {
                    case KEYDOWN_MENU_ID_RELOAD:
                        setAuthenticationCookies();
                        mWebView.reload();
                        break;
                    case KEYDOWN_MENU_ID_APP_END:
                        AppHelper.ProcessKillCommit();
                        break;
                    case KEYDOWN_MENU_ID_GOTOTOP:
                        setAuthenticationCookies();
                        loadUrl(getConfig().getUrlOfStart());
                        break;
                    default:
                        break;
                }
            }
        });
        mTouchDowning = false;
    }

    /**
     * Shared by the WebView's touch listener, TouchDownTimerTask and cancelTouchDowning. The timer
     * thread reads mTouchDowning.
     */
    private Timer mTouchDownTimer;
    private float mTouchDownX;
    private float mTouchDownY;
    private final int LONG_PRESS_JUDGE_TIME = 1500; // ms
    private boolean mTouchDowning = false;

    /**
     * Also works when no timer is pending, so every touch event can call it.
     */
    private void cancelTouchDowning(){
        if (mTouchDownTimer != null) {
            mTouchDownTimer.cancel();
            mTouchDownTimer = null;
        }
        mTouchDowning = false;
    }

    /**
     * Callback from unity plugin
     *
     * @param launchMode 起動モード
     */
    public void onUnityInitComplete(final int launchMode) {
        // Called by Unity once it has started. It records the launch mode for loadUrlInLaunch,
        // detaches and pauses Unity, and shows the WebView. It is also one of the two startup
        // signals: while the splash is visible, the second signal to arrive hides it and loads the
        // start page.
        mLaunchMode = launchMode;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeUnityLayout(); // 縦横どちらが先に呼ばれても良いように念のため
                mUnityPlayer.pause();
                mWebView.setVisibility(View.VISIBLE);
            }
        });

        // スプラッシュ表示中なら、もう一方の初期化も済んでいればロードする
        if (mSplashView.getVisibility() == View.VISIBLE) {
            if (mIsCompletedInitialization) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSplashView.setVisibility(View.GONE);
                        loadUrlInLaunch();
                    }
                });
            } else {
                mIsCompletedInitialization = true;
            }
        }
    }

    /**
     * Called from Unity, Play se.
     * @param id SlotId
     * @param loopCount
     * @return result
     */
    public int playSE(int id, int loopCount) {
        // Plays a slot's sound at 0.7 volume on both channels with loopCount repeats. Returns the
        // SoundPool stream id, PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND after the pool was released, or
        // PLAY_SE_RESULT_ERROR when the activity is not running or the slot is out of range or
        // empty.
        int result = PLAY_SE_RESULT_ERROR;
        System.out.println("StartActivity.playSound(" + id + ", " + loopCount + ")");
        if (isRunning && id >= 0 && id < MAX_SLOT_ID) {
            int soundID = mSounds[id];
            if (soundID != -1) {
                result = mSoundPool == null ? PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND : mSoundPool.play(soundID, 0.7f, 0.7f, 0, loopCount, 1.0f);
            }
        }
        return result;
    }

    /**
     * Called from Unity, Stop se.
     * @param id SlotId
     */
    public void stopSE(int id) {
        // id is a stream id that playSE returned. The two negative error codes are ignored, and so
        // is a call after the pool was released.
        System.out.println("StartActivity.stopSound(" + id + ")");
        if (id != PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND && id != PLAY_SE_RESULT_ERROR) {
            if (mSoundPool != null) {
                mSoundPool.stop(id);
            }
        }
    }

    /**
     * Called from Unity, Play bgm.
     * @param name bgm filename
     * @param seekTime seek time. msec
     * @param loop if play loop.
     * @return result
     */
    public boolean playBGM(String name, int seekTime, boolean loop) {
        Log.d(TAG, "playBGM name:" + name + ", seekTime:" + seekTime + ", loop:" + loop);
        // Returns false without restarting when the same BGM is already playing. Otherwise it
        // calls playMediaPlayer with volume 1 and returns true, even if playback was blocked or
        // failed.
        boolean result = true;
        if (mmediaPlayer != null && mmediaPlayer.isPlaying() && mnowPlayBgmId != null && mnowPlayBgmId.equals(name)) {
            result = false;
        } else {
            playMediaPlayer(name, loop, 1, seekTime);
        }
        return result;
    }

    /**
     * Called from Unity, Stop bgm.
     * @return result
     */
    public boolean stopBGM() {
        Log.d(TAG, "stopBGM");
        // reset drops the data source. Clearing mnowPlayBgmId stops resumeMediaPlayer from
        // starting this track again.
        boolean result = true;
        if (mmediaPlayer != null) {
            if (mmediaPlayer.isPlaying()) {
                mmediaPlayer.stop();
            }
            mmediaPlayer.reset();
        }
        mnowPlayBgmId = null;
        return result;
    }

    /**
     * Send json string from Unity to js(battle finished)
     * @param result json string
     */
    public void battleFinished(final String result) {
        // Unity results reach the page through the Calamity2Unity object. The result is escaped
        // before it is placed in a JavaScript string literal.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String escapedResult = StringUtil.translateEscapedString(result);
                String parameterString = "\"" + escapedResult + "\"";
                String jscode = getUnityJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_BATTLE_FINISHED, parameterString);
                loadUrl(jscode);
            }
        });
    }

    /**
     * Send json string from Unity to js(quest finished)
     * @param result json string
     */
    public void questFinished(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String escapedResult = StringUtil.translateEscapedString(result);
                String parameterString = "\"" + escapedResult + "\"";
                String jscode = getUnityJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_QUEST_FINISHED, parameterString);
                loadUrl(jscode);
            }
        });
    }

    /**
     * Send result from Unity to js(finish mini game)
     * @param result result
     */
    public void miniGameFinished(final boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String jscode = getUnityJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_MINI_GAME_FINISHED, Boolean.toString(result));
                loadUrl(jscode);
            }
        });
    }

    /**
     * A long press in Unity opens the same menu as a long press on the WebView.
     */
    public void unityViewLongClicked(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showKeydownMenuDialog();
            }
        });
    }

    /**
     * Hiding the WebView is what makes isUnityViewOpened true. The loading panel is dismissed, and
     * the page's onOpenUnityView receives the escaped scene name.
     */
    public void openUnityViewComplete(final String sceneName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.INVISIBLE);
                loadingPanel.dismissLoadingPanelForcely();
                String escapedResult = StringUtil.translateEscapedString(sceneName);
                String parameterString = "\"" + escapedResult + "\"";
                String jscode = getUnityJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_OPEN_UNITY_VIEW, parameterString);
                loadUrl(jscode);
            }
        });
    }

    /**
     * Sends CloseUnityView only while Unity is open.
     */
    public void closeUnityViewRequest() {
        if (isUnityViewOpened()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage("SceneManager", "CloseUnityView", "");
                }
            });
        }
    }

    /**
     * Send json string from Unity to js(close unity view)
     * @param jsonString json string
     */
    public void closeUnityViewComplete(final String jsonString, final int backButtonActionType) {
        // Unity sets the back key mode for the web side. Showing the WebView again marks Unity as
        // closed, and the page's onCloseUnityView receives the escaped JSON.
        mBackButtonActionType = backButtonActionType;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.VISIBLE);
                loadingPanel.dismissLoadingPanelForcely();
                String escapedResult = StringUtil.translateEscapedString(jsonString);
                String parameterString = "\"" + escapedResult + "\"";
                String jscode = getUnityJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_CLOSE_UNITY_VIEW, parameterString);
                loadUrl(jscode);

                closeOptionsMenu();
            }
        });
    }

    private void removeUnityLayout(){
        if (isUnityViewContainLayout()) {
            mRootLayout.removeView(mUnityLayout);
        }
    }

    /**
     * Downloads and decodes an image. A malformed URL is also an IOException, so it returns null
     * as well.
     */
    private Drawable getDrawable(String urlStr) {
        Drawable drawable = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream in = con.getInputStream();
            drawable = Drawable.createFromStream(in,"");
            in.close();
            con.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Inserts the Unity layout at the WebView's current index, which puts it directly beneath the
     * WebView, then resumes Unity. With null params the layout keeps the parameters it already
     * has. It does nothing when the layout is already present.
     */
    public void addUnityViewToLayout(FrameLayout.LayoutParams params) {
        if (!isUnityViewContainLayout()) {
            if (params != null) {
                mRootLayout.addView(mUnityLayout, mRootLayout.indexOfChild(mWebView), params);
            } else {
                mRootLayout.addView(mUnityLayout, mRootLayout.indexOfChild(mWebView));
            }
            mUnityPlayer.resume();
        }
    }

    public Boolean isUnityViewContainLayout(){
        return mRootLayout.indexOfChild(mUnityLayout) != -1 ? true : false;
    }

    /**
     * Unity counts as open exactly when the WebView is INVISIBLE or GONE. openUnityViewComplete
     * hides the WebView, and closeUnityViewComplete and onUnityInitComplete show it.
     */
    public Boolean isUnityViewOpened(){
        return mWebView.getVisibility() != View.VISIBLE ? true : false;
    }

    /**
     * Emulate to js : getVersionCode()
     * @return the number of version code
     */
    public int getVersionCode() {
        return getConfig().getVersionCode();
    }

    /**
     * Emulate to js : getBaseUrl()
     * @return the base url
     */
    public String getBaseUrl(){
        return getConfig().getBaseUrl();
    }

    /**
     * Emulate to js : getImageBaseUrl()
     * @return the image base url
     */
    public String getImageBaseUrl(){
        return getConfig().getImageBaseUrl();
    }

    public void sendJsonDataToServer(final String jsonString) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String escapedResult = StringUtil.translateEscapedString(jsonString);
                String parameterString = "\"" + escapedResult + "\"";
                String jscode = getUnityJavascriptCodeString(JAVASCRIPT_METHOD_NAME_ON_RECEIVE_JSON_DATA_FROM_UNITY, parameterString);
                loadUrl(jscode);
            }
        });
    }

    private String getAppJavascriptCodeString(String functionName, String parameterString) {
        return getJavascriptCodeString(functionName, parameterString, JAVASCRIPT_OBJECT_NAME);
    }

    private String getUnityJavascriptCodeString(String functionName, String parameterString) {
        return getJavascriptCodeString(functionName, parameterString, JAVASCRIPT_UNITY_OBJECT_NAME);
    }

    /**
     * Wraps the call in a self-invoking function that runs only if the page object exists and has
     * the function. For example, ("onMovieCompleted", "\"01\"", "Calamity2") calls
     * Calamity2.onMovieCompleted("01") only when that function is defined. A null parameter string
     * gives an empty argument list.
     */
    private String getJavascriptCodeString(String functionName, String parameterString, String appName) {
        String s = parameterString == null ? "" : parameterString;
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:(function(){");
        sb.append("if( ").append(appName).append(" != undefined && ").append(appName).append(" != null && typeof ").append(appName).append(" == 'object' && ").append("typeof ").append(appName)
                .append(".").append(functionName).append(" == 'function' ").append("){");
        sb.append(appName).append(".").append(functionName).append("(").append(s).append(");");
        sb.append("} })();");
        return sb.toString();
    }
    
    /**
     * Holds a pending open request until its size changes, so Unity receives OpenUnityView after
     * the view has been laid out at the new size. The request is sent once and then cleared.
     */
    private class UnityView extends FrameLayout {
        private String mUnityParam = null;

        public UnityView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            if(mUnityParam != null){
                UnityPlayer.UnitySendMessage("SceneManager", "OpenUnityView", mUnityParam);
                mUnityParam = null;
            }
        }

        public void reserveOpenUnityView(String param){
            mUnityParam = param;
        }
    }

    /**
     * After each page load, copies the session cookie into the saved session. On API 8 and above
     * it also registers for push when GCMUtil reports that registration is needed. Errors are
     * suppressed, and the result is not used.
     */
    private class PageFinishedTask extends BetterAsyncTask<Void, Void, Boolean> {

        public PageFinishedTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doCheckedInBackground(Context context, Void... params) throws Exception {
            if (isCancelled()) return false;

            // A null cookie leaves the saved sid unchanged and skips push registration.
            String pt = getCookie(getConfig().getCookieDomain(), getConfig().getSession().getName());
            if (pt != null) {
                getConfig().getSession().setSid(pt);
                if (getConfig().getOSVersion() >= Build.VERSION_CODES.FROYO) {// API level 8以上で登録が必要なら再登録
                    if (GCMUtil.isNeedToRegister(getApplicationContext(), getConfig())) {
                        GCMUtil.register(getApplicationContext());
                    }
                }
            }

            return true;
        }

        @Override
        protected void handleError(Context context, Exception error) {
            // Suppress catching error
        }

        @Override
        protected void after(Context context, Boolean result) {
            // do nothing
        }
    }

    /**
     * Connects page loading to the rest of the activity: it serves cached resources, arms and
     * disarms the load watchdog, adds the bridge, sends non-web links elsewhere and shows the
     * error page.
     */
    private class ValdefenWebViewClient extends WebViewClient {

        /**
         * Constructor
         */
        public ValdefenWebViewClient() {
            super();
        }


        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // Returning null lets the WebView fetch the resource normally. Otherwise the cached
            // stream is served with its own MIME type and encoding.
            InmemWebResourceData resource = mInmemCacheController.getCacheData(url);
            return resource == null ? null :
                    InmemWRR.createWebResourceResponse(resource.mMimeType, resource.mEncoding, resource.mInputStream);
        }

        @Override
        public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
            // Stops location measurement on every navigation and starts it again only on the
            // check-in page. Then a watchdog task is scheduled: if onPageFinished has not
            // cancelled the timer within 30 s, Unity is asked to close and the error page for this
            // URL is shown.
            super.onPageStarted(view, urlString, favicon);
            stopLocationMeasurement();

            if (isPrefetchLocationUrl(urlString)) {
                startLocationMeasurement();
            }

            mUrlString = urlString;
            // Added again at every page start under the name "android".
            view.addJavascriptInterface(javascriptInterface, "android");
            if (webViewLoadingWDT == null) {
                webViewLoadingWDT = new Timer(true);
            }
            final String failingUrl = urlString;
            webViewLoadingWDT.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeUnityViewRequest();
                            loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(mWebView, 0, failingUrl), "text/html", "utf-8", failingUrl);
                        }
                    });
                }
            }, WATCH_DOG_TIMER_LIMIT);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            Log.e(TAG, "shouldOverrideUrlLoading: url = " + url);
            // The location-register page is never loaded. It goes either to an automatic post or
            // to the confirm screen.
            if (isUrlOfPage(url, getConfig().getUrlOfLocationRegister())) {
                clickHandlerWhenLocationRegisterUrl(url);
                return true;
            }

            mUrlString = url;
            setAuthenticationCookies();
            releaseVideoView();
            // http(s) links that do not contain youtube.com, and javascript: URLs, stay in the
            // WebView. Everything else, including YouTube, goes to onClickOtherSchemeLink. Before
            // that, the token cookie is refreshed and any movie is stopped.
            if ((url.startsWith("http") && !url.contains("youtube.com")) || url.startsWith("javascript:")) {
                return false;
            } else {
                return onClickOtherSchemeLink(mWebView, url);
            }
        }

        @Override
        public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (webViewLoadingWDT != null) {
                webViewLoadingWDT.cancel();
                webViewLoadingWDT.purge();
                webViewLoadingWDT = null;
            }
            mEnableHWBackButton = true;

            if (mHWBackWDT != null) {
                mHWBackWDT.cancel();
                mHWBackWDT.purge();
                mHWBackWDT = null;
            }
            if (mSplashView.getVisibility() == View.VISIBLE && !url.startsWith("file://")) {
                // スプラッシュ画面表示中
                if (mIsCompletedInitialization) {
                    mSplashView.setVisibility(View.GONE);
                } else {
                    mIsCompletedInitialization = true;
                }
            }

            if (!isUnityViewContainLayout()) {
                addUnityViewToLayout(null);
            }

            cancelPageFinishedTask();
            startPageFinishedTask(StartActivity.this);
            getConfig().getDevicePixcelRatio();
            // 黒画面の読み込み後はトップを読み込む
            if (url.equals(URL_BLACKOUT_PAGE)){
                view.loadUrl(getConfig().getUrlOfStart());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Only connection, timeout and host-lookup errors replace the page with the error
            // page. The failing URL is stored as the view's tag and used as the history URL. Other
            // errors are only logged.
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP) {
                view.setTag(failingUrl);
                closeUnityViewRequest();
                String error = getErrorPageHtml(view, errorCode, failingUrl);
                view.loadDataWithBaseURL("file:///android_asset/", error, "text/html", "utf-8", failingUrl);
            } else {
                Log.e(TAG, "ErrorCode:" + errorCode + " Description:" + description + " URL:" + failingUrl);
            }
        }
    }
}
