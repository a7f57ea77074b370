/*
 * Passes WeChat SDK intents to WeChatLoginHandler. On creation and on every new intent, it points
 * the handler's entryHolder at a GroupListCallback for this activity. It then passes the intent to
 * the handler's api, with the handler receiving the events.
 */
package co.renbevio.android.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.sync.WeChatLoginHandler;

import app.ui2.GroupListCallback;

public class WXEntryActivity extends AppCompatActivity {
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      // WeChat may start this screen before anything made the handler (a new process).
      WeChatLoginHandler handler = WeChatLoginHandler.instance != null ? WeChatLoginHandler.instance : new WeChatLoginHandler();
      handler.entryHolder = new GroupListCallback(4, this);
      handler.api.handleIntent(intent, handler);
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // setIntent keeps getIntent returning the newest delivery rather than the one that first
      // created the activity.
      this.setIntent(intent);
      WeChatLoginHandler handler = WeChatLoginHandler.instance;
      handler.entryHolder = new GroupListCallback(4, this);
      handler.api.handleIntent(intent, handler);
   }
}
