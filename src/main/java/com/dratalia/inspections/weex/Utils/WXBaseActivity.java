/*
 * Hosts one Weex page in an Activity. onCreate reads the "url", "data" and "router" extras, turns
 * the data JSON into an options map, and posts a RenderRunnable that builds a fresh WXSDKInstance
 * and renders the url. The lifecycle callbacks are forwarded to the current instance and mirrored
 * as the global events "viewWillAppear", "viewDidAppear", "viewWillDisappear" and
 * "viewDidDisappear". The appear events poll every 50 ms until an instance with a context exists.
 * The router id registers the activity with ActivityStackManager and selects which EventBus
 * MessageIntent messages become "PageData" events; onDestroy undoes the registrations made in
 * onCreate.
 */
package com.dratalia.inspections.weex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.updater.Updater;
import com.dratalia.inspections.weex.Module.WXEventModule;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXBaseActivity extends AppCompatActivity implements IWXRenderListener {

    /**
     * Current Weex instance; render replaces it, so lifecycle calls and events go to whichever
     * page was rendered last.
     */
    WXSDKInstance mWXSDKInstance;
    /**
     * Set from the "backPressFinish" option; together with a login url it makes Back close the
     * whole task through finishAffinity.
     */
    private boolean backPressFinish;
    private String mUrl;
    private RenderRunnable mRenderRunnable;
    private Handler mHandler;
    /**
     * Upper bound on re-renders started from onException; retryTimes counts them for the whole
     * life of the activity and is never reset.
     */
    private int MAX_RETRY_TIMES = 3;
    private int retryTimes = 0;

    public static final String LOGIN = "login";

    public WXBaseActivity() {
        super();
        backPressFinish = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder layout shown until onViewCreated swaps in the rendered Weex view.
        setContentView(R.layout.activity_wx_base);

        initStateBar();
        mHandler = new Handler();
        Intent intent = getIntent();
        String fileUrl = intent.getStringExtra("url");
        HashMap<String, Object> option = new HashMap<>();
        String data = intent.getStringExtra("data");
        String routerId = intent.getStringExtra("router");
        // Pages whose url contains "autoBattery" keep the screen on while this window is visible.
        if (!TextUtils.isEmpty(fileUrl) && fileUrl.contains("autoBattery")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The router id is both the key used with ActivityStackManager and the action that
        // MessageIntent events must carry to reach this page.
        mUrl = routerId;
        // Malformed data JSON is only logged, and the page then renders with an empty options map.
        if (!TextUtils.isEmpty(data)) {
            try {
                option = WXJsonMapConvert.JsonObject2HashMap((new JSONObject(data)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mRenderRunnable = new RenderRunnable(fileUrl, option);
        // Rendering is posted rather than called directly, so it runs after onCreate returns;
        // keeping the runnable lets onException re-post the same url and options.
        mHandler.post(mRenderRunnable);

        // Only the "toolChoose" page starts the self-update SDK, and its update check runs 2 s
        // after onCreate.
        if (!TextUtils.isEmpty(fileUrl) && fileUrl.contains("toolChoose")){
            Updater.get().initSelfUpdateSDK(this);

            if (mHandler != null) {
                Updater.get().setShouldRequestPermission(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Updater.get().checkUpdate();
                    }
                }, 2000);
            }
        }

        ActivityStackManager.getInstance().addActivity(routerId,this);
        EventBus.getDefault().register(this);
        // The cast expects a Boolean; any other JSON type under this key throws
        // ClassCastException.
        if (option.get("backPressFinish") != null) {
            backPressFinish = (Boolean) option.get("backPressFinish");
        }

    }

    // Draw the content behind a transparent status bar.
    private void initStateBar()
    {
        // setStatusBarColor exists from Lollipop (API 21) on, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Destroys any previous instance before creating a new one, so the old page stops receiving
     * lifecycle calls. The empty first argument is the page name.
     */
    private void render(String url, Map<String, Object> option) {
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
        }
        mWXSDKInstance = new WXSDKInstance(this);
        mWXSDKInstance.registerRenderListener(this);
        mWXSDKInstance.renderByUrl("", url, option, null, WXRenderStrategy.APPEND_ASYNC);
    }

    public class RenderRunnable implements Runnable {
        private String fileUrl;
        private HashMap<String, Object> option;
        public RenderRunnable(String fileUrl, HashMap<String, Object> option) {
            this.fileUrl = fileUrl;
            this.option = option;
        }
        @Override
        public void run() {
            render(this.fileUrl, this.option);
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Replaces the placeholder layout with the Weex root view; this runs again on every
        // re-render.
        setContentView(view);
        Log.d("suc", "on view created");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        Log.d("suc", "on render success");
        // onActivityCreate is delivered only after a successful render, because no instance exists
        // while onCreate runs.
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityCreate();
        }
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        Log.d("fail", "errCode : " + errCode + " msg: " + msg);
        // Re-posts the stored RenderRunnable with a delay of retryTimes*200 ms, so three retries
        // wait 0, 200 and 400 ms. Pending appear callbacks are cancelled first.
        if (!TextUtils.isEmpty(msg) && retryTimes < MAX_RETRY_TIMES) {
            if (msg.contains("degradeToH5|createInstance fail|wx_create_instance_error")) {
                mHandler.removeCallbacks(mRenderRunnable);
                mHandler.removeCallbacks(viewWillAppear);
                mHandler.postDelayed(mRenderRunnable, retryTimes * 200);
                retryTimes ++;
            }
        }
        // On every exception, pending appear events are dropped so they are not fired against a
        // failed page.
        if (mHandler != null ) {
            mHandler.removeCallbacks(viewWillAppear);
            mHandler.removeCallbacks(viewDidAppear);
        }
    }

    /**
     * Runs on the main thread. Only messages whose intent action equals this page's router id are
     * handled, and their passData JSON is fired as the "PageData" global event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateDataMessage(MessageIntent messageIntent) {
        Log.e("UpdateDataMessage", messageIntent.intent.toString());
          if (mUrl != null && mUrl.equals(messageIntent.intent.getAction())) {
              String str = messageIntent.intent.getStringExtra("passData");
              if (str == null) {
                  return;
              }
              try {
                  HashMap<String , Object> result =  WXJsonMapConvert.JsonObject2HashMap((new JSONObject(str)));
                  mWXSDKInstance.fireGlobalEventCallback("PageData",result);
              } catch (JSONException e1) {
                  e1.printStackTrace();
              }
          }
    }

    /**
     * Polls every 50 ms until a rendered instance has a context. The resume and the event are
     * skipped if that context is an Activity that is finishing.
     */
    Runnable viewWillAppear = new Runnable() {
        @Override
        public void run() {
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() != null) {
                Log.d("appear", "on render resume true");
                Context context = mWXSDKInstance.getContext();
                boolean finishing = false;
                if (context instanceof Activity) {
                    Activity act = (Activity) context;
                    if (act.isFinishing()) {
                       finishing = true;
                    }
                }
                if (!finishing) {
                    mWXSDKInstance.onActivityResume();
                    mWXSDKInstance.fireGlobalEventCallback("viewWillAppear", null);
                }
            }else{
                Log.d("appear", "on render resume false");
                if (mHandler != null) {
                    mHandler.postDelayed(this, 50);
                }
            }
        }
    };

    /**
     * Uses the same polling as viewWillAppear, but only fires "viewDidAppear" and does not resume
     * the instance.
     */
    Runnable viewDidAppear = new Runnable() {
        @Override
        public void run() {
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() != null) {
                Log.d("appear", "on render didappear true");
                Context context = mWXSDKInstance.getContext();
                boolean finishing = false;
                if (context instanceof Activity) {
                    Activity act = (Activity) context;
                    if (act.isFinishing()) {
                        finishing = true;
                    }
                }
                if (!finishing) {
                    mWXSDKInstance.fireGlobalEventCallback("viewDidAppear", null);
                }
            }else{
                Log.d("appear", "on render didappear false");
                if (mHandler != null) {
                    mHandler.postDelayed(this, 50);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (mHandler != null) {
            // Posted 50 ms later instead of run directly, which gives the render posted in
            // onCreate a chance to create the instance.
            mHandler.postDelayed(viewWillAppear, 50);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mHandler != null) {
            // The 900 ms delay places "viewDidAppear" well after "viewWillAppear", which fires at
            // 50 ms.
            mHandler.postDelayed(viewDidAppear, 900);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityPause();
            // Both disappear events fire back to back in onPause, with no delay between them.
            mWXSDKInstance.fireGlobalEventCallback("viewWillDisappear", null);
            mWXSDKInstance.fireGlobalEventCallback("viewDidDisappear", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes a null key with this activity, whereas onCreate registered it under the router
        // id. EventBus unregistering pairs with the register call in onCreate.
        ActivityStackManager.getInstance().removeActivity(null,this);
        EventBus.getDefault().unregister(this);
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        String fileUrl = getIntent().getStringExtra("url");
        // Three cases are tried in order. A login page with backPressFinish closes every activity
        // of the task. The listed pages get an "androidback" event on "_root" and handle Back in
        // script. Otherwise the instance may consume Back, and if it does not, the default finish
        // runs.
        if (backPressFinish && fileUrl != null && fileUrl.contains(LOGIN)) {
            finishAffinity();
        } else if (fileUrl != null && (fileUrl.contains("'&~findcar'&~findcar") || fileUrl.contains("'&~toolChoose'&~toolChoose") || fileUrl.contains("'&~order'&~order"))) {
            mWXSDKInstance.fireEvent("_root", "androidback");
        } else if (mWXSDKInstance == null || !mWXSDKInstance.onActivityBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RE_RENDER result carrying a "data" extra re-renders this activity with the result's
        // url and data. The result is still forwarded to the instance afterwards.
        if (resultCode == WXEventModule.RE_RENDER) {
            if (data != null && data.hasExtra("data")) {
                String fileUrl = data.getStringExtra("url");
                HashMap<String, Object> option = new HashMap<>();
                String str = data.getStringExtra("data");
                if (!TextUtils.isEmpty(str)) {
                    try {
                        option =  WXJsonMapConvert.JsonObject2HashMap((new JSONObject(str)));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                render(fileUrl, option);
            }
        }
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityResult(requestCode, resultCode, data);
        }
    }
}
