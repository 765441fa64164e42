package com.norlaren.attausiladmin.act.msg;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 8)
public class msgcvnac extends AppCompatActivity {
}
