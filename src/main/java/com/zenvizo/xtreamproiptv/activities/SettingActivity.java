package com.zenvizo.xtreamproiptv.activities;

import androidx.appcompat.app.AppCompatActivity;

/** A menu target of ProfileFragment; nothing in the code says what it shows. */
public class SettingActivity extends AppCompatActivity {
}
