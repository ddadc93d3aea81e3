/*
 * Shows the policy screen: the activity only sets activity_policy as its content and adds no
 * behaviour.
 */
package com.garvilio.skychat.skychatapp.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garvilio.skychat.skychatapp.R;

public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
    }
}
