/*
 * A bottom-sheet share dialog with five share buttons and a cancel button. Each share button
 * carries its ShareTarget as a view tag, so one shared click listener can report the choice to the
 * OnDoneListener and then cancel. show() plays a fade-in on the outside view and a push-up on the
 * bottom group. dismiss() plays the exit animations and defers the real dismiss until the
 * push-up-out animation ends, using the dismissing flag as a guard.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

public class ShareDialog extends BaseDialog {
	public enum ShareTarget{
		TARGET_WECHAT, TARGET_WECHAT_TIMELINE, TARGET_QQ, TARGET_WEIBO, TARGET_OTHER,
	}
	/**
	 * Receives the chosen target before the dialog starts closing.
	 */
	public interface OnDoneListener{
		abstract public void onDone(ShareTarget target);
	}
	
	private OnDoneListener onDoneListener;
	
	/**
	 * Set once the dialog's window detaches and never reset in this class, so callers can check it
	 * before touching a dialog that is gone.
	 */
	public boolean isDetached = false;
	
	/**
	 * True from the start of the exit animation until the deferred real dismiss has run.
	 */
	private boolean dismissing = false;
	
	private View backgroundView;
	private View bottomGroup;
	
	public ShareDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.view_dialog_share);
		setCancelable(true);
		setCanceledOnTouchOutside(true, R.id.dialog_outside_view);
		
		backgroundView = findViewById(R.id.dialog_outside_view);
		bottomGroup = findViewById(R.id.dialog_bottom_group);
		
		View wechatButton = findViewById(R.id.wechat_button);
		View wechatTimelineButton = findViewById(R.id.wechat_timeline_button);
		View qqButton = findViewById(R.id.qq_button);
		View weiboButton = findViewById(R.id.weibo_button);
		View moreAppButton = findViewById(R.id.more_app_button);
		
		// The tags let the single listener below tell the buttons apart without checking view ids.
		wechatButton.setTag(ShareTarget.TARGET_WECHAT);
		wechatTimelineButton.setTag(ShareTarget.TARGET_WECHAT_TIMELINE);
		qqButton.setTag(ShareTarget.TARGET_QQ);
		weiboButton.setTag(ShareTarget.TARGET_WEIBO);
		moreAppButton.setTag(ShareTarget.TARGET_OTHER);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareTarget shareTarget = (ShareTarget) v.getTag();

				DLog.operationRecord(ShareDialog.this, "click share target: " + shareTarget);
				
				// With no listener set, a click only closes the dialog; with one, the callback
				// runs while the dialog is still showing.
				if(onDoneListener != null){
					onDoneListener.onDone(shareTarget);
				}
				// FIXME 或许应该等动画结束后再dismiss
				cancel();
			}
		};
		wechatButton.setOnClickListener(onClickListener);
		wechatTimelineButton.setOnClickListener(onClickListener);
		qqButton.setOnClickListener(onClickListener);
		weiboButton.setOnClickListener(onClickListener);
		moreAppButton.setOnClickListener(onClickListener);
		
		findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog.cancel() ends in dismiss(), so this path also plays the exit animation.
				cancel();
			}
		});
	}
	
	@Override
	public void dismiss() {
		DLog.operationRecord(this, "dismiss ShareDialog");
		
		// Outside touch, back press and the buttons can all reach dismiss; the flag starts the
		// exit animation only once, until the real dismiss resets it for a later show.
		if(!dismissing){
			dismissing = true;

			// 淡出阴影
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
			final View rootGroupView = findViewById(R.id.root_group_view);
			rootGroupView.startAnimation(fadeOutAnimation);
			// 隐藏bottomGroup
			Animation pushUpOut = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out);
			bottomGroup.startAnimation(pushUpOut);
			pushUpOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// FIXME 外层根本没背景可以了吧
					rootGroupView.setVisibility(View.GONE);
					// Posting to the current thread's looper runs the real dismiss on a later loop
					// turn, after this animation callback has returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							ShareDialog.super.dismiss();
							bottomGroup.clearAnimation();
							rootGroupView.clearAnimation();
							// Clearing the animations and making the root visible again resets the
							// views, so the next show() starts from a visible layout.
							rootGroupView.setVisibility(View.VISIBLE);
							dismissing = false;
						}
					});
				}
			});
		}
	}
	
	@Override
	public void show() {
		super.show();
		
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		backgroundView.startAnimation(fadeInAnimation);
		Animation pushUpInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
		bottomGroup.startAnimation(pushUpInAnimation);
		pushUpInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing both animations after the entry ends leaves the views at their laid-out
				// state, with no animation still attached.
				bottomGroup.clearAnimation();
				backgroundView.clearAnimation();
			}
		});
	}
	
	@Override
	public void onDetachedFromWindow() {
		isDetached = true;
		super.onDetachedFromWindow();
	}
	
	
	public void setOnDoneListener(OnDoneListener listener){
		onDoneListener = listener;
	}
}
