/*
 * Renders one to four of the user's matchings into a share image, writes it to a PNG file, and
 * sends it to WeChat, QQ, Weibo or any app that accepts an image. onCreate runs init to build
 * matchingList and matrixInfosList, one entry per matching id from the intent.
 * initMatchingInfoViews then picks a layout and fills one view group per matching, keeping the
 * same index in viewIndexsList and viewGroupList. Tapping a matching parks its data in the static
 * sharedEditableMatchingInfo and opens XMatchingActivity, and onStart takes that data back,
 * reapplies every view and saves a new image. saveCurrentBitmap writes imageBitmap and
 * currentShareImageFile on a worker thread, which the share button joins before sharing.
 */
package com.melvavan.shee.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.datas.WeatherCodeData;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.MatchingInfoManager;
import com.melvavan.shee.models.PathManager;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.models.protocols.GetWeatherTask;
import com.melvavan.shee.utils.BitmapUtils;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.utils.EditableMatchingUtils;
import com.melvavan.shee.utils.TimeUtils;
import com.melvavan.shee.views.DToast;
import com.melvavan.shee.views.ShareDialog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class ShareActivity extends CustomButtonMenuActivity implements IWeiboHandler.Response, IWXAPIEventHandler {

    public static final String PARAM_MATCHING_ID_LIST = "matching_id_list";

    /**
     * Outcome of the latest save: set true when writing the file throws and false when a save
     * completes.
     */
    private boolean saveImageError = false;

    /**
     * Data handed to the editor through the static field: the fitted size of the tapped view, the
     * index into this activity's parallel lists, and the very MatrixInfo array and view index list
     * held in those lists, not copies.
     */
    public class EditableMatchingInfo
    {
        public Point parentSize;
        public int matchingIndex;
        public MatchingInfo matchingInfo;
        public EditableMatchingUtils.MatrixInfo[] matrixInfos;
        public ArrayList<Integer> viewIndexs;
    }

    // 临时存放共享单品信息
    public static EditableMatchingInfo sharedEditableMatchingInfo;

    /**
     * Created on the first QQ share and kept in a static field across activity instances;
     * onActivityResult forwards results to it only once it exists.
     */
    private static Tencent mTencent;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Responses that come back to this already running activity arrive as a new intent, so
        // both SDK handlers get it; init has created both APIs in onCreate, before any new intent
        // can arrive.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
        mWeiXinApi.handleIntent(intent, this);
    }

    private IWeiboShareAPI mWeiboShareAPI;
    private IWXAPI mWeiXinApi;
    protected void init() {

        // 微信初始化
        mWeiXinApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        // The starting intent also goes to the WeChat handler, so a response carried by it still
        // reaches onReq or onResp.
        mWeiXinApi.handleIntent(getIntent(), this);

        // 微博初始化
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "WEIBO_APP_KEY");
        // Registration here happens only when Weibo is installed and supports the API;
        // shareWithWeibo checks and registers again before each send.
        if (mWeiboShareAPI.isWeiboAppInstalled() && mWeiboShareAPI.isWeiboAppSupportAPI()) {
            mWeiboShareAPI.registerApp();
        }

        // 获取共享的搭配列表
        ArrayList<Integer> matchingIdList = getIntent().getIntegerArrayListExtra(PARAM_MATCHING_ID_LIST);
        matchingList = new ArrayList<>();
        matrixInfosList = new ArrayList<>();
        // Each id gets its MatchingInfo and a fresh five-slot MatrixInfo array whose entries start
        // null, so index i in both lists refers to the same matching.
        for (int matchingId : matchingIdList) {
            MatchingInfo matchingInfo = UserInfoManager.getInstance().getMatchingInfoFromId(matchingId);
            matchingList.add(matchingInfo);
            matrixInfosList.add(new EditableMatchingUtils.MatrixInfo[5]);
        }
    }

    private ArrayList<MatchingInfo> matchingList;
    private ArrayList<EditableMatchingUtils.MatrixInfo[]> matrixInfosList;
    private LinkedList<ArrayList<Integer>> viewIndexsList;
    private ArrayList<View> viewGroupList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init has to run before initMatchingInfoViews, which reads matchingList and
        // matrixInfosList.
        init();

        setContentView(R.layout.activity_share);

        final TextView weatherTextView = (TextView) findViewById(R.id.weather_text_view);
        final ImageView weatherImageView = (ImageView) findViewById(R.id.weather_image_view);
        // On failure the weather views keep what the layout shows; on success the text comes from
        // the returned string and the icon from the code.
        MatchingInfoManager.getInstance().getWeather(new GetWeatherTask.ResponseHandler() {
            @Override
            public void onSuccess(String weather, String weatherCode) {
                weatherTextView.setText(weather);
                weatherImageView.setImageDrawable(getResources().getDrawable(
                        WeatherCodeData.getWeatherResId(weatherCode)));
            }

            @Override
            public void onFailure() {

            }
        });

        TextView createTimeTextView = (TextView) findViewById(R.id.create_time_text_view);
        createTimeTextView.setText(TimeUtils.toFormatDay(new Date()));

        // 初始化搭配视图
        initMatchingInfoViews();

        // The first share image is rendered from the views just set up.
        saveCurrentBitmap();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 检查是否有被编辑过
        if (sharedEditableMatchingInfo != null)
        {
            int matchingIndex = sharedEditableMatchingInfo.matchingIndex;
            // The edited matching's array and list replace the entries at its index, and clearing
            // the static field keeps the same edit from being applied again on a later start.
            matrixInfosList.set(matchingIndex, sharedEditableMatchingInfo.matrixInfos);
            viewIndexsList.set(matchingIndex, sharedEditableMatchingInfo.viewIndexs);
            sharedEditableMatchingInfo = null;

            int matchingItemIndex = 0;
            // Every view group is re-applied, not only the edited one, walking viewGroupList and
            // the parallel lists with one shared index.
            for (View viewGroup : viewGroupList) {
                MatchingInfo matchingInfo = matchingList.get(matchingItemIndex);
                EditableMatchingUtils.MatrixInfo[] matrixInfos = matrixInfosList.get(matchingItemIndex);
                ArrayList<Integer> viewIndexs = viewIndexsList.get(matchingItemIndex);
                EditableMatchingUtils.applyMatrixInfos(viewGroup, matrixInfos, matchingInfo, viewIndexs);

                matchingItemIndex ++;
            }

            // 重新生成图片
            saveCurrentBitmap();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 必须在此回调Tencent的结果
        if (mTencent != null)
            mTencent.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initMatchingInfoViews() {
        int matchingItemsCount = matchingList.size();
        // 初始化视图集
        viewIndexsList = new LinkedList<>();
        // One empty view index list per matching, handed to initClothesViews together with that
        // matching's MatrixInfo array.
        for (int i = 0; i < matchingItemsCount; ++i)
            viewIndexsList.add(new ArrayList<Integer>());

        // 设置布局
        viewGroupList = new ArrayList<>();
        // Layout by count: one matching uses the single item; two use multi items 0 and 2 with the
        // middle and right groups hidden; three use items 0, 1 and 2 with item 3 hidden; four or
        // more use items 0 to 3, so only the first four matchings get a view.
        if (matchingItemsCount == 1) {
            findViewById(R.id.multi_share_group).setVisibility(View.GONE);
            // 初始化一个搭配视图
            viewGroupList.add(findViewById(R.id.single_matching_item));
        } else {
            findViewById(R.id.single_share_group).setVisibility(View.GONE);

            viewGroupList.add(findViewById(R.id.multi_matching_item_0));

            if (matchingItemsCount == 2) {
                findViewById(R.id.multi_share_group_middle).setVisibility(View.GONE);
                findViewById(R.id.multi_share_group_right).setVisibility(View.GONE);
                viewGroupList.add(findViewById(R.id.multi_matching_item_2));
            } else {
                viewGroupList.add(findViewById(R.id.multi_matching_item_1));
                viewGroupList.add(findViewById(R.id.multi_matching_item_2));

                if (matchingItemsCount == 3) {
                    findViewById(R.id.multi_matching_item_3).setVisibility(View.GONE);
                } else {
                    viewGroupList.add(findViewById(R.id.multi_matching_item_3));
                }
            }
        }

        // 初始化每个视图
        int matchingItemIndex = 0;
        for (View viewGroup : viewGroupList) {
            setClothesViews(viewGroup, matchingItemIndex++);
        }
    }

    private void setClothesViews(View viewGroup, final int matchingIndex) {
        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中哪一个搭配
                sharedEditableMatchingInfo = new EditableMatchingInfo();
                // The fitted size is the largest 3:4 width-to-height box inside the tapped view: a
                // 600x900 view gives min(600, 675) = 600 wide and 800 high, and a 900x800 view
                // gives min(900, 600) = 600 wide and 800 high.
                int fitWidth = Math.min(v.getWidth(), (int) ((float)v.getHeight() * 3 / 4));
                int fitHeight = (int) ((float)fitWidth * 4 / 3);
                sharedEditableMatchingInfo.parentSize = new Point(fitWidth, fitHeight);

                sharedEditableMatchingInfo.matchingIndex = matchingIndex;
                sharedEditableMatchingInfo.matchingInfo = matchingList.get(matchingIndex);
                sharedEditableMatchingInfo.matrixInfos = matrixInfosList.get(matchingIndex);
                sharedEditableMatchingInfo.viewIndexs = viewIndexsList.get(matchingIndex);

                Intent intent = new Intent(ShareActivity.this, XMatchingActivity.class);
                startActivity(intent);
            }
        });

        // 设置选中后的视图
        MatchingInfo matchingInfo = matchingList.get(matchingIndex);
        EditableMatchingUtils.MatrixInfo[] matrixInfos = matrixInfosList.get(matchingIndex);
        ArrayList<Integer> viewIndexs = viewIndexsList.get(matchingIndex);

        // When several matchings share the screen they use the small size, and a lone matching
        // uses the large one.
        EditableMatchingUtils.SizeType sizeType = matchingList.size() > 1 ? EditableMatchingUtils.SizeType.SIZE_SMALL : EditableMatchingUtils.SizeType.SIZE_LARGE;

        new EditableMatchingUtils(false).initClothesViews(
                viewGroup, matchingInfo, matrixInfos, viewIndexs, sizeType);
    }

    private void saveCurrentBitmap() {
        final View view = findViewById(R.id.share_view_group);
        // Posting to the view delays the capture until the queued layout work has run, so the
        // bitmap shows the views as set up. The file write then runs on its own thread rather than
        // the UI thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        imageBitmap = BitmapUtils.getBitmapFromView(view);

                        currentShareImageFile = PathManager.getInstance().createTempFileExternalStorage("share", ".png");

                        // 保存一份临时文件，用于其他应用
                        currentShareImageFile.delete();
                        try {
                            // The stream is closed in finally even when compress or flush throws.
                            // Any exception from opening, writing or closing marks the save as
                            // failed.
                            FileOutputStream fOut = new FileOutputStream(currentShareImageFile);
                            try {
                                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }
                            saveImageError = false;
                        } catch (Exception e) {
                            saveImageError = true;
                            DLog.error(this, "Error on save bitmap: " + e);
                        }
                    }
                });
                saveThread.start();
            }
        });
    }

    /**
     * The most recently started save; each call replaces it, and the share button waits on this
     * one only.
     */
    private Thread saveThread;
    private File currentShareImageFile;
    private Bitmap imageBitmap;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        setRightButton(R.drawable.ic_share, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.operationRecord(this, "on click share button");
                onClickShareButton();
            }
        });

        setSubTitle(R.string.share_activity_subtitle);

        return result;
    }

    private void onClickShareButton() {
        // The image and its file are read only once the latest save has finished writing them.
        if (saveThread != null) {
            try {
                saveThread.join();
            } catch (InterruptedException e) {
                // An interrupt ends the wait and restores the thread's interrupt flag, and sharing
                // then goes on with whatever the save has written so far.
                Thread.currentThread().interrupt();
            }
        }
        // saveImageError tells of the latest save, so a failed save blocks sharing until a later
        // one succeeds.
        if (saveImageError)
            DToast.showToast(this, R.string.error_sd_card,
                    Toast.LENGTH_SHORT);
        else {
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.setOnDoneListener(new ShareDialog.OnDoneListener() {
                @Override
                public void onDone(ShareDialog.ShareTarget shareTarget) {
                    // Each target maps to one share method, and WeChat chat and timeline share a
                    // single method with a flag.
                    switch (shareTarget) {
                        case TARGET_WECHAT:
                            shareWithWechat(false);
                            break;
                        case TARGET_WECHAT_TIMELINE:
                            shareWithWechat(true);
                            break;
                        case TARGET_QQ:
                            shareWithQQ();
                            break;
                        case TARGET_WEIBO:
                            shareWithWeibo();
                            break;
                        case TARGET_OTHER:
                            shareWithOtherApp();
                            break;
                    }
                }
            });
            shareDialog.show();
        }
    }

    private void shareWithWechat(boolean shareToTimeline) {
        // 判断是否安装了微信客户端
        if (mWeiXinApi.isWXAppInstalled() && mWeiXinApi.isWXAppSupportAPI()) {

            // Registration is tried on every share; if it fails, share_fail is shown and nothing
            // is sent.
            if (!mWeiXinApi.registerApp("WECHAT_APP_ID")) {
                DToast.showToast(this, R.string.share_fail, Toast.LENGTH_SHORT);
                return;
            }

            // 初始化一个WXImageObject对象
            WXImageObject imgObj = new WXImageObject();
            // WeChat reads the full image from the saved file, while the thumbnail comes from the
            // in-memory bitmap.
            imgObj.imagePath = currentShareImageFile.getAbsolutePath();

            final int THUMB_SIZE = 150;

            // 设置缩略图
            int THUMB_HEIGHT = THUMB_SIZE * imageBitmap.getHeight() / imageBitmap.getWidth();
            Bitmap thumbBmp = Bitmap.createScaledBitmap(imageBitmap, THUMB_SIZE, THUMB_HEIGHT, true);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            msg.description = getString(R.string.share_intent_text);

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time with an "img" prefix gives each request its own transaction id.
            req.transaction = "img" + System.currentTimeMillis();
            req.message = msg;
            // The flag picks the timeline scene over the one-to-one chat scene.
            req.scene = shareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

            // 调用api接口发送数据到微信
            mWeiXinApi.sendReq(req);

        } else {
            DToast.showToast(this, R.string.has_no_support_wechat, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 微信发送返回
        DLog.info(this, "Wechat share Response: " + baseResp.errCode + ", " + baseResp.errStr);

        // Only a denied response shows a toast; every other code is only logged.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            DToast.showToast(this, R.string.share_fail, Toast.LENGTH_SHORT);
        }
    }

    private void shareWithQQ() {
        // The static instance is built from the application context, not from this activity.
        if (mTencent == null)
            mTencent = Tencent.createInstance("QQ_APP_ID", SheeApplication.getAppContext());
        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        // QQ gets the local path of the saved PNG and the app name from resources.
        params.putString("imageLocalUrl", currentShareImageFile.getAbsolutePath());
        params.putString("appName", getString(R.string.app_name));
        mTencent.shareToQQ(this, params, new IUiListener() {
            // Errors show share_fail and log the code, message and detail; completion and cancel
            // are only logged.
            @Override
            public void onComplete(Object o) {
                DLog.info(this, "share with qq onComplete");
            }

            @Override
            public void onError(UiError uiError) {
                DToast.showToast(ShareActivity.this, R.string.share_fail, Toast.LENGTH_SHORT);
                DLog.info(this, "share with qq onError, " + uiError.errorCode + ":" + uiError.errorMessage + ", " + uiError.errorDetail);
            }

            @Override
            public void onCancel() {
                DLog.info(this, "share with qq onCancel");
            }
        });
    }

    private void shareWithWeibo() {

        // 判断是否安装了微博客户端
        if (mWeiboShareAPI.isWeiboAppInstalled() && mWeiboShareAPI.isWeiboAppSupportAPI()) {

            // As with WeChat, a failed registration shows share_fail and sends nothing.
            if (!mWeiboShareAPI.registerApp()) {
                DToast.showToast(this, R.string.share_fail, Toast.LENGTH_SHORT);
                return;
            }

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            TextObject textObject = new TextObject();
            textObject.text = getString(R.string.share_intent_text);

            ImageObject imageObject = new ImageObject();
            // Weibo receives the in-memory bitmap rather than the file path, together with the
            // share text.
            imageObject.setImageObject(imageBitmap);

            weiboMessage.textObject = textObject;
            weiboMessage.imageObject = imageObject;

            // 2. 初始化从第三方到微博的消息请求
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // 用transaction唯一标识一个请求
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;

            // 3. 发送请求消息到微博，唤起微博分享界面
            mWeiboShareAPI.sendRequest(this, request);

        } else {
            DToast.showToast(this, R.string.has_no_support_weibo, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        DLog.info(this, "Weibo share Response: " + baseResp.errCode + ", " + baseResp.errMsg);
        // Only errCode 2 shows share_fail; every other code is only logged.
        if (baseResp.errCode == 2) {
            DToast.showToast(this, R.string.share_fail, Toast.LENGTH_SHORT);
        }
    }

    private void shareWithOtherApp() {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Other apps get a file Uri to the saved PNG plus the share text, offered through a
        // chooser titled share_intent_title.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(currentShareImageFile));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_intent_text));
        intent.setType("image/png");

        startActivity(Intent.createChooser(intent, getString(R.string.share_intent_title)));
    }
}
