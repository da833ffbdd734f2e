/*
 * Wraps an Android CountDownTimer built from a total duration and a tick interval, and passes each
 * tick and the finish event on to one registered callback. The timer is created on the first
 * start(). Each later start() cancels and restarts that same timer, so the total and interval
 * captured at the first start stay in force. stop() only cancels, and does nothing before any
 * start. The callback can be set or replaced at any time, because each event reads the field when
 * it fires; with no callback set, the event is only logged.
 */
package com.torbezo.trustaccess.ui.countdown;

import android.os.CountDownTimer;
import android.util.Log;

/**
 * 倒计时helper
 */
public class CountDownHelper
{

    private final String TAG = "CountDownHelper";

    private final int DEFAULT_ALL_TIME = 30000;

    private final int DEFAULT_INTERVAL_TIME = 1000;

    private CountDownTimer mCountDownTimer;

    private long mAllTime = DEFAULT_ALL_TIME;

    private long mIntervalTime = DEFAULT_INTERVAL_TIME;

    private CountDownCallBack mCountDownCallBack;

    public interface CountDownCallBack
    {
        /**
         * currentSecond is the remaining milliseconds divided by 1000 and truncated, so 29700 ms
         * gives 29.
         */
        void onTick(long millisUntilFinished, int currentSecond);

        void onFinished();
    }

    public CountDownHelper(long allTime, long intervalTime)
    {
        mAllTime = allTime;
        mIntervalTime = intervalTime;
    }

    public void setCountDownCallBack(CountDownCallBack countDownCallBack)
    {
        mCountDownCallBack = countDownCallBack;
    }

    public void start()
    {
        Log.i(TAG, "enter count down start");
        // The timer already exists, so it is cancelled and started again, which counts down from
        // the full duration once more.
        if (null != mCountDownTimer)
        {

            // 如果已经创建过，则重置并再次开启定时器
            stop();
            mCountDownTimer.start();
            return;
        }
        mCountDownTimer = new CountDownTimer(mAllTime, mIntervalTime)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                Log.i(TAG, "count down onTick");
                if (null != mCountDownCallBack)
                {
                    // The int cast truncates toward zero, so any remainder under one second
                    // reports as 0 on the last tick.
                    mCountDownCallBack.onTick(
                            millisUntilFinished, (int) (millisUntilFinished / 1000));
                }
                else
                {
                    Log.e(TAG, "can not call back onTick event, caused by mCountDownCallBack is null");
                }
            }

            @Override
            public void onFinish()
            {
                Log.i(TAG, "count down finish");
                if (null != mCountDownCallBack)
                {
                    mCountDownCallBack.onFinished();
                }
                else
                {
                    Log.e(TAG, "can not call back onFinish event, caused by mCountDownCallBack is null");
                }
            }

        };
        mCountDownTimer.start();
    }

    public void stop()
    {
        Log.i(TAG, "enter count down stop");
        if (null != mCountDownTimer)
        {
            mCountDownTimer.cancel();
        }
    }

}
