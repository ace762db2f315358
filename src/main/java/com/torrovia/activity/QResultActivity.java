/*
 * Shows the intent's "result" text in a selectable TextView that fills the screen, so the text can
 * be copied.
 */
package com.torrovia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 显示扫描到的非网址文本
 */
public class QResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(getIntent().getStringExtra("result"));
        textView.setTextIsSelectable(true);
        setContentView(textView);
    }
}
