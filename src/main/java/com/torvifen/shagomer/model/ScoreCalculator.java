/*
 * Turns batches of accelerometer samples into an activity-coin score. Each axis is integrated into
 * a running velocity, and the dot product of acceleration and velocity is summed. CollectRange
 * updates the velocity fields and the internal coin count, and both persist across calls until
 * StartActivityCoinsCounting resets them. The internal count is kept at ten times the displayed
 * value: setActivityCoins scales server points up by 10, and getActivityCoins scales back down
 * once the count reaches 10.
 */
package com.torvifen.shagomer.model;

import com.torvifen.shagomer.utils.Constants;

import java.util.ArrayList;

/**
 * Class is responsible for calculating Activity Coins score
 * under incoming data of Ax, Ay, Az
 *
 */
public class ScoreCalculator {
    /**
     * Scales the raw dot-product sum into coins, so a sum of 25,000,000 adds 2.5 before
     * truncation.
     */
    private final double DELIMETER_TO_NORMALIZE_SCORES_NEW = 0.0000001;
    private final double ADDITIONAL_DELIMETER = 0.1;
    private final double ADDITIONAL_DELIMETER_VERSA = 10.0;
    private long mV0x;
    private long mV0y;
    private long mV0z;
    private int mActivityCoins = 1;

    public ScoreCalculator() {
        mV0x = 0;
        mV0y = 0;
        mV0z = 0;
    }

    /**
     * For each counting
     * the algorithm is independent
     * It is: scores = DOT_PRODUCT(speed, acceleration)
     */
    public void CollectRange(ArrayList<Integer> listAx, ArrayList<Integer> listAy, ArrayList<Integer> listAz) {

        // listAy and listAz must hold at least as many samples as listAx, since all three are
        // indexed by the same i.
        if (listAx == null || listAy == null || listAz == null)
            return;
        if (listAx.size() == 0)
            return;

        int timeInSec = Constants.ACCEL_INTERVAL_SECONDS;
        long deltaA = 0;

        for (int i = 0, size = listAx.size(); i < size; i++) {
            int Ax = listAx.get(i).intValue();
            int Ay = listAy.get(i).intValue();
            int Az = listAz.get(i).intValue();

            mV0x += Ax * timeInSec;
            mV0y += Ay * timeInSec;
            mV0z += Az * timeInSec;

            // Long arithmetic, so the products of a long run do not overflow.
            deltaA = deltaA + Ax * mV0x + Ay * mV0y + Az * mV0z;
        }

        // The int cast truncates on each call: starting from 1, a sum of 25,000,000 gives 1 + 2.5
        // = 3.5, stored as 3, and a batch whose sum is below 10,000,000 in size adds nothing.
        mActivityCoins = (int)(mActivityCoins + CalculateScore(deltaA, timeInSec));
    }

    private double CalculateScore(double A, int time) {
        return A * DELIMETER_TO_NORMALIZE_SCORES_NEW;
    }

    public int getActivityCoins() {
        return getIntActivityCoins();

    }

    private int getIntActivityCoins() {

        double active_coins_rounded = mActivityCoins;
        // Values of 10 or more are read as tenfold-scaled, so 70 returns 7; smaller values such as
        // the reset value 1 are returned unscaled, and negative results are made positive.
        if (mActivityCoins >= ADDITIONAL_DELIMETER_VERSA)  {
            active_coins_rounded = mActivityCoins * ADDITIONAL_DELIMETER;
        }
        int scores = (int)active_coins_rounded;

        if (scores < 0) {
            scores = Math.abs(scores);
        }
        return scores;
    }

    public void StartActivityCoinsCounting() {
        mActivityCoins = 1;
        mV0x = 0;
        mV0y = 0;
        mV0z = 0;
    }

    /**
     * Method for syncronization
     * with server points
     */
    public void setActivityCoins(int activityCoins) {
        mActivityCoins = (int)(activityCoins * ADDITIONAL_DELIMETER_VERSA);
    }

}
