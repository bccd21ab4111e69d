package com.qualevel.taxi.driver;

import android.support.v7.app.AppCompatActivity;

/** The ride screen: the home screen opens it; nothing in the code says what it shows. */
public class RideActivity extends AppCompatActivity {
}
