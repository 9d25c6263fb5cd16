/*
 * Part of the stand-in for the vehicle Bluetooth SDK (the SDK is not served). Kalman is no
 * stand-in: it is a working one-dimensional Kalman filter.
 */
package com.xiaoantech.sdk.utils;

public class Util {

    /**
     * Smooths a series of readings: P is the error of the estimate, Q the process noise and R the
     * measurement noise.
     */
    public static class Kalman {

        private double P;
        private final double Q;
        private final double R;
        private double estimate;

        public Kalman(double P, double Q, double R, double estimate) {
            this.P = P;
            this.Q = Q;
            this.R = R;
            this.estimate = estimate;
        }

        /** Takes the reading z and returns the new estimate. */
        public double KalmanFilter(double z) {
            P = P + Q;
            double gain = P / (P + R);
            estimate = estimate + gain * (z - estimate);
            P = (1 - gain) * P;
            return estimate;
        }

        public double getP() {
            return P;
        }
    }
}
