package com.brinevan.cb.api.ui.activity;

/**
 * The launcher: the main screen.
 */
public class MainActivity extends Main {
}
