package com.wellezo.myflixerapp;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that the main screen's button opens. */
public class Check1 extends AppCompatActivity {
}
