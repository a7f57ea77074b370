/*
 * On creation and on each new intent, registers a GroupListCallback with variant 5 for this
 * activity as the listener of the shared InsetsCallback instance.
 */
package co.renbevio.android.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.insets.InsetsCallback;

import app.ui2.GroupListCallback;

public class WXPayEntryActivity extends AppCompatActivity {
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getIntent();
      InsetsCallback callback = InsetsCallback.getInstance();
      GroupListCallback listener = new GroupListCallback(5, this);
      callback.listener = listener;
      throw null;
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Keeps getIntent in step with the latest intent delivered to this activity.
      this.setIntent(intent);
      InsetsCallback.getInstance().listener = new GroupListCallback(5, this);
      throw null;
   }
}
