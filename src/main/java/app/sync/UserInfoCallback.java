/*
 * Turns a user-info response into one CompletionCallback.onComplete call. A response counts as a
 * success only with code 200, status success and a JSONObject body; the account fields are then
 * read from the JSON. Otherwise every string is null, every number zero and every flag false.
 * Nothing happens when callback is null.
 */
package app.sync;

import org.json.JSONObject;

public final class UserInfoCallback implements ResponseCallback {
   /**
    * May be null, in which case responses are dropped.
    */
   public final CompletionCallback callback;
   /**
    * Selects a switch branch: 0 has its own case, and any other value takes the default branch,
    * which reads the same fields in the same way.
    */
   public final int mode;

   public UserInfoCallback(CompletionCallback callback, int mode) {
      this.mode = mode;
      this.callback = callback;
   }

   @Override
   public final void onResponse(int code, String status, Object data) {
      switch(this.mode) {
      case 0: {
         CompletionCallback callback = this.callback;
         if (callback != null) {
            boolean success;
            String name;
            String avatar;
            int sex;
            boolean vvip;
            String unionId;
            String userId;
            String appleId;
            String email;
            int loginType;
            long size;
            long usedSize;
            long memberSize;
            int exportCount;
            String dirPassword;
            boolean aiTip;
            String mobile;
            // All three conditions must hold, so a 200 with any other status or with a non-object
            // body is reported as a failure.
            if (code == 200 && status.equals("success") && data instanceof JSONObject) {
               JSONObject json = (JSONObject)data;
               // optString yields an empty string, not null, for a missing key, so a success
               // passes non-null strings; optInt yields 0.
               name = json.optString("name");
               avatar = json.optString("avatar");
               sex = json.optInt("sex");
               // Flags arrive as strings and are converted through SheetDatabase.toBoolean.
               vvip = SheetDatabase.toBoolean(json.optString("is_vvip"));
               unionId = json.optString("unionid_id");
               userId = json.optString("_id");
               appleId = json.optString("apple_id");
               email = json.optString("email");
               // login_type arrives as a string; a missing or non-numeric value leaves 0, because
               // the parse exception is swallowed.
               String loginTypeText = json.optString("login_type");
               loginType = 0;

               try {
                  loginType = Integer.parseInt(loginTypeText);
               } catch (Exception e) {
               }

               // Sizes are parsed from strings with SheetDatabase.parseLong.
               size = SheetDatabase.parseLong(json.optString("size"));
               usedSize = SheetDatabase.parseLong(json.optString("use_size"));
               memberSize = SheetDatabase.parseLong(json.optString("member_size"));
               // export_count is parsed the same way as login_type and is 0 on any parse failure.
               String exportCountText = json.optString("export_count");
               exportCount = 0;

               try {
                  exportCount = Integer.parseInt(exportCountText);
               } catch (Exception e) {
               }

               dirPassword = json.optString("dir_password");
               aiTip = SheetDatabase.toBoolean(json.optString("is_ai_tip"));
               mobile = json.optString("mobile");
               success = true;
            } else {
               // On failure, nulls, zeros and false still fill every parameter of the callback.
               name = null;
               avatar = null;
               unionId = null;
               appleId = null;
               userId = null;
               email = null;
               dirPassword = null;
               mobile = null;
               size = 0L;
               usedSize = 0L;
               memberSize = 0L;
               success = false;
               sex = 0;
               vvip = false;
               loginType = 0;
               exportCount = 0;
               aiTip = false;
            }

            // Arguments are positional, with unionId, then appleId, then userId; keep this order
            // in step with onComplete's parameters.
            callback.onComplete(success, name, avatar, sex, vvip, unionId, appleId, userId, email, loginType, size, usedSize, memberSize, exportCount, dirPassword, aiTip, mobile);
         }

         return;
      }
      // Handling here matches mode 0, so a change to one branch needs the same change in the other
      // to keep the modes alike.
      default: {
         CompletionCallback callback = this.callback;
         if (callback != null) {
            boolean success;
            String name;
            String avatar;
            int sex;
            boolean vvip;
            String unionId;
            String userId;
            String appleId;
            String email;
            int loginType;
            long size;
            long usedSize;
            long memberSize;
            int exportCount;
            String dirPassword;
            boolean aiTip;
            String mobile;
            if (code == 200 && status.equals("success") && data instanceof JSONObject) {
               JSONObject json = (JSONObject)data;
               name = json.optString("name");
               avatar = json.optString("avatar");
               sex = json.optInt("sex");
               vvip = SheetDatabase.toBoolean(json.optString("is_vvip"));
               unionId = json.optString("unionid_id");
               userId = json.optString("_id");
               appleId = json.optString("apple_id");
               email = json.optString("email");
               String loginTypeText = json.optString("login_type");
               loginType = 0;

               try {
                  loginType = Integer.parseInt(loginTypeText);
               } catch (Exception e) {
               }

               size = SheetDatabase.parseLong(json.optString("size"));
               usedSize = SheetDatabase.parseLong(json.optString("use_size"));
               memberSize = SheetDatabase.parseLong(json.optString("member_size"));
               String exportCountText = json.optString("export_count");
               exportCount = 0;

               try {
                  exportCount = Integer.parseInt(exportCountText);
               } catch (Exception e) {
               }

               dirPassword = json.optString("dir_password");
               aiTip = SheetDatabase.toBoolean(json.optString("is_ai_tip"));
               mobile = json.optString("mobile");
               success = true;
            } else {
               name = null;
               avatar = null;
               unionId = null;
               appleId = null;
               dirPassword = null;
               mobile = null;
               size = 0L;
               usedSize = 0L;
               memberSize = 0L;
               success = false;
               sex = 0;
               vvip = false;
               loginType = 0;
               exportCount = 0;
               aiTip = false;
               userId = null;
               email = null;
            }

            // Same argument order as in mode 0.
            callback.onComplete(success, name, avatar, sex, vvip, unionId, appleId, userId, email, loginType, size, usedSize, memberSize, exportCount, dirPassword, aiTip, mobile);
         }

         return;
      }
      }
   }
}
