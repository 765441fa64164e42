package com.norlaren.attausiladmin.act.partner;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 4)
public class PartnerDetailActivity extends AppCompatActivity {
}
