package com.qualevel.taxi.driver;

import android.support.v7.app.AppCompatActivity;

/** The profile screen: the home screen opens it; nothing in the code says what it shows. */
public class ProfileActivity extends AppCompatActivity {
}
