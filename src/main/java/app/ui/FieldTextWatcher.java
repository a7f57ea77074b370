/*
 * One TextWatcher serves several screens: the kind passed to the constructor selects which type
 * target is cast to, and each of the three callbacks switches on it. Kinds 0, 1, 2 and the default
 * enable a dialog or commit button from the whitespace-trimmed text of their fields, and kinds 1,
 * 2 and the default also clear helper text on every change. Kind 3 drives an editor:
 * beforeTextChanged records the change through clipListener with a trigger code, onTextChanged
 * re-lays out the touched range and schedules a delayed task, and afterTextChanged reattaches chip
 * spans after the editor sets text itself. Kind 4 tracks a keyboard input box, and kind 5
 * re-parses markdown in a SpanEditText on each user edit.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import app.editor.ui.EditorListener;
import app.editor.ui.EditorTask;
import app.editor.ui.SpanEditText;
import app.editor.ui.TextRange;
import markdown.AttributedString;
import markdown.MarkdownParser2;
import app.span.ChipSpan;
import app.sync.DisplayUtils;
import app.sync.MainHandler;
import app.sync.ReadingSettings;
import app.ui2.LockPasswordFragment;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Iterator;

public final class FieldTextWatcher implements TextWatcher {
    /**
     * Selects the branch in every callback: 0 is the main activity's group dialog, 1 the password
     * edit screen, 2 the change-lock-password screen, 3 the editor, 4 the keyboard view and 5 the
     * span edit text. Any other value falls to the lock password fragment. It is final, so one
     * watcher keeps one role for its whole life.
     */
    public final int kind;
    /**
     * Cast to the type that matches kind inside each callback. A mismatched pair only fails, with
     * ClassCastException, on the first text change that reaches a branch doing the cast.
     */
    public final Object target;

    public FieldTextWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void ignoreChange1(CharSequence s, int start, int before, int count) {
    }

    private void ignoreChange2(CharSequence s, int start, int before, int count) {
    }

    private void ignoreChange3(CharSequence s, int start, int before, int count) {
    }

    private void ignoreChange4(CharSequence s, int start, int before, int count) {
    }

    private void ignoreChange5(CharSequence s, int start, int before, int count) {
    }

    private void ignoreChange6(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only afterTextChanged checks the trimmed field contents, so each button's state follows
        // the text after the edit has been applied.
        switch (kind) {
            case 0: {
                wm_MainActivity tmpActivity = (wm_MainActivity) target;
                View tmpButton = tmpActivity.groupDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                String tmpText = s.toString();
                // trim leading and trailing whitespace code points
                int tmpFirst = 0;
                int tmpLast = tmpText.length();
                // Stepping by code point keeps a surrogate pair together. For example, "  ab "
                // leaves tmpFirst at 2 and tmpLast at 4, so the substring is "ab".
                while (tmpFirst < tmpLast) {
                    int tmpCh = tmpText.codePointAt(tmpFirst);
                    if (!Character.isWhitespace(tmpCh)) {
                        break;
                    }
                    tmpFirst += Character.charCount(tmpCh);
                }
                while (tmpLast > tmpFirst) {
                    int tmpCh = Character.codePointBefore(tmpText, tmpLast);
                    if (!Character.isWhitespace(tmpCh)) {
                        break;
                    }
                    tmpLast -= Character.charCount(tmpCh);
                }
                // The button is enabled only when some non-whitespace text remains, so a name made
                // only of spaces keeps it disabled.
                tmpButton.setEnabled(!TextUtils.isEmpty(tmpText.substring(tmpFirst, tmpLast)));
                return;
            }
            case 1: {
                wm_PasswordEditActivity tmpActivity = (wm_PasswordEditActivity) target;
                // A field whose layout has no EditText stays empty, and an empty value then fails
                // the length check below.
                String tmpOldStr = "";
                if (tmpActivity.oldPasswordLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpActivity.oldPasswordLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpOldStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                String tmpStr = "";
                if (tmpActivity.passwordLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpActivity.passwordLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                String tmpVerifyStr = "";
                if (tmpActivity.verificationLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpActivity.verificationLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpVerifyStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                // All three trimmed values need at least 8 UTF-16 chars. A 7-char value, or "
                // 1234567  " once trimmed, keeps the button off, and surrounding whitespace never
                // counts toward the 8.
                tmpActivity.commitButton.setEnabled(tmpOldStr.length() >= 8 && tmpStr.length() >= 8 && tmpVerifyStr.length() >= 8);
                return;
            }
            case 2: {
                wm_ChangeLockPasswordActivity tmpActivity = (wm_ChangeLockPasswordActivity) target;
                String tmpOldStr = "";
                if (tmpActivity.oldPasswordLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpActivity.oldPasswordLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpOldStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                String tmpStr = "";
                if (tmpActivity.newPasswordLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpActivity.newPasswordLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                String tmpVerifyStr = "";
                if (tmpActivity.verificationLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpActivity.verificationLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpVerifyStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                // With noLockPassword set the old field is not required; otherwise all three must
                // be non-empty. Only emptiness is checked here, with no minimum length.
                if (tmpActivity.noLockPassword) {
                    tmpActivity.commitButton.setEnabled(!TextUtils.isEmpty(tmpStr) && !TextUtils.isEmpty(tmpVerifyStr));
                } else {
                    tmpActivity.commitButton.setEnabled(!TextUtils.isEmpty(tmpOldStr) && !TextUtils.isEmpty(tmpStr) && !TextUtils.isEmpty(tmpVerifyStr));
                }
                return;
            }
            case 3: {
                wm_Editor tmpEditor = (wm_Editor) target;
                // settingText marks text that the editor sets itself. In that case chip spans are
                // copied from the content builder onto the new Editable and the pending selection
                // is restored, and the user-edit path below is skipped.
                if (tmpEditor.settingText) {
                    SpannableStringBuilder tmpStrBuilder = tmpEditor.content;
                    // The query range is capped at the shorter of the two texts, so a content
                    // builder longer than s is never searched past the end of s.
                    ArrayList<ChipSpan> tmpList = DisplayUtils.getSpans(tmpStrBuilder, 0, Math.min(tmpStrBuilder.length(), s.length()), ChipSpan.class);
                    Iterator<ChipSpan> tmpIt = tmpList.iterator();
                    while (tmpIt.hasNext()) {
                        ChipSpan tmpChipSpan = tmpIt.next();
                        int tmpStart = tmpEditor.content.getSpanStart(tmpChipSpan);
                        int tmpEnd = tmpEditor.content.getSpanEnd(tmpChipSpan);
                        // A span that reaches past the new text ends the whole loop rather than
                        // skipping just that span, so later spans in the list are not attached
                        // either. For example, with an s of length 10, a span at 8..12 stops the
                        // copying.
                        if (tmpEnd > s.length()) break;
                        s.setSpan(tmpChipSpan, tmpStart, tmpEnd, 33);
                        // Every span attached here is also added to activeSpans2.
                        tmpEditor.activeSpans2.add(tmpChipSpan);
                    }
                    tmpEditor.restyleVisibleText();
                    // Applies only when both pending values are non-negative, and each is clamped
                    // to s.length(). For example, a pending 5..20 on a 12-char text becomes 5..12.
                    if (tmpEditor.pendingSelectionStart >= 0 && tmpEditor.pendingSelectionEnd >= 0) {
                        if (tmpEditor.pendingSelectionStart > s.length()) {
                            tmpEditor.pendingSelectionStart = s.length();
                        }
                        if (tmpEditor.pendingSelectionEnd > s.length()) {
                            tmpEditor.pendingSelectionEnd = s.length();
                        }
                        tmpEditor.setSelectionSafe(tmpEditor.pendingSelectionStart, tmpEditor.pendingSelectionEnd);
                    }
                    // Both values are reset to -1 whether or not a selection was applied, so an
                    // old selection never carries over to the next programmatic set.
                    tmpEditor.pendingSelectionEnd = (tmpEditor.pendingSelectionStart = -1);
                    return;
                }
                // If listenerRef is null or its referent has been cleared, refresh is skipped but
                // scrolling to the selection still runs.
                Reference<EditorListener> tmpListenerRef = tmpEditor.listenerRef;
                if (tmpListenerRef != null && tmpListenerRef.get() != null) {
                    tmpEditor.listenerRef.get().refresh();
                }
                tmpEditor.scrollToSelection();
                return;
            }
            case 4: {
                wm_KeyboardView tmpView = (wm_KeyboardView) target;
                // The text is stored before the send button is updated. The button is enabled for
                // any non-empty text, including text that is only whitespace.
                tmpView.savedInputText = s.toString();
                tmpView.aiSendButton.setEnabled(!TextUtils.isEmpty(tmpView.savedInputText));
                // The style popup is dismissed on every change to the input.
                tmpView.dismissStylePopup();
                return;
            }
            case 5: {
                SpanEditText tmpView = (SpanEditText) target;
                // Highlights are refreshed here only after programmatic text setting. User edits
                // are re-highlighted at the end of onTextChanged instead.
                if (tmpView.settingText) {
                    tmpView.updateSpanHighlights();
                }
                return;
            }
            default: {
                // Every kind outside 0–5 lands here, so any such value must be paired with a
                // LockPasswordFragment target.
                LockPasswordFragment tmpFragment = (LockPasswordFragment) target;
                String tmpOldStr = "";
                if (tmpFragment.oldPasswordLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpFragment.oldPasswordLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpOldStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                String tmpStr = "";
                if (tmpFragment.passwordLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpFragment.passwordLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                String tmpVerifyStr = "";
                if (tmpFragment.verificationLayout.getEditText() != null) {
                    String tmpTmp = androidx.savedstate.UiHelpers.fieldText(tmpFragment.verificationLayout);
                    int tmpFirst = 0;
                    int tmpLast = tmpTmp.length();
                    while (tmpFirst < tmpLast) {
                        int tmpCh = tmpTmp.codePointAt(tmpFirst);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpFirst += Character.charCount(tmpCh);
                    }
                    while (tmpLast > tmpFirst) {
                        int tmpCh = Character.codePointBefore(tmpTmp, tmpLast);
                        if (!Character.isWhitespace(tmpCh)) {
                            break;
                        }
                        tmpLast -= Character.charCount(tmpCh);
                    }
                    tmpVerifyStr = tmpTmp.substring(tmpFirst, tmpLast);
                }
                // Same rule as kind 2: with noLockPassword set, the old field is optional.
                if (tmpFragment.noLockPassword) {
                    tmpFragment.commitButton.setEnabled(!TextUtils.isEmpty(tmpStr) && !TextUtils.isEmpty(tmpVerifyStr));
                } else {
                    tmpFragment.commitButton.setEnabled(!TextUtils.isEmpty(tmpOldStr) && !TextUtils.isEmpty(tmpStr) && !TextUtils.isEmpty(tmpVerifyStr));
                }
                return;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only kinds 3 and 5 act before a change, because this is the one point where s still
        // holds the text that is about to be replaced.
        switch (kind) {
            case 0: {
                // ignore before text changes
                return;
            }
            case 1: {
                // ignore before text changes
                return;
            }
            case 2: {
                // ignore before text changes
                return;
            }
            case 3: {
                wm_Editor tmpOwner = (wm_Editor) target;
                // ignoreChanges returns without touching hasTouchDrag. When settingText is set,
                // batchDepth is nonzero or isApplying is true, hasTouchDrag is cleared and nothing
                // is recorded.
                if (tmpOwner.ignoreChanges) return;
                if (tmpOwner.settingText || tmpOwner.batchDepth != 0 || tmpOwner.clipListener.isApplying) {
                    tmpOwner.hasTouchDrag = false;
                    return;
                }
                // The default selection given to recordChange runs from fallbackSelectionStart to
                // that value plus fallbackLength. For example, 4 and 3 give 4..7.
                int tmpSelectionStart = tmpOwner.fallbackSelectionStart;
                int tmpSelectionEnd = tmpOwner.fallbackSelectionStart + tmpOwner.fallbackLength;
                int tmpTrigger = -1;
                // The first flag that holds picks the trigger, in this order: batching 5;
                // allowSpanEdit 4, with the selection collapsed to start; allowEdit 6;
                // isLayoutDirty -1; a deletion where count > after 2; hasTouchDrag 3; anything
                // else 1. For example, replacing 3 chars with 1 when no flag is set gives 2.
                if (tmpOwner.batching) {
                    tmpTrigger = 5;
                } else if (tmpOwner.allowSpanEdit) {
                    tmpSelectionEnd = start;
                    tmpTrigger = 4;
                    tmpSelectionStart = tmpSelectionEnd;
                } else if (tmpOwner.allowEdit) {
                    tmpTrigger = 6;
                } else if (tmpOwner.isLayoutDirty) {
                    tmpTrigger = -1;
                } else if (count > after) {
                    tmpTrigger = 2;
                } else if (tmpOwner.hasTouchDrag) {
                    tmpTrigger = 3;
                } else {
                    tmpTrigger = 1;
                }
                tmpOwner.clipListener.recordChange(s, start, count, after, tmpSelectionStart, tmpSelectionEnd, tmpTrigger);
                // One recorded change uses up hasTouchDrag, so a drag marks only the next edit.
                tmpOwner.hasTouchDrag = false;
                return;
            }
            case 4: {
                // ignore before text changes
                return;
            }
            case 5: {
                SpanEditText tmpView = (SpanEditText) target;
                // locked is raised by this watcher's own full-text replace in onTextChanged, so
                // that rewrite is never recorded as a change.
                if (tmpView.locked || tmpView.settingText) return;
                if (tmpView.delegate.isApplying) return;
                int tmpSelectionStart = tmpView.lastSelectionStart;
                int tmpSelectionEnd = tmpView.lastSelectionStart + tmpView.lastSelectionLength;
                int tmpTrigger = -1;
                // While applyingEdit is set the trigger is -1. Otherwise a deletion gives 2, and
                // an insertion or an equal-length replacement gives 1.
                if (tmpView.applyingEdit) {
                    tmpTrigger = -1;
                } else if (count > after) {
                    tmpTrigger = 2;
                } else {
                    tmpTrigger = 1;
                }
                tmpView.delegate.recordChange(s, start, count, after, tmpSelectionStart, tmpSelectionEnd, tmpTrigger);
                return;
            }
            default: {
                // ignore before text changes
                return;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0: {
                // ignore on text changed
                return;
            }
            case 1: {
                wm_PasswordEditActivity tmpActivity = (wm_PasswordEditActivity) target;
                // Any edit in any of the three fields clears the helper text of all three, so a
                // message shown earlier disappears as soon as the user types.
                tmpActivity.oldPasswordLayout.setHelperText(null);
                tmpActivity.passwordLayout.setHelperText(null);
                tmpActivity.verificationLayout.setHelperText(null);
                return;
            }
            case 2: {
                wm_ChangeLockPasswordActivity tmpActivity = (wm_ChangeLockPasswordActivity) target;
                tmpActivity.oldPasswordLayout.setHelperText(null);
                tmpActivity.newPasswordLayout.setHelperText(null);
                tmpActivity.verificationLayout.setHelperText(null);
                return;
            }
            case 3: {
                wm_Editor tmpEditor = (wm_Editor) target;
                EditorTask tmpTask = tmpEditor.taskThree;
                // When ignoreChanges or settingText is set, this whole block is skipped, leaving
                // autoFormat, pendingText and the delayed task untouched.
                if (!tmpEditor.ignoreChanges && !tmpEditor.settingText) {
                    tmpEditor.autoFormat = true;
                    tmpEditor.pendingText = null;
                    // Only a single typed character (count 1, before 0) with completeQuotes on is
                    // tested against the listed bracket and quote characters. A match is kept in
                    // pendingText; any other edit, such as a paste, leaves pendingText null from
                    // the reset above.
                    if (count == 1 && before == 0 && !tmpEditor.isApplyingSpans && ReadingSettings.getInstance().completeQuotes) {
                        char tmpCh = s.charAt(start);
                        boolean tmpIsQuote = (tmpCh == '(' || tmpCh == '\uff08' || tmpCh == '{' || tmpCh == '\uff5b' || tmpCh == '\u300c' || tmpCh == '[' || tmpCh == '\u3010' || tmpCh == '"' || tmpCh == '\u201c' || tmpCh == '\u201d' || tmpCh == '\u2018' || tmpCh == '\u2019' || tmpCh == '<' || tmpCh == '\u300a' || tmpCh == '\uff3b');
                        if (tmpIsQuote) {
                            tmpEditor.pendingText = String.valueOf(tmpCh);
                        }
                    }
                    // A net deletion (before > count) sets isBatchingEdits unless the layout is
                    // marked dirty.
                    if (!tmpEditor.isLayoutDirty && before > count) {
                        tmpEditor.isBatchingEdits = true;
                    }
                    // The new range is computed on s around start..start+count, and the old range
                    // on content around start..start+before. This means content must still hold
                    // the pre-edit text when replaceTextRange receives both ranges.
                    int tmpStart = wm_Editor.lineStartOf(start, s);
                    int tmpEnd = wm_Editor.nextLineStart(start + count, s);
                    int tmpBefore1 = wm_Editor.lineStartOf(start, tmpEditor.content);
                    int tmpBefore = wm_Editor.nextLineStart(start + before, tmpEditor.content);
                    tmpEditor.replaceTextRange(tmpBefore1, tmpBefore, tmpStart, tmpEnd, start);
                    if (!tmpEditor.isInternalEdit) {
                        // refreshAfterEdit gets the new range as a start and a length. For
                        // example, tmpStart 10 and tmpEnd 25 give a TextRange of 10 and 15.
                        tmpEditor.refreshAfterEdit(new TextRange(tmpStart, tmpEnd - tmpStart));
                    }
                    // Cancelling before reposting restarts the 50 ms delay on each edit, so a
                    // quick burst of typing runs taskThree once, after the last edit.
                    MainHandler.cancel(tmpTask);
                    MainHandler.postDelayed(tmpTask, 50L);
                }
                return;
            }
            case 4: {
                wm_KeyboardView tmpView = (wm_KeyboardView) target;
                tmpView.adjustAiInputHeight();
                return;
            }
            case 5: {
                SpanEditText tmpView = (SpanEditText) target;
                if (tmpView.locked || tmpView.settingText) return;
                // The whole text is re-parsed on every user edit, not only the changed range.
                Editable tmpEditable = tmpView.getEditableText();
                String tmpText = tmpEditable.toString();
                MarkdownParser2 tmpParser = MarkdownParser2.getInstance();
                AttributedString tmpAttrStr = tmpParser.parseLines(tmpText, -1, 0, null, "tag", 18, true, false);
                tmpAttrStr.removeBlockSpans();
                // The replace below fires this watcher again. With locked raised, the nested
                // beforeTextChanged and onTextChanged return at once, which stops endless
                // recursion and stops the rewrite from being recorded.
                tmpView.locked = true;
                tmpEditable.replace(0, tmpEditable.length(), tmpAttrStr.getSpannable(false));
                tmpView.locked = false;
                // Highlights are recomputed only after locked is lowered, so they see the replaced
                // spannable.
                tmpView.updateSpanHighlights();
                return;
            }
            default: {
                LockPasswordFragment tmpFragment = (LockPasswordFragment) target;
                tmpFragment.oldPasswordLayout.setHelperText(null);
                tmpFragment.passwordLayout.setHelperText(null);
                tmpFragment.verificationLayout.setHelperText(null);
                return;
            }
        }
    }
}
