/*
 * A singleton that owns the outfit being edited and a baseline copy used to spot changes. It also
 * holds the persisted history-grouping preference and the last weather reading. getMatchingInfo
 * either copies a given matching or reuses, repairs or rebuilds the working one.
 * saveCurrentMatching stores the working matching through UserInfoManager and resets the baseline.
 * Random slot filling draws from UserInfoManager's lists by the slot's type. Static helpers start
 * animations and record each running one in a shared list, which isAnimating reads and a delayed
 * runnable empties.
 */
package com.melvavan.shee.models;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.models.protocols.GetWeatherTask;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class MatchingInfoManager {
    private static MatchingInfoManager ourInstance = new MatchingInfoManager();

    public static MatchingInfoManager getInstance() {
        return ourInstance;
    }

    /**
     * The field stays false unless setHistoryUsingGroup has saved the key before.
     */
    private MatchingInfoManager() {
        SharedPreferences sharedPreferences = SheeApplication.getSharePreferences();
        if ( sharedPreferences.contains("HISTORY_GROUPED") ) {
            historyUsingGroup = sharedPreferences.getBoolean("HISTORY_GROUPED", false);
        }
    }

    public void getWeather (final GetWeatherTask.ResponseHandler handler) {
        // Only one pending handler is kept, so a later call replaces it and only the latest caller
        // gets the task result. When requests overlap, the first to finish delivers it and the
        // later ones only refresh the cached values.
        getWeatherHandler = handler;
        // A cached reading is delivered at once, but the handler stays registered. It may
        // therefore be called a second time when the new request finishes.
        if (weatherTemperature != null) {
            handler.onSuccess(weatherTemperature, weatherCode);
        }

        new GetWeatherTask().execute(
                "", 
                new GetWeatherTask.ResponseHandler(){
                    @Override
                    public void onFailure() {
                        if (getWeatherHandler != null) getWeatherHandler.onFailure();
                        // Clearing after delivery means each registered handler hears from at most
                        // one finished request.
                        getWeatherHandler = null;
                    }

                    @Override
                    public void onSuccess( String temperature, String code ) {
                        // The values are cached before notifying, so later getWeather calls can
                        // answer at once.
                        weatherTemperature  = temperature;
                        weatherCode         = code;
                        if (getWeatherHandler != null) getWeatherHandler.onSuccess(temperature, code);
                        getWeatherHandler = null;
                    }
                }
        );
    }

    public boolean isHistoryUsingGroup() {
        return historyUsingGroup;
    }

    public void setHistoryUsingGroup(boolean useGroup) {
        historyUsingGroup = useGroup;

        SharedPreferences sharedPreferences = SheeApplication.getSharePreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("HISTORY_GROUPED", useGroup);

        // apply writes in the background. The field was already set, so reads in this process see
        // the new value at once.
        editor.apply();
    }

    public MatchingInfo getMatchingInfo (boolean isCommon, MatchingInfo anotherMatchingInfo) {
        if ( anotherMatchingInfo != null ) {
            // These are two separate copies: the working one can be edited while the baseline
            // keeps the starting slots. Slot items are still shared between them.
            matchingInfo    = new MatchingInfo(anotherMatchingInfo);
            oriMatchingInfo = new MatchingInfo(anotherMatchingInfo);
            return matchingInfo;
        }
        else {
            return MatchingInfoManager.this.getMatchingInfo(isCommon);
        }
    }

    private MatchingInfo getMatchingInfo (boolean isCommon) {
        // The working matching is kept only when the mode matches and it differs from its
        // baseline. One just copied in or just saved equals its baseline, so it is replaced by a
        // freshly built one.
        if ( matchingInfo!=null && 
                isCommon==matchingInfo.isCommon && 
                !matchingInfo.equals(oriMatchingInfo)
            ) 
        {
            // A kept matching is checked against the stored clothes, so slots whose item is gone
            // or now has another type are refilled.
            checkDirtyClothesAndClear();
        }
        else {
            // With a null baseline, equals gives false. A save will then store the new matching,
            // and the next call will keep it.
            oriMatchingInfo = null;
            matchingInfo = new MatchingInfo(isCommon);
            
            if( isCommon ) {
                // A common matching gets the default items in slots 0, 3 and 4, and leaves slots 1
                // and 2 empty.
                matchingInfo.clothesList[0] = ClothesResData.getInstance().getDefaultDress();
                matchingInfo.clothesList[3] = ClothesResData.getInstance().getDefaultCoat();
                matchingInfo.clothesList[4] = ClothesResData.getInstance().getDefaultShoes();
            }
            else {
                for( int i=0; i < matchingInfo.clothesList.length; i++ ) {
                    // matchingInfo must already be assigned, since getRandomClothesInfoWithIndex
                    // reads its isCommon flag.
                    matchingInfo.clothesList[i] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(i);
                }
                
                Random random = new Random();
                
                boolean useDress =  (random.nextInt(2)==1)? true:false;
                
                boolean hasDress = matchingInfo.hasClotheAtIndex(0);
                boolean hasCoat  = matchingInfo.hasClotheAtIndex(1);
                boolean hasPant  = matchingInfo.hasClotheAtIndex(2);
                
                // Cases: a dress is used when the coin says so and one exists, or when a dress
                // exists but coat or pants is missing. Without a dress the result is coat and
                // pants, even if those slots are empty.
                if( useDress && hasDress || (hasDress && (!hasCoat || !hasPant)) ) {
                    useDress = true;
                }
                else {
                    useDress = false;
                }
                
                // A dress and a coat/pants pair never coexist: choosing one clears the other's
                // slots.
                if( useDress ) {
                    matchingInfo.clothesList[1] = null;
                    matchingInfo.clothesList[2] = null;
                }
                else {
                    matchingInfo.clothesList[0] = null;
                }
            }
        }
        
        return matchingInfo;
    }
    
    public boolean saveCurrentMatching () {
        // A working matching from getMatchingInfo must exist first. A freshly built one has a null
        // baseline, so it always counts as changed.
        if ( matchingInfo.equals(oriMatchingInfo) ) {
            return false;   // current matching hasn't been changed
        }
        
        UserInfoManager.getInstance().insertMatching(MatchingInfoManager.this.matchingInfo);
        // The baseline is a copy, so later edits of the working matching are seen as changes.
        oriMatchingInfo = new MatchingInfo(MatchingInfoManager.this.matchingInfo);
        
        return true;
    }

    private void checkDirtyClothesAndClear () {
        // Common matchings are left as built.
        if (matchingInfo.isCommon) {
            return;
        }
        
        // This is read before the loop, so the dress decision follows the state on entry even if
        // slot 0 is refilled or emptied below.
        boolean isDress = matchingInfo.isDressMatching();
        boolean hasClothes = false;

        for( int i=0; i < matchingInfo.clothesList.length; i++ ) {
            if( matchingInfo.hasClotheAtIndex(i) )
            {
                // Each occupied slot is reloaded by id. A missing item, or one whose type no
                // longer fits the slot's type, is replaced at random. Otherwise the reloaded copy
                // takes its place.
                ClothesInfo info = UserInfoManager.getInstance().readClothesInfo(matchingInfo.clothesList[i].id);
                
                boolean matched = true;
                
                if( info==null || info.isNull() ){
                    matched = false;
                } else {
                    int type = MatchingInfo.typeFromIndex(i);
                    if (info.typeInfo.type != type) {
                        matched = false;
                    }
                }
                
                if( !matched )
                {
                    matchingInfo.clothesList[i] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(i);
                }
                else
                {
                    matchingInfo.clothesList[i] = info;
                }
            }
            else
            {
                // In a non-dress matching, empty coat and pants slots are refilled. Empty slots 0,
                // 3 and 4 stay empty here.
                if (!isDress && (i==1 || i==2)) {
                    matchingInfo.clothesList[i] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(i);
                }
            }

            if( matchingInfo.hasClotheAtIndex(i) ) {
                hasClothes = true;
            }
        }
        
        // 必有鞋子和配饰
        if ( !hasClothes ) {
            // This runs only when every slot ended the loop empty. A draw still gives null if no
            // item of that type exists.
            matchingInfo.clothesList[3] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(3);
            matchingInfo.clothesList[4] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(4);
        }
        
        // 必有衣服
        if ( !matchingInfo.hasClotheAtIndex(0) &&
                 !matchingInfo.hasClotheAtIndex(1) &&
                 !matchingInfo.hasClotheAtIndex(2) ) {
            // A dress is tried first. Only when none is available do coat and pants get drawn, and
            // either may still come back empty.
            matchingInfo.clothesList[0] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(0);
            if (!matchingInfo.hasClotheAtIndex(0)) {
                matchingInfo.clothesList[1] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(1);
                matchingInfo.clothesList[2] = MatchingInfoManager.this.getRandomClothesInfoWithIndex(2);
            }
        }
    }

    public ClothesInfo getRandomClothesInfoWithIndex (int index) {
        int type = MatchingInfo.typeFromIndex(index);
        // Draws from the list for the working matching's common flag and the slot's type, so
        // matchingInfo must not be null.
        List<ClothesInfo> list = UserInfoManager.getInstance().getClothesList(matchingInfo.isCommon, type);
        ClothesInfo info;
        
        if( list.isEmpty() ) {
            info = null;
        }
        else {
            Random random = new Random();
            // The index ranges from 0 to size minus 1. The empty case is handled above because
            // nextInt(0) throws.
            int ranIndex = random.nextInt(list.size());
            info = list.get(ranIndex);
        }
        
        return info;
    }

    public static interface OnAnimationEndHandler
    {
        public void onAnimationEnd ();
    }

    /**
     * The handler joins the shared list when the animation actually starts, and leaves it on end
     * or cancel. A clear runnable empties the whole list 500 ms after start is requested. When the
     * animation starts, that delay is reset to its duration plus 50 ms, so isAnimating cannot stay
     * true if no end callback arrives.
     */
    public static void startAnimator (Animator animator, OnAnimationEndHandler handler) {
        final OnAnimationEndHandler finalHandler = getFinalHandler(handler);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                clearAnimationHandler.removeCallbacks(clearAnimationRunnable);
                clearAnimationHandler.postDelayed(clearAnimationRunnable, animation.getDuration()+50);
                onAnimationEndHandlerList.add(finalHandler);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The handler runs before removal, so isAnimating still reports true inside it.
                finalHandler.onAnimationEnd();
                onAnimationEndHandlerList.remove(finalHandler);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEndHandlerList.remove(finalHandler);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        clearAnimationHandler.removeCallbacks(clearAnimationRunnable);
        clearAnimationHandler.postDelayed(clearAnimationRunnable, 500);

        animator.start();
    }

    /**
     * Tracking works as in startAnimator, but there is no 500 ms fallback before start and no
     * cancel callback. Only the end callback or the clear runnable removes the handler.
     */
    public static void startAnimation (View view, Animation animation, OnAnimationEndHandler handler) {
        final OnAnimationEndHandler finalHandler = getFinalHandler(handler);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                clearAnimationHandler.removeCallbacks(clearAnimationRunnable);
                clearAnimationHandler.postDelayed(clearAnimationRunnable, animation.getDuration()+50);
                onAnimationEndHandlerList.add(finalHandler);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finalHandler.onAnimationEnd();
                onAnimationEndHandlerList.remove(finalHandler);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animation);
    }

    public static boolean isAnimating () {
        // True while any started animation has not ended, been cancelled or been swept away by the
        // clear runnable.
        return !onAnimationEndHandlerList.isEmpty();
    }

    private static OnAnimationEndHandler getFinalHandler (OnAnimationEndHandler handler) {
        // A new no-op object replaces null, so listeners and the list never hold null.
        return handler!=null? handler: new OnAnimationEndHandler() {
            @Override
            public void onAnimationEnd() {

            }
        };
    }

    private MatchingInfo        matchingInfo;
    private MatchingInfo        oriMatchingInfo;

    /**
     * This default applies when no saved preference exists.
     */
    private boolean             historyUsingGroup = false;

    private String              weatherTemperature;
    private String              weatherCode;
    private GetWeatherTask.ResponseHandler getWeatherHandler;

    private static List<OnAnimationEndHandler>  onAnimationEndHandlerList   = new LinkedList<OnAnimationEndHandler>();
    /**
     * Handler() binds to the Looper of the thread that loads the class. That thread must have a
     * Looper, and the clear runnable runs on it.
     */
    private static Handler                      clearAnimationHandler       = new Handler();
    private static Runnable                     clearAnimationRunnable      = new Runnable() {
        @Override
        public void run() {
            onAnimationEndHandlerList.clear();
        }
    };
}
