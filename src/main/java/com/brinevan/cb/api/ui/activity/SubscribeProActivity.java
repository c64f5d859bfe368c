package com.brinevan.cb.api.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinevan.cb.api.R;

import core.App;

import storebilling.StoreBilling;

/**
 * The pro subscription's purchase screen: the product with its price, and a button that starts
 * the purchase. It closes once the purchase is paid.
 */
public class SubscribeProActivity extends Activity {
    TextView productText;
    Button subscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final App app = (App) getApplication();
        StoreBilling.Product product = app.billing.getProduct();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        productText = new TextView(this);
        // The pro label, a space, then the store price.
        productText.setText(getString(R.string.pro) + " " + product.price);
        subscribeButton = new Button(this);
        subscribeButton.setText(R.string.subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish runs on the main looper only once paid; a cancelled or failed purchase
                // leaves the screen open.
                app.billing.purchase(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        layout.addView(productText);
        layout.addView(subscribeButton);
        // The layout is built in code: text above button, centred.
        setContentView(layout);
    }
}
