/*
 * Declares an activity that adds nothing to AppCompatActivity.
 */
package com.ixdenor.callzen.activity.news;

import androidx.appcompat.app.AppCompatActivity;

public class PromotionDetailActivity extends AppCompatActivity {
}
