/*
 * Callback contract with separate hooks for a short and a long Home press.
 */
package com.evdetor.controlrollapp;

interface OnHomePressedListener {
    public void onHomePressed();
    public void onHomeLongPressed();
}
