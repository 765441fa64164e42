package com.norlaren.attausiladmin.act.form;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 7)
public class FormViewActivity extends AppCompatActivity {
}
