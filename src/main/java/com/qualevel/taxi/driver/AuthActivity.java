package com.qualevel.taxi.driver;

import android.support.v7.app.AppCompatActivity;

/** The auth screen: the home screen opens it; nothing in the code says what it shows. */
public class AuthActivity extends AppCompatActivity {
}
